/*
 * Variadic null and content checks that return false on a null or empty argument list, plus
 * filters that copy acceptable entries into a new list. The type-specific overloads hand their
 * values to isValid(Validator, ...), which applies one of the nested Validator predicates to each
 * value. Java picks the most specific overload, so a call with String arguments runs the non-empty
 * string check rather than the plain null check.
 */
package cattura.utils.validators;

import com.google.common.collect.Lists;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class Validate {
	public static <V> boolean isValid(V... $vs) {
		if ($vs == null || $vs.length == 0) {
			return false;
		}
		for (V v : $vs) {
			if (v == null) {
				return false;
			}
		}
		return true;
	}

	public static <V extends File> boolean isValid(V... $vals) {
		return isValid(Validator.File, $vals);
	}

	public static boolean isValid(BufferedImage... $vals) {
		return isValid(Validator.BufferedImage, $vals);
	}

	public static boolean isValid(String... $vals) {
		return isValid(Validator.String, $vals);
	}

	public static boolean isValid(Collection<?>... $vals) {
		return isValid(Validator.Collection, $vals);
	}

	/**
	 * A single collection binds here rather than to the varargs overload, since a fixed-arity
	 * match wins; an empty collection counts as invalid.
	 */
	public static <V> boolean isValid (Collection<V> $collection) {
		return $collection != null && $collection.size() > 0;
	}

	/**
	 * Returns an empty list, not null, for null or empty input; kept values keep their input
	 * order.
	 */
	public static <V> List<V> filterValid(V... $vals) {
		List<V> validVals = Lists.newArrayList();
		if ($vals == null || $vals.length == 0) {
			return validVals;
		}
		for (V val : $vals) {
			if (val != null) {
				validVals.add(val);
			}
		}
		return validVals;
	}

	/**
	 * Drops empty strings as well as nulls.
	 */
	public static List<String> filterValid(String... $vals) {
		List<String> validVals = Lists.newArrayList();
		if ($vals == null || $vals.length == 0) {
			return validVals;
		}
		for (String val : $vals) {
			if (Validator.String.isValid(val)) {
				validVals.add(val);
			}
		}
		return validVals;
	}

	/**
	 * An empty condition list is false rather than true.
	 */
	public static boolean isValid(boolean... $conditions) {
		if ($conditions != null && $conditions.length > 0) {
			for (boolean condition : $conditions) {
				if (!condition) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public static Optional<String> fstValid(String... $vals) {
		for (String val : $vals) {
			// This call resolves to the String overload, so empty strings are skipped along with
			// nulls.
			if (isValid(val)) {
				return Optional.of(val);
			}
		}
		return Optional.empty();
	}

	public static boolean isNull(Object... $objects) {
		// A null or empty list, or one with any null element, already fails this check, so isNull
		// is true in each of those cases.
		if (!isValid($objects)) {
			return true;
		}
		for (Object obj : $objects) {
			if (obj == null) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNotNull(Object... $objects) {
		return !isNull($objects);
	}

	public static <T> T assureValid(T $testVal, T $default) {
		// T is generic here, so only the null check applies and an empty string is returned as it
		// is.
		return isValid($testVal) ? $testVal : $default;
	}
	
	public static boolean isPositive(double... $numbs) {
		return isAboveLowerBound(0, $numbs);
	}
	
	public static boolean isAboveLowerBound(double $lowerBound, double... $numbs) {
		// A primitive double array cannot bind as V[], so it is passed as a single element and a
		// null array gives false.
		if (!isValid($numbs)) {
			return false;
		}
		for (double numb : $numbs) {
			if (numb < $lowerBound) {
				return false;
			}
		}
		return true;
	}

	public static <V> boolean isValid(Validator<V> $validator, V... $vals) {
		// A null validator also yields false instead of a call on null.
		if ($vals == null || $vals.length <= 0 || $validator == null) {
			return false;
		}
		for (V val : $vals) {
			if (!$validator.isValid(val)) {
				return false;
			}
		}
		return true;
	}


	public interface Validator<V> extends Predicate<V> {
		boolean isValid(V $val);

		/**
		 * Bridges to Predicate so any validator can be used where a Predicate is expected, such as
		 * a stream filter.
		 */
		@Override
		default boolean test(V $val) {
			return isValid($val);
		}

		/**
		 * True only for a non-null TRUE value, not merely for a non-null one.
		 */
		public static Validator<Boolean> Boolean = $val -> $val != null && $val;
		public static Validator<String> String = $val -> $val != null && !$val.isEmpty();
		/**
		 * The file must exist on disk, not just be a non-null reference.
		 */
		public static Validator<File> File = $val -> $val != null && $val.exists();
		/**
		 * Both width and height must be positive.
		 */
		public static Validator<BufferedImage> BufferedImage = $val -> $val != null && $val.getWidth() > 0 && $val.getHeight() > 0;
		public static Validator<Collection<?>> Collection = $val -> $val != null && $val.size() > 0;
	}
}
