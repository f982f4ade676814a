/*
 * Watches a controller file on a virtual host worker thread and calls FileReprocessor.reprocess
 * with its path, in one of two modes chosen by watchPeriod. A positive period polls the clock and
 * reprocesses on every period, whether or not the file changed. Zero or less registers the file's
 * parent directory with an NIO WatchService and reprocesses only on modify events for the file
 * itself, at most once per batch of events. Both modes first require the file to exist, be a
 * regular file and be readable, and both end when stopWatching() clears running. The native mode
 * can also stop at a one-hour deadline, and it closes the service on the way out.
 */
package com.evvinia.scissor;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

public final class ControllerFileWatcher extends VHostWorkerThread {
    private String filePath;
    private final WMSLogger logger;
    private WatchService watchService;
    /**
     * In milliseconds, compared against System.currentTimeMillis(); zero or below selects the
     * WatchService mode.
     */
    private int watchPeriod;
    private final FileReprocessor handler;
    /**
     * Volatile because stopWatching() writes it from another thread while run() reads it in its
     * loop.
     */
    private volatile boolean running = true;

    public ControllerFileWatcher(IApplicationInstance instance, WMSLogger logger, String sourceFilePath, int watchPeriod, FileReprocessor handler) {
        super(instance.getVHost());

        this.filePath = sourceFilePath;
        this.logger = logger;
        this.watchPeriod = watchPeriod;
        this.handler = handler;

        try {
            // If this fails the error is only logged and watchService stays null; the polling mode
            // never uses it.
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e);
        }
    }



    public final void run()
    {

        long timeout = 3600 * 1000; // 1 hour for timeout

        final long start = System.currentTimeMillis();
        // The deadline is read only in the native mode, once per pass before each blocking take().
        final long deadline = start + timeout;


        File f = new File(filePath);
        if (!f.exists()) {
            logger.error("Scissor controller file " + this.filePath + " does not exist. Please create at least an empty file to start watching");
            return;
        }

        if (!f.isFile()) {
            logger.error("Scissor controller file " + this.filePath + " is not a file. Please make sure this is a file, not a directory");
            return;
        }

        if (!f.canRead()) {
            logger.error("Scissor controller file " + this.filePath + " is not readable. Please make sure that Wowza Streaming Engine is permitted to read this file");
            return;
        }

        // Example: a watchPeriod of 5000 reprocesses roughly every five seconds, measured from
        // when the previous call began.
        if (watchPeriod > 0) {
            logger.info("Watching file " + this.filePath + " using  watch period " + watchPeriod + ". (Not using native file watch hooks)");
            long timerStart = System.currentTimeMillis();
            while (running) {
                long now = System.currentTimeMillis();
                // Until the period has passed, the loop goes straight back to check running and
                // the clock again.
                if (now <= timerStart + this.watchPeriod) {
                    continue;
                } else {
                    timerStart = now;
                    // Catching here keeps one failed reprocess from ending the polling loop.
                    try {
                        handler.reprocess(filePath);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                }
            }
        } else {
            logger.info("Started watching file " + this.filePath);

            // Absolute, so a bare file name has a parent too.
            Path sourceFileAsPath = Paths.get(this.filePath).toAbsolutePath();
            // A WatchService registers directories, not files, so the parent is watched and events
            // for sibling files arrive too; only those of the control file reprocess it.
            Path parent = sourceFileAsPath.getParent();

            try {
                // Only ENTRY_MODIFY is registered, so the key reports no create or delete events
                // for the directory.
                parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            } catch (IOException e) {
                logger.error("Error watching file " + this.filePath + ". " + e.getMessage(), e);
                return;
            }

            while (running) {
                long now = System.currentTimeMillis();

                if (now >= deadline) {
                    break;
                }

                WatchKey watchKey;
                try {
                    // take() blocks until the directory's key is signalled; an interrupt from
                    // stopWatching() ends the wait with InterruptedException.
                    watchKey = watchService.take();
                    List<WatchEvent<?>> events = watchKey.pollEvents();
                    // One save can yield several modify events for the same file in one batch;
                    // this flag limits them to a single reprocess.
                    boolean alreadyReprocessedOnce = false;

                    for (WatchEvent<?> event : events) {
                        // OVERFLOW means events were lost and carries no file name, so it is
                        // skipped.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            Path eventRelativePath = (Path) event.context();
                            // The event context is a name relative to the watched directory, so it
                            // is resolved against parent before the comparison below.
                            Path eventAbsolutePath = parent.resolve(eventRelativePath);

                            File eventFile = eventAbsolutePath.toFile();

                            logger.info("File " + eventFile.getAbsolutePath() + " got modified (sourceFileAsPath = " + sourceFileAsPath + ")");

                            if (!eventFile.isDirectory()) {
                                // Path.equals compares the path text without touching the disk, so
                                // both sides are built from the same absolute parent in order to
                                // match.
                                if (eventAbsolutePath.equals(sourceFileAsPath)) {
                                    if (!alreadyReprocessedOnce) {
                                        handler.reprocess(this.filePath);
                                        alreadyReprocessedOnce = true;
                                    }
                                }
                            }
                        }

                        if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            Path eventPath = (Path) event.context();

                            if (eventPath.equals(sourceFileAsPath))
                                logger.info("Source file was deleted");
                        }
                    }

                    // reset() re-arms the key so later changes are queued again, after a batch of
                    // OVERFLOW alone too. false means the directory can no longer be watched.
                    boolean valid = watchKey.reset();
                    if (!valid) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    logger.info("Stopped watching file " + this.filePath);
                    // Clearing running ends the loop and makes the closing message report a normal
                    // stop.
                    running = false;

                } catch (Exception ex) {
                    // Other failures, including ones thrown by reprocess, are logged, and the loop
                    // goes on to wait for the next key.
                    logger.error("Error watching file " + this.filePath + ". " + ex.getMessage(), ex);
                }
            }

            try {
                // Closing releases the service's resources; its key and any further take() on it
                // become unusable.
                watchService.close();
            } catch (IOException e) {
                logger.error(e);
            }

            // If running is still true here, the loop ended by the deadline or because the
            // directory can no longer be watched, and not through stopWatching() or an interrupt.
            if (running) {
                logger.error("Scissor timed out, bye");
            } else {
                logger.info("Scissor File watcher stopped normally");
            }
        }
    }

    /**
     * In native mode the interrupt ends the take() that waits for the next event.
     */
    public final void stopWatching() {
        // Polling mode needs only this flag, which its loop checks on each pass.
        running = false;
        interrupt();
    }
}
