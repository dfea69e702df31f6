/*
 * Lets a lambda that throws checked exceptions serve as a Function; apply rethrows any Exception
 * wrapped in a RuntimeException.
 */
package cattura.utils.interfaces.function;

import java.util.function.Function;

@FunctionalInterface
public interface CheckedFunction<V, U> extends Function<V, U> {

    @Override
    default U apply(V tValue) {
        try {
            return applyChecked(tValue);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    U applyChecked(V tValue) throws Exception;
}
