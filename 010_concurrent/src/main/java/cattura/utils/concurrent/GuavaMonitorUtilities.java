package cattura.utils.concurrent;

import com.google.common.util.concurrent.Monitor;

/**
 * Helpers for working with Guava {@link Monitor}s.
 *
 */
public class GuavaMonitorUtilities {
	public static final String NAME = GuavaMonitorUtilities.class.getName();

	/**
	 * Returns the given condition. When blocking is expected and a monitor is given, the monitor is entered and left
	 * first, so the call waits for other threads holding the same monitor.
	 *
	 */
	@SuppressWarnings({"UnusedReturnValue", "BooleanMethodIsAlwaysInverted"})
	public static boolean hasRequestedCondition(final boolean $willBlock, final Monitor $monitor, final boolean $condition) {
		// Entering and then leaving only makes the caller wait until no other thread holds the
		// monitor. The condition was evaluated by the caller and is returned unchanged.
		if ($willBlock && $monitor != null) {
			try {
				$monitor.enter();
				return $condition;
			}
			finally {
				//Must release the monitor like a mutex even when code within throws exception.
				$monitor.leave();
			}
		}

		return $condition;
	}
}
