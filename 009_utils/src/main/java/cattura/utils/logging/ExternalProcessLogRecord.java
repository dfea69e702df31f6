/*
 * A log record that also carries the id of the process it came from. LoggingUtils.FORMATTER prints
 * that id in place of the local one.
 */
package cattura.utils.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ExternalProcessLogRecord extends LogRecord {

    private final String _pid;

    public ExternalProcessLogRecord(String pid, Level level, String string) {
        super(level, string);
        _pid = pid;
    }

    /**
     * Copies the other record's level, message, logger, time, parameters, bundle, sequence number,
     * thread and thrown value onto the new record. Source class and method are copied only when
     * present.
     */
    public ExternalProcessLogRecord(String pid, LogRecord record) {
        this(pid, record.getLevel(), record.getMessage());
        setLoggerName(record.getLoggerName());
        setMillis(record.getMillis());
        setParameters(record.getParameters());
        setResourceBundle(record.getResourceBundle());
        setResourceBundleName(record.getResourceBundleName());
        setSequenceNumber(record.getSequenceNumber());
        if (record.getSourceClassName() != null) {
            setSourceClassName(record.getSourceClassName());
        }
        if (record.getSourceMethodName() != null) {
            setSourceMethodName(record.getSourceMethodName());
        }
        setThreadID(record.getThreadID());
        setThrown(record.getThrown());
    }

    public String getPid() {
        return _pid;
    }
}
