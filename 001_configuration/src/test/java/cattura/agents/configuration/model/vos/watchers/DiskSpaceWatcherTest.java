package cattura.agents.configuration.model.vos.watchers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs DiskSpaceWatcher once with run() and checks what it reports. On Linux, /proc shows no
 * usable space, so one run marks the disk as low, passes 0 to the low-space callback and calls the
 * update callback once. A folder that does not exist yet is measured on an existing parent, so the
 * run reports real totals, with used space equal to total minus free.
 */
class DiskSpaceWatcherTest {

    @Test
    @EnabledOnOs(OS.LINUX)
    void aVolumeWithoutUsableSpaceCallsTheLowSpaceCallbacks() {
        // procfs reports no space at all.
        DiskSpaceWatcher watcher = new DiskSpaceWatcher("/proc");
        // -1 shows that the low-space callback never ran; a run replaces it with the space
        // reported.
        AtomicLong reported = new AtomicLong(-1);
        AtomicInteger updates = new AtomicInteger();
        watcher.onUpdate(updates::incrementAndGet);
        watcher.onLowDiskSpace(reported::set);
        assertFalse(watcher.isDiskSpaceLow());

        watcher.run();

        assertTrue(watcher.isDiskSpaceLow());
        assertEquals(0, reported.get());
        assertEquals(1, updates.get());
    }

    @Test
    void aMissingFolderIsMeasuredOnItsParent(@TempDir File $dir) {
        // 2L << 30 is 2 GiB; on volumes with less free space the test is skipped.
        assumeTrue($dir.getUsableSpace() > (2L << 30), "needs a volume with free space");
        DiskSpaceWatcher watcher = new DiskSpaceWatcher(new File($dir, "storage/not-yet").getPath());
        AtomicInteger lowReports = new AtomicInteger();
        watcher.onLowDiskSpace(free -> lowReports.incrementAndGet());

        watcher.run();

        assertFalse(watcher.isDiskSpaceLow());
        assertEquals(0, lowReports.get());
        assertTrue(watcher.getTotalSpace() > 0);
        assertEquals(watcher.getTotalSpace() - watcher.getFreeSpace(), watcher.getUsedSpace());
    }
}
