/*
 * Holds the names and prefixes that mark output entries. Several are built from others at compile
 * time, so MAIN_OUTPUT_PREFIX is "primary:" and TRANSCRIPTION_ORIGINAL_PREFIX is
 * "original-transcription". The private constructor stops instances from being made.
 */
package cattura.agents.configuration.model.properties;

public final class OutputIdentifiers {
	
	public static final String MAIN_OUTPUT = "primary";
	public static final String MAIN_OUTPUT_PREFIX = MAIN_OUTPUT + ":";
	
	public static final String SOURCE_COPY_PREFIX = "source:";
	
	public static final String SPEAKER = "speaker";
	public static final String SPEAKER_PREFIX = SPEAKER + ":";
	
	public static final String INTERNAL = "internal";
	
	public static final String MEDIA_PACKAGE = "mediapackage";
	public static final String MEDIA_PACKAGE_SOURCES = "mediapackage:sources";
	
	public static final String TAGS = "tags";
	
	public static final String SEGMENTS_PREFIX = "segments@";
	public static final String OCR_PREFIX = "ocr@";
	
	public static final String TRANSCRIPTION_PREFIX = "transcription";
	public static final String TRANSCRIPTION_ORIGINAL_PREFIX = "original-" + TRANSCRIPTION_PREFIX;
	
	/**
	 * A check with startsWith on TRANSCRIPTION_PREFIX does not match this value, because it begins
	 * with "machine-".
	 */
	public static final String MACHINE_TRANSCRIPTION_PREFIX = "machine-transcription";
	public static final String MACHINE_TRANSCRIPTION_ORIGINAL_PREFIX = "original-" + MACHINE_TRANSCRIPTION_PREFIX;
	
	private OutputIdentifiers() { }
}
