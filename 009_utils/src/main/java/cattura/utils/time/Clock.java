/*
 * Measures elapsed time, in a chosen TimeUnit, from System.nanoTime readings. MonotonicFromZero
 * fixes its zero on the first request with a compare-and-set on an AtomicLong. After that,
 * elapsedFromSystem subtracts the zero from a given timestamp and clamps the result at zero, and
 * invalidate clears the zero so the next request sets a new one. Pausable also subtracts the total
 * paused time held by its ElapsedPause. SharedMonotonic.Pausable sends every call to one wrapped
 * Pausable and returns zero on the first call for each startedBy key. option answers zero to every
 * call.
 */
package cattura.utils.time;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public interface Clock
{
	/**
	 * Constant clock whose methods all return zero and keep no state.
	 */
	Clock option = new Clock()
	{
		@Override
		public final long firstTsSystemNs() { return 0l; }

		@Override
		public final long firstRequestFromSystem( TimeUnit timeUnit )
		{
			return 0l;
		}

		@Override
		public final long getElapsed( TimeUnit timeUnit )
		{
			return 0l;
		}

		@Override
		public void invalidate() {}

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit timeUnit ) { return 0l; }

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn ) { return 0l; }
	};

	long firstTsSystemNs();

	long firstRequestFromSystem( TimeUnit timeUnit );

	long getElapsed( TimeUnit timeUnit );

	void invalidate();

	long elapsedFromSystem( long tsInSystemTime, TimeUnit timeUnit );

	long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn );

	class SystemTime implements Clock
	{
		@Override
		public final long firstTsSystemNs()
		{
			return 0l;
		}

		@Override
		public long firstRequestFromSystem( TimeUnit timeUnit )
		{
			return getElapsed( timeUnit );
		}

		@Override
		public long getElapsed( TimeUnit timeUnit )
		{
			// Returns the raw System.nanoTime reading in the requested unit, not time since any
			// start.
			return timeUnit.convert( System.nanoTime(), TimeUnit.NANOSECONDS );
		}

		@Override
		public void invalidate() {}

		@Override
		public final long elapsedFromSystem( long tsInSystemTime, TimeUnit timeUnit )
		{
			// The timestamp argument is ignored, so the result is always the current reading.
			return getElapsed( timeUnit );
		}

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn )
		{
			return getElapsed( timeUnitReturn );
		}
	}

	class MonotonicFromZero implements Clock
	{
		/**
		 * Zero means no start has been set yet; otherwise it holds the System.nanoTime reading of
		 * the first request.
		 */
		protected final AtomicLong _startTimeInNano = new AtomicLong( 0l );

		@Override
		public long firstTsSystemNs()
		{
			return _startTimeInNano.get();
		}

		@Override
		public long firstRequestFromSystem( TimeUnit timeUnit )
		{
			// Only one thread can win the swap from zero, so among concurrent first callers just
			// one gets 0 back.
			if( _startTimeInNano.compareAndSet( 0l, System.nanoTime() ) )
			{
				return 0l;
			}
			else
			{
				// Returns the start reading itself, converted to the unit, rather than an elapsed
				// amount; elapsedFromSystem uses it as the value to subtract.
				return timeUnit.convert( _startTimeInNano.get(), TimeUnit.NANOSECONDS );
			}
		}

		@Override
		public long getElapsed( TimeUnit timeUnit )
		{
			return elapsedFromSystem( System.nanoTime(), TimeUnit.NANOSECONDS, timeUnit );
		}

		@Override
		public void invalidate()
		{
			// The next firstRequestFromSystem or getElapsed call sets a new start and returns 0.
			_startTimeInNano.set( 0l );
		}

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit timeUnit )
		{
			return elapsedFromSystem( tsInSystemTime, timeUnit, timeUnit );
		}

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn )
		{
			final long ts0InNs = firstRequestFromSystem( TimeUnit.NANOSECONDS );

			// The call that sets the start gets 0 back, so the first reading always reports zero
			// elapsed.
			if( ts0InNs == 0l )
				return 0l; // first time, just set ts as 0
			else
			{
				// Example: start 1,000,000,000 ns and timestamp 3,500,000,000 ns give a delta of
				// 2,500,000,000 ns, which becomes 2500 in MILLISECONDS.
				final long deltaInNs = deltaInNs( tsInSystemTime, tsInSystemTimeInit, timeUnitReturn, ts0InNs );

				if( deltaInNs <= 0l )
				{
					return 0l;
				}
				else
				{
					return timeUnitReturn.convert( deltaInNs, TimeUnit.NANOSECONDS );
				}
			}
		}

		protected boolean isPositiveAndValid( long value, TimeUnit inputTimeUnit, TimeUnit timeUnitReturn )
		{
			// A zero or negative timestamp, or a null unit, makes deltaInNs return 0 instead of
			// converting.
			return value > 0l && 	inputTimeUnit != null && timeUnitReturn != null;
		}

		protected long deltaInNs( long input, TimeUnit inputTimeUnit, TimeUnit timeUnitReturn, long minusAmt )
		{
			if( !isPositiveAndValid( input, inputTimeUnit, timeUnitReturn ) )
				return 0l;

			// TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of
			// overflowing.
			final long timestampInNs = TimeUnit.NANOSECONDS.convert( input, inputTimeUnit );

			final long delta = timestampInNs - minusAmt;

			// A timestamp taken before the start clamps to 0, so results never go negative.
			return Math.max( 0l, delta );
		}
	}

	class Pausable extends MonotonicFromZero
	{
		private final FPS.VO.ElapsedPause _elapsedPause = new FPS.VO.ElapsedPause();

		public void pause()
		{
			_elapsedPause.pause();
		}

		public void resume()
		{
			_elapsedPause.resume();
		}

		@Override
		public void invalidate()
		{
			super.invalidate();
			// Clears the stored pauses too; otherwise paused time from before the reset would be
			// subtracted from the new start.
			_elapsedPause.reset();
		}

		public long pausedAtNs() { return _elapsedPause.pausedAtNs(); }
		public long resumedAtNs() { return _elapsedPause.resumedAtNs(); }

		@Override
		public long getElapsed( TimeUnit timeUnit )
		{
			return elapsedFromSystem( System.nanoTime(), TimeUnit.NANOSECONDS, timeUnit );
		}

		@Override
		public long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn )
		{
			final long ts0InNs = firstRequestFromSystem( TimeUnit.NANOSECONDS );

			if( ts0InNs == 0l )
				return 0l; // first time, just set ts as 0
			else
			{
				// Example: start 1,000,000,000 ns, 500,000,000 ns paused in total, and timestamp
				// 3,500,000,000 ns give 2,000,000,000 ns elapsed.
				final long deltaInNs = deltaInNs( tsInSystemTime, tsInSystemTimeInit, timeUnitReturn, ts0InNs + _elapsedPause.totalElapsedPauseInNs() );

				if( deltaInNs <= 0l )
				{
					return 0l;
				}
				else
				{
					return timeUnitReturn.convert( deltaInNs, TimeUnit.NANOSECONDS );
				}
			}
		}

		public boolean isPaused()
		{
			return _elapsedPause.isPaused();
		}
	}

	interface SharedMonotonic
	{
		long getElapsed( TimeUnit timeUnit, Object startedBy );

		long elapsedFrom( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn, Object startedBy );

		final class Pausable extends Clock.Pausable implements Clock.SharedMonotonic
		{
			/**
			 * Holds each startedBy key already seen; the copy-on-write set allows concurrent reads
			 * and adds.
			 */
			private Set<Object> _knownCallers = new CopyOnWriteArraySet<>();
			/**
			 * Every override reads or changes the state of this wrapped clock, so all wrappers
			 * that share it see one start and one pause history.
			 */
			private final Clock.Pausable _delegate;

			public Pausable( Clock.Pausable delegate )
			{
				_delegate = delegate;
			}

			@Override
			public long getElapsed( TimeUnit timeUnitReturn, Object startedBy )
			{
				return elapsedFrom( System.nanoTime(), TimeUnit.NANOSECONDS, timeUnitReturn, startedBy );
			}

			@Override
			public long elapsedFrom( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn, Object startedBy )
			{
				// When add returns false, another thread registered the key in the meantime, so
				// this call is treated as a repeat.
				if( _knownCallers.contains( startedBy ) || !_knownCallers.add( startedBy ) )
				{ // Not the first time
					final long elapsed = _delegate.elapsedFromSystem( tsInSystemTime, tsInSystemTimeInit, timeUnitReturn );
					return elapsed;
				}
				else
				{
					// Sets the shared start only if it is unset; a key seen for the first time
					// after that still gets 0 on this call.
					_delegate.firstRequestFromSystem( TimeUnit.NANOSECONDS );
					_knownCallers.add( startedBy );

					return 0l;
				}
			}

			@Override
			public void pause()
			{
				_delegate.pause();
			}

			@Override
			public void resume()
			{
				_delegate.resume();
			}

			@Override
			public boolean isPaused()
			{
				return _delegate.isPaused();
			}

			@Override
			public long pausedAtNs() { return _delegate.pausedAtNs(); }

			@Override
			public long resumedAtNs() { return _delegate.resumedAtNs(); }

			@Override
			public long firstTsSystemNs()
			{
				return _delegate.firstTsSystemNs();
			}

			@Override
			public long firstRequestFromSystem( TimeUnit timeUnit )
			{
				return _delegate.firstRequestFromSystem( timeUnit );
			}

			@Override
			public long getElapsed( TimeUnit timeUnit )
			{
				// The untimed overload reads the wrapped clock directly and does not register any
				// caller.
				return _delegate.getElapsed( timeUnit );
			}

			@Override
			public void invalidate()
			{
				_delegate.invalidate();
			}

			@Override
			public long elapsedFromSystem( long tsInSystemTime, TimeUnit timeUnit )
			{
				return _delegate.elapsedFromSystem( tsInSystemTime, timeUnit);
			}

			@Override
			public long elapsedFromSystem( long tsInSystemTime, TimeUnit tsInSystemTimeInit, TimeUnit timeUnitReturn )
			{
				return _delegate.elapsedFromSystem( tsInSystemTime, tsInSystemTimeInit, timeUnitReturn );
			}
		}
	}
}
