package cattura.utils.time;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Sleeping, timestamps, timeouts and stopwatches.
 */
public final class Time
{
	private Time() {}

	/**
	 * Sleeps for the given milliseconds. A negative value is an error; an interruption ends the
	 * sleep early and leaves the thread's interrupted flag set.
	 */
	public static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep( Duration duration )
	{
		sleep( duration.toMillis() );
	}

	/**
	 * As {@link #sleep(long)}, but a value of zero or less returns at once.
	 */
	public static void safeSleep( long millis )
	{
		if( millis > 0 )
		{
			sleep( millis );
		}
	}

	public static void safeSleep( Duration duration )
	{
		safeSleep( duration.toMillis() );
	}

	public static final class VO
	{
		private VO() {}

		/**
		 * A time value and the unit it was given in.
		 */
		public static class Timestamp
		{
			private long _timestamp;
			private TimeUnit _timeUnit = TimeUnit.MILLISECONDS;

			public Timestamp() {}

			public synchronized void update( long timestamp, TimeUnit timeUnit )
			{
				_timestamp = timestamp;
				_timeUnit = timeUnit == null ? TimeUnit.MILLISECONDS : timeUnit;
			}

			public synchronized long getTimestamp() { return _timestamp; }

			public synchronized TimeUnit getTimeUnit() { return _timeUnit; }

			public synchronized long toMillis() { return _timeUnit.toMillis( _timestamp ); }

			public synchronized long toSeconds() { return _timeUnit.toSeconds( _timestamp ); }

			public static boolean isPositive( long timestamp, TimeUnit timeUnit )
			{
				return timeUnit != null && timestamp > 0;
			}

			@Override
			public synchronized String toString() { return _timestamp + " " + _timeUnit; }
		}

		/**
		 * Runs a task once, in the background, after a delay.
		 */
		public static final class Timeout
		{
			private Timeout() {}

			public static Thread countdown( long millis, Runnable task )
			{
				Thread thread = new Thread( () -> {
					safeSleep( millis );
					task.run();
				}, "Timeout.countdown" );
				thread.setDaemon( true );
				thread.start();
				return thread;
			}

			public static Thread countdown( int millis, Runnable task )
			{
				return countdown( (long) millis, task );
			}

			public static Thread countdown( Duration duration, Runnable task )
			{
				return countdown( duration.toMillis(), task );
			}
		}

		/**
		 * A stopwatch started at its construction.
		 */
		public static final class Elapsed
		{
			private final long _start = System.nanoTime();

			public long getElapsed( TimeUnit timeUnit )
			{
				return timeUnit.convert( System.nanoTime() - _start, TimeUnit.NANOSECONDS );
			}
		}
	}
}
