/*
 * Stores a transcript as a JSON file asset attached to a media package under a prefix key,
 * "transcription" by default. getTranscriptFile resolves the attached asset's path, and
 * getTranscript reads that file and populates a Transcript from it. saveTranscript overwrites the
 * file, or writes a new one in the package root and attaches it when nothing is attached yet.
 * clearTranscript removes the key from output.json through MediaPackageHelper and deletes the
 * file.
 */
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.data_structures.Either;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Transcript;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;

import java.io.File;
import java.util.Optional;

public class MediaPackageTranscriptHelper {
	private final ConfigSerializer _serializer = new ConfigSerializer.Default();
	
	private final MediaPackage _mediaPackage;
	private final String _prefix;
	
	public MediaPackageTranscriptHelper(MediaPackage mediaPackage) {
		this(mediaPackage, "transcription");
	}
	
	public MediaPackageTranscriptHelper(MediaPackage mediaPackage, String prefix) {
		_mediaPackage = mediaPackage;
		_prefix = prefix;
	}
	
	public Either<Transcript> getTranscript() {
		return Either.fromOptional(getTranscriptFile())
			.flatMap(file -> file.read())
			.map(json -> StringMimeType.ofJSON(json))
			.map(mime -> {
				Transcript transcript = new Transcript();
				transcript.populate(mime);
				return transcript;
			});
	}
	
	/**
	 * An existing file is written with transcript.to(""), while a new file is written through the
	 * serializer in attachNewTranscript.
	 */
	public Either<File> saveTranscript(Transcript transcript) {
		FileWrapper transcriptFile = getTranscriptFile().orElse(null);
		
		if (transcriptFile == null)
			return attachNewTranscript(transcript);
		
		return transcriptFile
			.write(transcript.to("").getContent())
			.map(File.class::cast);
	}
	
	/**
	 * Only the output.json entry and the file are removed; the output stays in the package's
	 * outputs. When the delete fails, the mapping yields null.
	 */
	public Either<File> clearTranscript() {
		return new MediaPackageHelper(_mediaPackage)
			.detachOutput(_prefix)
			.map(output -> (Asset) output.getElement())
			.map(asset -> {
				if (!asset.getFile().delete())
					return null;
				
				return asset.getFile();
			});
	}
	
	/**
	 * Depends on reading and parsing the file, whereas outputExists only checks whether the prefix
	 * key is attached.
	 */
	public boolean transcriptExists() {
		return getTranscript().hasValue();
	}
	
	public boolean outputExists() {
		return _mediaPackage.getOutputs().get(_prefix) != null;
	}
	
	private Optional<FileWrapper> getTranscriptFile() {
		com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output output = _mediaPackage.getOutputs().get(_prefix);
		
		if (output == null)
			return Optional.empty();
		
		// Assumes the output under the prefix holds an Asset; any other element throws
		// ClassCastException.
		Asset asset = (Asset) output.getElement();
		String path = asset.getPath();
		File file = new File(path);
		
		return Optional.of(new FileWrapper(file));
	}
	
	/**
	 * The asset is attached only after the JSON write succeeds, so a failed serialization or write
	 * leaves the package's outputs unchanged.
	 */
	private Either<File> attachNewTranscript(Transcript transcript) {
		FileWrapper jsonFile = new FileWrapper(getDefaultTranscriptFile());
		
		Asset asset = new Asset("application/json", jsonFile, "Transcription");
		
		return Either.fromOptional(_serializer.elementToString(transcript))
			.map(mime -> mime.getContent())
			.flatMap(jsonFile::write)
			.map(file -> {
				_mediaPackage.attach(_prefix, asset);
				return jsonFile;
			});
	}
	
	private File getDefaultTranscriptFile() {
		// The default prefix keeps transcript.json; other prefixes get their own file in the
		// package root.
		String name = "transcription".equals(_prefix) ? "transcript.json" : _prefix + "_transcript.json";
		return new File(_mediaPackage.getRoot().get(), name);
	}
}
