/*
 * Sets up java.util.logging for the whole process. configureLogging picks the root level from the
 * user settings, then the system settings, then INFO. It starts a rotator that attaches a dated
 * FileHandler to the root logger and opens a new one when the calendar day changes. It adds a
 * handler that passes every record to the registered callbacks, and starts an archiver that zips
 * aged log files into monthly archives. The rotator cycles every 30 minutes and the archiver
 * hourly, each on its own Runner, and configureLogging waits for the rotator's first handler
 * before logging its startup banner.
 */
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.events.internal.SettingsUpdatedEvent;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.logging.LoggingUtils;
import cattura.utils.os.OSSystemState;

import com.obmevan.share.processor.Processor;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jodd.io.ZipUtil;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class LoggingProxy extends Proxy {
    private static final Logger LOGGER = Logger.getLogger(LoggingProxy.class.getName());
    /**
     * Accepts every record, so only the logger and handler levels decide what is written. It is
     * set on the root handlers and on each rotated file handler.
     */
    private static final Filter ALWAYS_LOG = (record) -> true;
    public static final String NAME = LoggingProxy.class.getSimpleName();
    /**
     * Passed to FileHandler as its generation count, paired with the per-file byte limit below, so
     * one day's file can still roll over by size.
     */
    private static final int LOG_FILE_COUNT_LIMIT = 9999;
    private static final int LOG_FILE_SIZE_LIMIT = 1000000;
    /**
     * Unpadded year-month-day. Its output also serves as the rotator's day key, so a change in
     * this string is what triggers a new log file.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("y-M-d");
    /**
     * 12-hour clock with an AM/PM marker, and no padding on hour, minute or second.
     */
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("h-m-s-a");
    /**
     * Copy-on-write, so callbacks can be added while the callback handler is iterating. Adding the
     * same callback twice has no effect.
     */
    private final Set<Consumer<LogRecord>> _callbacks = Sets.newCopyOnWriteArraySet();
    /**
     * Null until configureLogging or a settings update sets it. A failed parse in setLogLevel
     * keeps the previous value.
     */
    private Level _level;
    /**
     * Drives the LogArchiver once an hour.
     */
    private final Runner _logPruner = new Runner.Atomic("Log Pruner", true);
    /**
     * Drives the LogRotator every 30 minutes.
     */
    private final Runner _logRotator = new Runner.Atomic("Log Rotator", true);
    
    public LoggingProxy() {
        super(NAME);
    }
    
    public void addCallback(Consumer<LogRecord> callback) {
        _callbacks.add(callback);
    }

    public Level getLevel() {
        return _level;
    }
    
    public Formatter getFormatter() {
        return LoggingUtils.FORMATTER;
    }
    
    public DateFormat getTimeFormat() {
        return TIME_FORMATTER;
    }
    
    public DateFormat getDateFormat() {
        return DATE_FORMATTER;
    }
    
    public Filter getFilter() {
        return ALWAYS_LOG;
    }
    
    @Override
    public void onRegister() {
    }
    
    @Processor.Subscribe(type = SettingsUpdatedEvent.class)
    public void onSettingsUpdatedEvent(SettingsUpdatedEvent event) {
        // Reacts only when the update carries a "loglevel" key. Its value goes through toString
        // and setLogLevel, so a bad value keeps the current level.
        if(event.getSettings().containsKey("loglevel")) {
            setLogLevel(event.getSettings().get("loglevel").toString());
        }
    }
    
    /**
     * Retrieves EnvironmentProxy, SettingsProxy and UpdaterProxy from the facade and uses each one
     * without a null check, so all three must be registered before this runs.
     */
    public void configureLogging() {
        // Default logging level, in the event we cannot get this from the settings
        _level = Level.INFO;
        
        // Make sure the log directory exists
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        File logdir = environment.getLogPath();
        if(!logdir.exists()) {
            LOGGER.log(Level.INFO, "Creating log directory [{0}]", logdir);
            logdir.mkdirs();
        }
        
        // Get our initial logging level from the settings
        SettingsProxy settings = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        // User setting first, then system setting, then INFO. Because orElse takes an evaluated
        // argument, the system setting is read even when the user setting exists. For example,
        // with no user value and a system value of "fine", the level becomes FINE.
        setLogLevel(settings.getUserSettings().getString("loglevel").
            orElse(settings.getSystemSettings().getString("loglevel").
                orElse(Level.INFO.getName()
            )
        ));
        
        // Setup the log rotator to periodically roll over the log files
        LogRotator rotator = new LogRotator();
        // Because the check runs only every 30 minutes, the new day's file can start up to 30
        // minutes after the date changes.
        _logRotator.register(new Runner.Listener.CycleEvery(rotator, Duration.of(30, ChronoUnit.MINUTES)));
        _logRotator.requestStartup();
        
        // Setup a handler to pass off records to any other callbacks
        setupCallbackHandler();
        
        // Configure all logging handlers
        for(Handler handler : Logger.getLogger("").getHandlers()) {
            // Touches only the handlers attached at this moment. File handlers made later by the
            // rotator set their own formatter and filter in createHandler.
            handler.setFormatter(getFormatter());
            handler.setFilter(getFilter());
        }
        
        // Setup the log pruning
        LogArchiver archiver = new LogArchiver();
        // Directory and expiry are read once here, so a later change to the retention settings
        // does not reach the running archiver.
        archiver.setLogDirectory(getLogDirectory());
        archiver.setLogExpiryTime(getLogExpiryTime());
        _logPruner.register(new Runner.Listener.CycleEvery(archiver, Duration.of(1, ChronoUnit.HOURS)));
        _logPruner.requestStartup();
        
        // Make sure the rotator is ready ...
        try {
            // Completes once LogRotator.onStart has run, even if opening the file failed. Any
            // failure while waiting is sent as a HANDLE_EXCEPTION notification instead of being
            // thrown.
            rotator.isReady().get();
        } catch (InterruptedException | ExecutionException exception) {
            sendNotification("HANDLE_EXCEPTION", exception);
        }
        
        // Make sure we know who we are
        UpdaterProxy updater = (UpdaterProxy) getFacade().retrieveProxy(UpdaterProxy.NAME);
        LOGGER.info("************************************************************");
        LOGGER.log(Level.INFO, "Cattura CaptureCast Configuration Module [{0}] is Initializing", OSSystemState.getPID());
        LOGGER.log(Level.INFO, "Cattura CaptureCast version [{0}] (build #{1})", new Object[] {
            updater.getVersionInfo().getCurrentVersion(),
            updater.getVersionInfo().getBuildNumber()
        });
        LOGGER.info("************************************************************");
    }
    
    /**
     * Built as date, "_", time, ".", PID, ".log". For example, date text D, time text T and PID
     * 1234 give "D_T.1234.log". The PID keeps two processes from choosing the same name within the
     * same second.
     */
    public String createNameForLogFile() {
        Date now = new Date();
        String formattedDate = DATE_FORMATTER.format(now);
        String formattedTime = TIME_FORMATTER.format(now);
        return formattedDate + "_" + formattedTime + "." + OSSystemState.getPID() + ".log";
    }

    private void setupCallbackHandler() {
        // Unnamed root handler that hands each record, synchronously and on the logging thread, to
        // every callback. It owns no resources, so flush and close do nothing.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                _callbacks.forEach(consumer -> consumer.accept(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        });
    }
    
    /**
     * Upper-cases the input before parsing, so "fine" becomes FINE, and a numeric string such as
     * "800" maps to INFO. Root handlers are opened to ALL so that the root logger's level is the
     * single gate.
     */
    private void setLogLevel(String level) {
        try {
            _level = Level.parse(level.toUpperCase());
        } catch(IllegalArgumentException badLevel) {
            LOGGER.info("Bad log level '" + level + "' provided, defaulting to 'info'");
        }
        Logger.getLogger("").setLevel(_level);
        for(Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.ALL);
        }
    }
    
    /**
     * Read fresh from EnvironmentProxy on each call.
     */
    private File getLogDirectory() {
        EnvironmentProxy environment = (EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME);
        return environment.getLogPath();
    }
    
    /**
     * Retention is months×30 + weeks×7 + days. With nothing set this gives 30 days. With months=2,
     * weeks=1 and days=3 it gives 60+7+3 = 70 days.
     */
    private Duration getLogExpiryTime() {
        SettingsProxy settingsProxy = (SettingsProxy) getFacade().retrieveProxy("SettingsProxy");
        if(settingsProxy == null) {
            LOGGER.log(Level.INFO, "SettingsProxy is null (?) so defaulting to 30 days for log expiry");
            return Duration.of(30, ChronoUnit.DAYS);
        }
        else {
            int days = settingsProxy.getUserSettings().getInteger("log-retention-days").orElse(0);
            int weeks = settingsProxy.getUserSettings().getInteger("log-retention-weeks").orElse(0);
            int months = settingsProxy.getUserSettings().getInteger("log-retention-months").orElse(1);
            return Duration.of(months * 30, ChronoUnit.DAYS).plus(weeks * 7, ChronoUnit.DAYS).plus(days, ChronoUnit.DAYS);
        }
    }
    
    /**
     * Owns the current day's FileHandler and the date string it was opened for. onStart opens the
     * first handler and completes _isReady; onCycle swaps handlers when the formatted date
     * differs.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private class LogRotator extends Runner.Listener.Default {
        private String                      _date = "";
        private FileHandler                 _handler;
        private SettableFuture              _isReady = SettableFuture.create();

        @Override
        public void onStart() {
            _date = DATE_FORMATTER.format(new Date());
            try {
                _handler = createHandler();
            }
            catch(IOException exception) {
                sendNotification("HANDLE_EXCEPTION", exception);
            }
            // Set after the open attempt, whether or not it succeeded, so configureLogging is not
            // left waiting on an I/O error.
            _isReady.set(this);
        }
        
        @Override
        public void onCycle() {
            Date now = new Date();
            String formattedDate = DATE_FORMATTER.format(now);
            // Compares formatted day strings only. Rollover within one day is left to
            // FileHandler's size limit and count.
            if(!_date.equals(formattedDate)) {
                if(_handler != null) {
                    // The old handler is closed and detached before the new one is added, so
                    // records are not split across two log files at once.
                    _handler.close();
                    Logger.getLogger("").removeHandler(_handler);
                }
                
                try {
                    _handler = createHandler();
                } catch(IOException ex) {
                    sendNotification("HANDLE_EXCEPTION", ex);
                }
                // Advanced even when createHandler failed, so a failed open is not retried until
                // the day changes again.
                _date = formattedDate;
            }
        }
        
        public ListenableFuture isReady() {
            return _isReady;
        }
        
        private FileHandler createHandler() throws IOException {
            // The append flag is true, so reopening an existing name adds to that file instead of
            // truncating it.
            FileHandler handler = new FileHandler(
                getLogDirectory().getAbsolutePath() + File.separator + createNameForLogFile(), 
                LOG_FILE_SIZE_LIMIT, 
                LOG_FILE_COUNT_LIMIT, 
            true);
        
            handler.setFormatter(getFormatter());
            handler.setFilter(getFilter());
            handler.setLevel(Level.ALL);
        
            Logger.getLogger("").addHandler(handler);
            
            return handler;
        }
    }

    /**
     * Must get setLogDirectory and setLogExpiryTime before its first cycle, because onCycle uses
     * both fields directly.
     */
    public static class LogArchiver extends Runner.Listener.Default {
        /**
         * Year plus unpadded month of a file's last-modified time. All old logs from the same
         * month share one zip.
         */
        private final DateFormat ARCHIVE_FILE_FORMAT = new SimpleDateFormat("yyyy-M");
        private File _logDirectory;
        private Duration _logExpiryTime;
        
        @Override
        public void onCycle() {
            // Make sure we have the archive directory created
            File logDirectory = this._logDirectory;
            File archiveDirectory = new File(logDirectory, "archives");
            if(!archiveDirectory.exists()) {
                LoggingProxy.LOGGER.log(Level.INFO, "Creating log archive directory [{0}]", archiveDirectory);
                archiveDirectory.mkdirs();
            }
            
            // Analyze what log files we'll be rolling up ...
            LoggingProxy.LOGGER.log(Level.INFO, "Log archiver is archiving all logs in: {0}", archiveDirectory);
            Multimap<String, File> logsToArchive = HashMultimap.create();
            // Not recursive. isFile skips the archives subdirectory, so zips are never archived
            // again.
            for(File file : logDirectory.listFiles()) {
                if(file.isFile() && isLogFileOld(file)) {
                    LoggingProxy.LOGGER.log(Level.INFO, "Archiving log file: {0}", file);
                    logsToArchive.put(getArchiveNameForLog(file), file);
                }
            }
            
            // Archive
            for(Map.Entry<String, Collection<File>> entry : logsToArchive.asMap().entrySet()) {
                File archiveFile = new File(archiveDirectory, entry.getKey() + ".zip");
                File tempArchiveFile = new File(archiveFile.getAbsolutePath() + ".tmp");
                // Indexed by file name so that existing zip entries with the same name can be
                // skipped. Names within one directory are unique, so toMap meets no duplicate
                // keys.
                Map<String, File> logFiles = entry.getValue().stream().map(file -> new AbstractMap.SimpleImmutableEntry<>(file.getName(), file)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                // Written to a ".tmp" sibling, so the existing archive stays untouched until the
                // move below.
                try(ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempArchiveFile)))) {
                    if(archiveFile.exists()) {
                        try(ZipFile zipIn = new ZipFile(archiveFile)) {
                            for(ZipEntry zipEntry : Collections.list(zipIn.entries())) {
                                // Skip if we are replacing an entry
                                if(logFiles.containsKey(zipEntry.getName())) {
                                    LoggingProxy.LOGGER.log(Level.INFO, "Duplicate log file found in {0}: {1}", new Object[] {archiveFile.getName(), zipEntry.getName()});
                                    continue;
                                }
                                
                                // Copy
                                zip.putNextEntry(zipEntry);
                                ByteStreams.copy(zipIn.getInputStream(zipEntry), zip);
                                zip.closeEntry();
                            }
                        }
                    }
                    
                    for(File file : entry.getValue()) {
                        // Added after the copied entries. A name that was already in the archive
                        // now holds only the newer file.
                        ZipUtil.addToZip(zip, file, null, null, true);
                    }
                } 
                catch (FileNotFoundException exception) {
                    // A failure aborts the rest of this cycle. The source logs are not deleted,
                    // because deletion only happens after a successful move.
                    throw new RuntimeException("Failed to open up zip archive", exception);
                } 
                catch (IOException exception) {
                    throw new RuntimeException("Failed to add log to zip archive", exception);
                }
                
                try {
                    // Replaces the existing archive in one step, so it stays whole if the move fails.
                    Files.move(tempArchiveFile.toPath(), archiveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException exception) {
                    throw new RuntimeException("Failed to move zip archive into place", exception);
                }
                // The source logs are deleted only once the archive is in place.
                for(File file : entry.getValue()) {
                    file.delete();
                }
            }
        }
        
        private boolean isLogFileOld(File file) {
            // A file is old when it was last modified before now minus the expiry. With a 30-day
            // expiry, a file last written 31 days ago qualifies, while the file being written
            // today does not.
            return Date.from(ZonedDateTime.now().minus(_logExpiryTime).toInstant()).after(new Date(file.lastModified()));
        }
        
        private String getArchiveNameForLog(File logFile) {
            return ARCHIVE_FILE_FORMAT.format(logFile.lastModified());
        }
        
        public void setLogDirectory(File logDirectory) {
            this._logDirectory = logDirectory;
        }
        
        public void setLogExpiryTime(Duration logExpiryTime) {
            this._logExpiryTime = logExpiryTime;
        }
    }
}
