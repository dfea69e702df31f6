/*
 * Static integer and floating-point checks and clamps. The variadic predicates return false on a
 * null or empty argument list, and the bound tests are inclusive. The clamping helpers pull an
 * input back to a bound, and a recursive scaler divides by ten until a value is at most one. The
 * methods share no state; isPositive builds on isAboveLowerBound.
 */
package cattura.utils.validators;

public class NumericalValidator {
	// Compares the first half of the arguments pairwise with the second half.
	public static boolean isEqual(int... $ints) {
		// An odd length cannot be split into two halves, so (1,2,1,2) is true but (1,2,1) and
		// (1,2,2,1) are false.
		if ($ints == null || $ints.length == 0 || $ints.length % 2 != 0) {
			return false;
		}
		final int halfOfLength = $ints.length / 2;
		for (int i = 0; i < halfOfLength; i++) {
			if ($ints[i] != $ints[i + halfOfLength]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Zero counts as positive here, because the bound test only rejects values strictly below the
	 * lower bound.
	 */
	public static boolean isPositive(int... $ints) {
		return isAboveLowerBound(0, $ints);
	}
	
	public static boolean isAboveLowerBound(int $lowerBound, int... $ints) {
		if ($ints == null || $ints.length == 0) {
			return false;
		}
		for (int anInt : $ints) {
			if (anInt < $lowerBound) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Both ends are inclusive, so (10, 0, 10) is true.
	 */
	public static boolean isWithinRange(int $input, int $lowerBound, int $upperBound) {
		return $input >= $lowerBound && $input <= $upperBound;
	}
	
	public static int returnWithinLowerBound(int $input, int $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}
	
	public static double returnWithinLowerBound(double $input, double $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}
	
	public static float returnWithinLowerBound(float $input, float $lowerBound) {
		return $input < $lowerBound ? $lowerBound : $input;
	}
	
	public static int returnWithinUpperBound(int $input, int $upperBound) {
		return $input > $upperBound ? $upperBound : $input;
	}
	
	public static int returnWithinRange(int $input, int $lowerBound, int $upperBound) {
		// Below the range gives the lower bound, above it gives the upper bound, else the input
		// itself; (15, 0, 10) gives 10 and (-3, 0, 10) gives 0.
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}
	
	public static float returnWithinRange(float $input, float $lowerBound, float $upperBound) {
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}
	
	public static double returnWithinRange(double $input, double $lowerBound, double $upperBound) {
		return $input < $lowerBound ? $lowerBound : $input > $upperBound ? $upperBound : $input;
	}
	
	/**
	 * Unlike the clamping overloads, an out-of-range input goes to the chosen bound whichever side
	 * it fell on: (15, 0, 10, true) gives 0.
	 */
	public static int returnWithinRange(int $input, int $lowerBound, int $upperBound, boolean $defaultToLowerBound) {
		return isWithinRange($input, $lowerBound, $upperBound) ? $input
		                                                       : $defaultToLowerBound ? $lowerBound : $upperBound;
	}
	
	// Divides by ten until the value is at most 1.0; 100 maps directly to 1.0.
	public static double assureDecimal(int $input) {
		// Apart from 100, the int overload divides once before the double overload checks
		// anything: 250 goes to 25.0, then 2.5, then 0.25, and 5 becomes 0.5.
		return $input == 100 ? 1.0d
		                     : assureDecimal(((double) $input) / 10.0d);
	}
	
	public static double assureDecimal(double $input) {
		// Values at or below 1.0, negatives included, come back unchanged.
		return $input <= 1.0d ? $input
		                      : assureDecimal($input / 10.0d);
	}
}
