/*
 * Buffers written bytes until a newline, flush or close, then logs the buffered line at the fixed
 * level, decoded as UTF-8 with a trailing carriage return removed.
 */
package cattura.oauth.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream that writes each line it is given to a logger
 */
public class LogOutputStream extends OutputStream
{
	private final Logger _logger;
	private final Level _level;
	private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

	public LogOutputStream(Logger logger, Level level)
	{
		_logger = logger;
		_level = level;
	}

	@Override
	public synchronized void write(int b)
	{
		// The newline itself is never buffered, so CRLF input leaves only the \r, which flush
		// strips.
		if (b == '\n')
			flush();
		else
			_line.write(b);
	}

	@Override
	public synchronized void flush()
	{
		// An empty buffer, as between two newlines, logs nothing; decoding the whole line rebuilds
		// characters split across write calls.
		if (_line.size() > 0)
			_logger.log(_level, new String(_line.toByteArray(), StandardCharsets.UTF_8).replaceAll("\r$", ""));
		_line.reset();
	}

	@Override
	public void close()
	{
		flush();
	}
}
