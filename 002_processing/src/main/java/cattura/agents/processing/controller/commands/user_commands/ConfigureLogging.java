/*
 * PureMVC command that configures the root java.util.logging logger from a notification body that
 * may be a Map, a bare level String or an OptionSet. From the body it takes a level, an optional
 * log directory and an optional format. The level is applied to the root logger, and each handler
 * already on it is opened to all levels, with console handlers switched to JSON output when the
 * format is json. When a directory is given, a rotating file handler is added to the root logger
 * as well.
 */
package cattura.agents.processing.controller.commands.user_commands;

import cattura.utils.logging.LoggingUtils;
import cattura.utils.os.OSSystemState;

import com.obmevan.cattura_agent_commons.vos.JSONLogSerializer;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import joptsimple.OptionSet;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class ConfigureLogging extends SimpleCommand {

    public static final String NAME = ConfigureLogging.class.getName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Timestamp pattern for log file names; h together with a gives a 12-hour clock with an AM/PM
     * marker.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("y-M-d_h-m-s-a");

    private static final class LogFormats {
        public static final String JSON = "json";
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void execute(final INotification notification) {
        final Logger logger = Logger.getLogger("");
        // Starts from the root logger's current level, so a body that carries no level keeps it.
        String levelString = logger.getLevel().getName();
        String logDirPath = null;

        String logFormat = "default";

        if (notification.getBody() instanceof Map) {
            final Map<String, Object> options = (Map) notification.getBody();
            // A missing level key falls back to the current level, and any value is turned into a
            // string with toString.
            levelString = MoreObjects.firstNonNull(options.get("level"), levelString).toString();
            if (options.containsKey("logdir")) {
                logDirPath = options.get("logdir").toString();
            }
            if (options.containsKey("logformat")) {
                logFormat = options.get("logformat").toString();
            }
        } else if (notification.getBody() instanceof String) {
            levelString = notification.getBody().toString();
        } else if (notification.getBody() instanceof OptionSet) {
            final OptionSet options = (OptionSet) notification.getBody();
            levelString = options.valueOf("loglevel").toString();
            if (options.has("logdir")) {
                logDirPath = options.valueOf("logdir").toString();
            }
            if (options.has("logformat")) {
                logFormat = options.valueOf("logformat").toString();
            }
        }

        if (levelString != null) {
            // Level.parse accepts standard names such as INFO or an integer string; an unknown
            // name throws IllegalArgumentException, which this method does not catch.
            final Level level = Level.parse(levelString.toUpperCase());
            logger.setLevel(level);
            LOGGER.log(level, "Log level set to {0}", level);
            final Handler[] handlers = logger.getHandlers();
            for (final Handler handler: handlers) {
                if (handler instanceof ConsoleHandler && LogFormats.JSON.equalsIgnoreCase(logFormat)
                        ) {
                    handler.setFormatter(new JSONLogFormatter());
                }
                // Handlers let every record through, so the logger level alone decides what is
                // emitted.
                handler.setLevel(Level.ALL);
            }

        }


        if (logDirPath != null) {
            // Any failure creating the directory or the FileHandler is only logged as a warning,
            // and the existing handlers stay as they were.
            try {
                final File logdir = new File(logDirPath);
                if (!logdir.exists()) {
                    logdir.mkdirs();
                }
                // Rotating log files of up to 1000000 bytes each, 300 files, appending
                final FileHandler fileHandler = new FileHandler(logDirPath + File.separator + DATE_FORMAT.format(new Date()) + "." + OSSystemState.getPID() + ".log", 1000000, 300, true);
                fileHandler.setFormatter(LoggingUtils.FORMATTER);
                logger.addHandler(fileHandler);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot create logs in directory: {0}", logDirPath);
            }
        }
    }

    /**
     * Writes each record as one JSON line by passing it to JSONLogSerializer and appending a
     * newline.
     */
    private static class JSONLogFormatter extends Formatter {

        private final JSONLogSerializer _serializer;

        public JSONLogFormatter() {
            _serializer = new JSONLogSerializer();
        }

        @Override
        public String format(final LogRecord record) {
            return _serializer.serialize(record) + "\n";
        }
    }


}
