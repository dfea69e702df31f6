/*
 * Runs tasks only while the local time lies in a configured range; an empty range set runs every
 * cycle.
 */
package cattura.task_queue.model;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.RangeSet;

import lombok.Getter;

import java.time.LocalTime;

public class TimeRestrictedTaskQueue extends TaskQueue
{
    @Getter
    private RangeSet<LocalTime> _timeRanges = ImmutableRangeSet.of();

    @Override
    public void onCycle()
    {
        if (isWithinTimeRange())
        {
            super.onCycle();
        }
    }

    public void setTimeRanges(final RangeSet<LocalTime> $timeRanges)
    {
        // Copied into an immutable set, so later changes to the caller's set have no effect.
        _timeRanges = ImmutableRangeSet.copyOf($timeRanges);
    }

    protected boolean isWithinTimeRange()
    {
        return _timeRanges.isEmpty() || _timeRanges.contains(LocalTime.now());
    }
}
