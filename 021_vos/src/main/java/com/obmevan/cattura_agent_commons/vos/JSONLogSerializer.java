/*
 * Converts java.util.logging LogRecords to and from JSON text through a JSON.Default instance.
 * serialize copies the record's fields into an ordered map and stringifies it, and deserialize
 * parses such a map back and rebuilds the record field by field. deserialize wraps its result in
 * an Either: a null record for blank or non-object text, or an exception when a field can't be
 * converted.
 */
package com.obmevan.cattura_agent_commons.vos;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Serialize and de-serialize {@link LogRecord}s
 */
public class
JSONLogSerializer {
	
	/**
	 * The JSON serializer
	 */
	private final JSON _json=new JSON.Default();

	/**
	 * Serialize a log record into json
	 * 
	 * @param record The log record to serialize
	 * @return the {@link JSON} string representation
	 */
	@SuppressWarnings("unused")
	public String
	serialize(final LogRecord record) {
		// A linked map keeps insertion order, so the JSON keys come out in the order they are put
		// below.
		final Map<String, Object> structure=Maps.newLinkedHashMap();

		structure.put("level", record.getLevel().getName());
		structure.put("message", record.getMessage());
		structure.put("sourceClassName", record.getSourceClassName());
		structure.put("sourceMethodName", record.getSourceMethodName());
		structure.put("threadID", record.getThreadID());
		structure.put("millis", record.getMillis());
		structure.put("loggerName", record.getLoggerName());
		structure.put("resourceBundleName", record.getResourceBundleName());

		// Parameters are stored as their toString text, so deserialize gets back strings rather
		// than the original objects; a null element stays null in its slot.
		if(record.getParameters()!=null) {
			final List<String> parameters=Lists.newArrayList();

			for(final Object parameter:record.getParameters()) {
				parameters.add(parameter!=null?parameter.toString(): null);
			}

			structure.put("parameters", parameters);
		}

		if(record.getThrown()!=null) {
			structure.put("thrown", ExceptionUtils.convertToMap(record.getThrown()));
		}

		return _json.stringify(structure).getOrRethrow();
	}

	/**
	 * De-serialize a json string representing a log record
	 * 
	 * @param string The json string to de-serialize
	 * @return the de-serialized log record
	 */
	@SuppressWarnings({"boxing", "unchecked", "null"})
	public Either<LogRecord>
	deserialize(String string) {
		string=string.trim();

		if(string.isEmpty()) {
			return Either.make((LogRecord)null);
		}
		// Only text wrapped in braces is parsed; anything else, such as "[1]" or plain text, falls
		// through to the null record at the end.
		if(string.startsWith("{")&&string.endsWith("}")) {
			final Map<String, Object> rawResult=(Map<String, Object>)_json.parse(string, Map.class).or(null);

			if(rawResult==null) {
				return Either.make((LogRecord)null);
			}

			// Level and message are needed to construct the record; without both, the result is a
			// null record.
			if(rawResult.containsKey("level")&&rawResult.containsKey("message")) {
				try {
					// Level.parse accepts a level name such as "INFO" or an integer string; any
					// other value throws IllegalArgumentException, which the catch below returns.
					final Level level=Level.parse((String)rawResult.get("level"));
					final String message=(String)rawResult.get("message");

					final LogRecord record=new LogRecord(level, message);

					if(rawResult.containsKey("sourceClassName")) {
						record.setSourceClassName((String)rawResult.get("sourceClassName"));
					}

					if(rawResult.containsKey("sourceMethodName")) {
						record.setSourceMethodName((String)rawResult.get("sourceMethodName"));
					}

					if(rawResult.containsKey("loggerName")) {
						record.setLoggerName((String)rawResult.get("loggerName"));
					}

					if(rawResult.containsKey("threadID")) {
						// Read as Number so that whichever numeric type the parser produced can be
						// converted.
						record.setThreadID(((Number)rawResult.get("threadID")).intValue());
					}

					if(rawResult.containsKey("millis")) {
						record.setMillis(((Number)rawResult.get("millis")).longValue());
					}

					if(rawResult.containsKey("resourceBundleName")) {
						record.setResourceBundleName((String)rawResult.get("resourceBundleName"));
					}

					if(rawResult.containsKey("parameters")) {
						final List<String> parameters=(List<String>)rawResult.get("parameters");
						record.setParameters(parameters.toArray(new Object[parameters.size()]));
					}

					if(rawResult.containsKey("thrown")) {
						record.setThrown(ExceptionUtils.convertFromMap((Map<String, Object>)rawResult.get("thrown")));
					}

					return Either.make(record);
				}
				catch(final Exception exception) {
					// A wrong field type, such as a number cast to String, arrives here as a
					// ClassCastException returned in the Either rather than thrown.
					return Either.make(exception);
				}
			}

			return Either.make((LogRecord)null);
		}

		return Either.make((LogRecord)null);
	}
}
