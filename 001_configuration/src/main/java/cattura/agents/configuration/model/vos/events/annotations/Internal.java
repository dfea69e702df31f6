/*
 * Runtime-retained type marker that reflection can read; userInterfaceEvent defaults to false, and
 * TemplateTestResultsEvent sets it to true.
 */
package cattura.agents.configuration.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Internal {
    boolean userInterfaceEvent() default false;
}
