/*
 * Returns the first present Optional from a primary value and lazily evaluated fallbacks, and
 * turns an Optional into a Set of zero or one elements through Guava.
 */
package cattura.utils;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class OptionalUtils
{
  public static <T> Optional<T> or(final Optional<T> first, final Supplier<Optional<T>> second)
  {
    return first.isPresent() ? first : second.get();
  }

  /**
   * Suppliers are called in order only until one yields a value, so later suppliers never run.
   */
  public static <T> Optional<T> or(final Optional<T> first, final Supplier<Optional<T>> ... others)
  {
    if (first.isPresent())
      return first;

    for (final Supplier<Optional<T>> other : others)
    {
      final Optional<T> value = other.get();

      if (value.isPresent())
        return value;
    }

    return Optional.empty();
  }

  public static <T> Set<T> asSet(final Optional<T> optional)
  {
    return com.google.common.base.Optional
      .fromJavaUtil(optional)
      .asSet();
  }
}
