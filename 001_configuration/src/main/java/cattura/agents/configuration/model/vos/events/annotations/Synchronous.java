/*
 * Type marker with no attributes, retained at runtime so that event classes can be checked for it
 * by reflection.
 */
package cattura.agents.configuration.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Synchronous {
}
