package cattura.task_queue.impl;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * A clock whose instants have nanosecond resolution: the wall time at creation plus the
 * System.nanoTime elapsed since. Each instant is at least one nanosecond after the previous one, so
 * successive instants are distinct and ordered even where System.nanoTime repeats a value.
 */
public class NanoClock extends Clock {

    private final Instant _initialInstant;
    private final long _initialNanos;
    private final ZoneId _zone;
    private long _lastNanos = Long.MIN_VALUE;

    public NanoClock() {
        this(ZoneOffset.UTC);
    }

    private NanoClock(ZoneId $zone) {
        this(Instant.now(), System.nanoTime(), $zone);
    }

    private NanoClock(Instant $initialInstant, long $initialNanos, ZoneId $zone) {
        _initialInstant = $initialInstant;
        _initialNanos = $initialNanos;
        _zone = $zone;
    }

    @Override
    public ZoneId getZone() {
        return _zone;
    }

    @Override
    public Clock withZone(ZoneId $zone) {
        return new NanoClock(_initialInstant, _initialNanos, $zone);
    }

    @Override
    public synchronized Instant instant() {
        _lastNanos = Math.max(System.nanoTime() - _initialNanos, _lastNanos + 1);
        return _initialInstant.plusNanos(_lastNanos);
    }
}
