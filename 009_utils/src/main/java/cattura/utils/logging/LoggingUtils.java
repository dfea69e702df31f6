/*
 * Formats java.util.logging records as one line of date, process id, machine name, abbreviated
 * source and thread, logger, level and message, followed by any stack trace. It also finds a
 * logger's effective level. FORMATTER takes the local pid and machine name from OSSystemState and
 * the pid of relayed records from ExternalProcessLogRecord.
 */
package cattura.utils.logging;

import cattura.utils.os.OSSystemState;

import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggingUtils {

    private static final String NEWLINE = System.getProperty("line.separator");
    private static final SimpleDateFormat DATE_LOG_FORMATTER = new SimpleDateFormat("MM/dd/yyyy h:m:s a");

    public static final Formatter FORMATTER = new Formatter() {

        @Override
        public String format(LogRecord record) {
            // A null message is replaced with the text "null" on the record itself before
            // formatting.
            if (record.getMessage() == null) {
                record.setMessage("null");
            }

            String source = LoggingUtils.abbreviate(record.getSourceClassName(), 2);
            if (!Strings.isNullOrEmpty(record.getSourceMethodName())) {
                source += "." + record.getSourceMethodName();
            }

            // Make sure that we use the system timezone
            String date;
            // SimpleDateFormat is not thread-safe and every format call shares this instance, so
            // the time-zone refresh and the formatting both run under its lock.
            synchronized (DATE_LOG_FORMATTER) {
                if (DATE_LOG_FORMATTER.getTimeZone() != TimeZone.getDefault()) {
                    DATE_LOG_FORMATTER.setTimeZone(TimeZone.getDefault());
                }
                date = DATE_LOG_FORMATTER.format(new Date(record.getMillis()));
            }

            // Determine if this is an external process log record
            String pid = record instanceof ExternalProcessLogRecord ? ((ExternalProcessLogRecord) record).getPid() : OSSystemState.getPID();

            StringBuilder out = new StringBuilder()
                // 01/31/2020 5:30:53 PM
                .append(date)
                // 1234
                .append(" ").append(pid)
                // @machine123
                .append("@").append(OSSystemState.getMachineName())
                // [cattura.video@1]
                .append(" [").append(source).append("@").append(record.getThreadID()).append("] ");

            // The logger name is added only when it is set and differs from the source class, so a
            // logger named after its class is not printed twice.
            if (!Strings.isNullOrEmpty(record.getLoggerName())
                && !Objects.equals(record.getLoggerName(), record.getSourceClassName())) {
                out.append(LoggingUtils.abbreviate(record.getLoggerName(), 2))
                    .append(" ");
            }

            // SEVERE: mymessage
            out.append(record.getLevel()).append(": ")
                .append(formatMessage(record)).append(NEWLINE);

            if (record.getThrown() != null) {
                StringWriter stackOut = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(stackOut));
                out.append(stackOut.toString());
            }

            return out.toString();
        }
    };

    /**
     * Walks up the parent chain until it finds a logger with an explicit level. Returns null when
     * given null or when no logger on the way sets a level.
     */
    public static Level getEffectiveLevel(Logger logger) {
        return logger == null ? null : (logger.getLevel() != null ? logger.getLevel() : getEffectiveLevel(logger.getParent()));
    }

    /**
     * Once the name has more parts than minimumParts, shortens every dotted part except the last
     * to its first letter. With 2, "cattura.utils.logging.LoggingUtils" becomes
     * "c.u.l.LoggingUtils", while "a.B" is returned unchanged.
     */
    private static String abbreviate(String name, int minimumParts) {
        if (Strings.isNullOrEmpty(name)) {
            return name;
        }

        String[] parts = name.split("\\.");
        if (parts.length <= minimumParts) {
            return name;
        }

        StringBuilder abbreviated = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1) {
                abbreviated.append(parts[i]);
            } else {
                abbreviated.append(parts[i].charAt(0)).append(".");
            }
        }

        return abbreviated.toString();
    }
}
