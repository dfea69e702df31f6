/*
 * Holds the string keys used to read and write media-package metadata. The three groups (package
 * contents, speaker details, lecture and capture state) use different casing: content and speaker
 * keys are upper case, and most capture keys are camel case. A key must match its string exactly,
 * so "scheduled" and "SCHEDULED" would be different entries.
 */
package cattura.agents.configuration.model.properties;

/**
 * 
 * Constants used for MediaPackage Metadata
 * 
 *
 */
public final class MediaPackageMetadata  {
	
	/* ==--------------------------------------------------------==
	 * Constants
	 * ==--------------------------------------------------------==
	 */
	public static final String OCR = "OCR";
	public static final String VIDEO_SEGMENTS = "VIDEO_SEGMENTS";
	public static final String THUMBNAIL = "THUMBNAIL";
	
	/* ==--------------------------------------------------------==
	 * Speaker Metadata
	 * ==--------------------------------------------------------==
	 */
	public static final String SPEAKER_ID = "SPEAKER_ID";
	public static final String SPEAKER_NAME = "SPEAKER_NAME";
	public static final String SPEAKER_EMAIL = "SPEAKER_EMAIL";
	public static final String SPEAKER_CREDENTIALS = "SPEAKER_CREDENTIALS";
	public static final String SPEAKER_BIO = "SPEAKER_BIO";
	public static final String SPEAKER_IMAGE = "SPEAKER_IMAGE";
	public static final String SPEAKER_RSS = "SPEAKER_RSS";
	
	/* ==--------------------------------------------------------==
	 * Lecture/Capture Metadata
	 * ==--------------------------------------------------------==
	 */
	public static final String SCHEDULED = "scheduled";
	public static final String SCHEDULED_ID = "scheduledID";
	public static final String SCHEDULED_END = "scheduledEnd"; 
	
	public static final String STOPPED = "stopped";	
	public static final String TAGS	= "tags";	
	public static final String ASSETS = "assets";	
	public static final String TEMPORARY = "temporary";	
	public static final String DO_NOT_PUBLISH = "doNotPublish";
	public static final String MODERATED = "moderated";
	public static final String SOURCES = "sources";
	/**
	 * Upper case, unlike the camel-case capture keys around it, so writers of this entry must use
	 * exactly "ROOT".
	 */
	public static final String ROOT = "ROOT";
	
	public static final String GRAPH_FILE = "GRAPH_FILE";	
	
	/**
	 * Keys for each entry under the SOURCES metadata. The class is an inner, non-static class, but
	 * its members are compile-time constants, so callers read them as
	 * MediaPackageMetadata.Sources.ID with no instance needed.
	 */
	public final class Sources {
		/**
		 * Upper case, unlike the camel-case source keys that follow it.
		 */
		public static final String ID = "ID";	
		public static final String BASE_NAME = "baseName";
		
		public static final String DEVICE_NAME = "deviceName";
		public static final String ENRICHMENT_TYPES = "enrichmentTypes";
		public static final String LABEL = "label";
		public static final String PREFERRED_NAME = "preferredName";
		public static final String SANITIZED_ID = "sanitizedID";
	}
}
