/*
 * Watches one directory for entries being created, deleted or modified, and passes each event to
 * the registered callbacks. The constructor registers the directory with a WatchService. onCycle
 * blocks for the next batch of events, hands each event to every callback in the copy-on-write
 * set, then resets the key so more events can arrive. getFutureFile builds on this: it returns a
 * future that completes once a named file exists, using a one-shot callback that removes itself
 * when the future is done. onShutdown closes the service and drops all callbacks.
 */
package com.obmevan.agents.bridge.helpers;

import cattura.utils.concurrent.vos.Runner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class FileSystemWatcher implements Runner.Listener {

    private final WatchService _fileSystemWatcher = FileSystems.getDefault().newWatchService();

    private final File _directory;
    /**
     * Copy-on-write, so callbacks can be added or removed from other threads, or by a callback
     * itself, while onCycle iterates a snapshot. Adding the same callback twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Consumer<WatchEvent<Path>>> _callbacks;

    public FileSystemWatcher (final File directory) throws IOException {

        _directory = directory;
        try {

            directory.toPath().register(_fileSystemWatcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);

        } catch (final IOException | RuntimeException exception) {

            // Closes the new watch service before rethrowing, so a failed registration does not
            // leave it open.
            _fileSystemWatcher.close();
            throw exception;
        }

        _callbacks = new CopyOnWriteArraySet<>();
    }

    /**
     * Returns its argument so the caller can keep it for a later removeCallback.
     */
    public Consumer<WatchEvent<Path>> addCallback (final Consumer<WatchEvent<Path>> callback) {

        _callbacks.add(callback);

        return callback;
    }

    public void removeCallback (final Consumer<WatchEvent<Path>> callback) {

        _callbacks.remove(callback);
    }

    public ListenableFuture<File> getFutureFile (final String fileName) {

        final File targetFile = new File(_directory, fileName);

        if (targetFile.exists()) return Futures.immediateFuture(targetFile);

        final SettableFuture<File> future = SettableFuture.create();
        final Consumer<WatchEvent<Path>> callback = Callbacks.onFileCreated(file -> {

            // Compares names only, because the event context is the path relative to the watched
            // directory.
            if (file.getName().equals(targetFile.getName())) future.set(targetFile);
        });

        addCallback(callback);
        // Runs on whichever thread completes the future, normally the watcher thread inside
        // onCycle. It unregisters the callback once the future is set or cancelled.
        future.addListener(() -> removeCallback(callback), MoreExecutors.directExecutor());
        // The file may have appeared between the first check and registering the callback.
        if (targetFile.exists()) future.set(targetFile);

        return future;
    }

    @Override
    public void onCycle () throws InterruptedException {

        // Blocks until a watch key has pending events; an interrupt surfaces as
        // InterruptedException.
        final WatchKey key = _fileSystemWatcher.take();

        for (final WatchEvent<?> event : key.pollEvents()) {

            final WatchEvent<Path> castEvent = (WatchEvent<Path>) event;
            // Every event kind reaches every callback, including OVERFLOW, whose context may be
            // null, so callbacks must filter kinds themselves.
            _callbacks.forEach(callback -> callback.accept(castEvent));
        }

        // Until reset, a polled key is not queued again, so take() would never return further
        // events for this directory.
        key.reset();
    }

    @Override
    public void onShutdown () {

        try {

            _fileSystemWatcher.close();

        } catch (final IOException exception) {

            throw new RuntimeException(exception);

        } finally {

            // Runs even when close fails, so no callback survives shutdown.
            _callbacks.clear();
        }
    }

    @Override
    public void onStart () {

    }

    @Override
    public void onHalt () {

    }

    @Override
    public void onResume () {

    }



    public static class Callbacks {

        public static Consumer<WatchEvent<Path>> onFileCreated (final Consumer<File> callback) {

            return (final WatchEvent<Path> event) -> {

                // Delete, modify and overflow events are ignored, so the wrapped consumer sees
                // only new entries.
                if (event.kind() != StandardWatchEventKinds.ENTRY_CREATE) return;

                callback.accept(event.context().toFile());
            };
        }
    }
}
