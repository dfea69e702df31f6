/*
 * Passes one value to each consumer in the held iterable, in iteration order; later additions to
 * that iterable are seen.
 */
package cattura.agents.configuration.model.vos;

import java.util.function.Consumer;

public class MultiCallback <T> implements Consumer <T> {

  private Iterable<Consumer<T>> _consumers;

  public MultiCallback(Iterable<Consumer<T>> consumers) {
    _consumers = consumers;
  }

  @Override public void accept(final T t) {
    _consumers.forEach(callback -> callback.accept(t));
  }

}
