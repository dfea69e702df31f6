/*
 * Static factory helpers for Xuggler: converting audio samples to a javax.sound AudioFormat,
 * resolving container formats, opening containers, and building writers and codecs. The nested
 * Decoder class attaches channel, sample-rate or video-size metadata to new containers, finds the
 * first stream coder of a codec type, and configures and opens stream coders. The nested Writer
 * class builds and opens IMediaWriter instances and guesses encoding codecs from names or paths.
 * Most lookups report failure as an empty Optional or an index of -1 rather than throwing.
 * MediaListener supplies a shared no-op IMediaListener and an Adapter class to subclass.
 */
package cattura.utils.media.xuggler.utilities;

import cattura.utils.media.xuggler.properties.XugglerConfiguration;
import cattura.utils.media.xuggler.vos.StreamCoderConfig;
import cattura.utils.validators.NumericalValidator;
import cattura.utils.validators.Validate;

import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IFlushEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IReadPacketEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public final class XugglerFactory 
{
	public static final String NAME;
	public static final Logger LOGGER;
	static
	{
		NAME = XugglerFactory.class.getName();
		LOGGER = Logger.getLogger(NAME);
	}
	  
	private XugglerFactory(){}
	
	//Defaults to big-endian
	public static AudioFormat toAudioFormat(IAudioSamples content)
	{
		return toAudioFormat(content, true);
	}
	
	/**
	 * Samples are treated as signed unless the format is FMT_U8 or FMT_U8P, so any other format,
	 * including unlisted ones, yields signed=true.
	 */
	public static AudioFormat toAudioFormat(IAudioSamples content, boolean isBigEndian)
	{
		boolean signed = true;
		switch(content.getFormat())
		{
			case FMT_U8: signed=false; break;
			case FMT_U8P: signed=false; break;
		}
		// The bit depth comes back as a long and is narrowed to int for the AudioFormat
		// constructor.
		return new AudioFormat(content.getSampleRate(), (int)content.getSampleBitDepth(), content.getChannels(), signed, isBigEndian);
	}
	
	public static Optional<IContainerFormat> guessContainerInputFormat(String inputContainerFormat)
	{
		IContainerFormat format = IContainerFormat.make();
		// A negative return from setInputFormat means the name was not recognised, so the format
		// object is dropped and the caller gets empty.
		if(format.setInputFormat(inputContainerFormat) < 0)
		{
			LOGGER.log(Level.WARNING, "The IContainerFormat could not open the input format {0}.", inputContainerFormat);
			return Optional.empty();
		}
		else
		{
			return Optional.ofNullable(format);
		}
	}
	
	/**
	 * A null short name returns empty at once. The uri and mime type are passed straight to
	 * setOutputFormat alongside it, and a negative result also gives empty.
	 */
	public static Optional<IContainerFormat> guessContainerOutputFormat(String ffmpegShortName, String uri, String mimeType)
	{
		if(ffmpegShortName == null) return Optional.empty();
		IContainerFormat format = IContainerFormat.make();
		int retval = format.setOutputFormat(ffmpegShortName, uri, mimeType);
		if(retval < 0)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.ofNullable(format);
		}
	}
	
	/**
	 * Returns false on any negative result from IContainer.open, after logging the error text when
	 * IError.make can describe the code.
	 */
	public static boolean openContainer(String url, IContainer container, IContainer.Type containerType, IContainerFormat containerFormat)
	{
		int retval = container.open(url, containerType, containerFormat);
		if(retval<0)
		{
			IError error = IError.make(retval);
			LOGGER.warning("Couldn't open device with url "+url+(error==null?"":(" because "+error.getDescription()))+".");
			return false;
		}
		return true;
	}
	
	//Things relating to the Decoder of the API
	public final static class Decoder 
	{
		private Decoder(){}
		
		
/**
 * The container only gets metadata here; it is not opened, so the caller must still open it, for
 * example through openContainer.
 */
public static IContainer makeContainer(int numbChannels, int audioSampleRate)
{
	IContainer container = IContainer.make();
	container.setMetaData(makeContainerMetadata(numbChannels, audioSampleRate));
	return container;
}

/**
 * A value of -1 means leave the key out. Any other value, including 0 or other negatives, is
 * passed through NumericalValidator.returnWithinRange with the XugglerConfiguration bounds before
 * being stored as a string.
 */
public static IMetaData makeContainerMetadata(int numbChannels, int audioSampleRate)
{

	IMetaData params = IMetaData.make();
	if(numbChannels != -1)
	{
		params.setValue("channels", "" + NumericalValidator.returnWithinRange(numbChannels, XugglerConfiguration.MINIMUM_NUMBER_OF_CHANNELS, XugglerConfiguration.MAXIMUM_NUMBER_OF_CHANNELS));
	}
	if(audioSampleRate != -1)
	{
		params.setValue("sample_rate", "" + NumericalValidator.returnWithinRange(audioSampleRate, XugglerConfiguration.MINIMUM_AUDIO_SAMPLE_RATE, XugglerConfiguration.MAXIMUM_AUDIO_SAMPLE_RATE));
	}
	return params;
}

public static IContainer makeContainer(int width, int height, IPixelFormat.Type pixelFormatType)
{
	IContainer container = IContainer.make();
	container.setMetaData(makeContainerMetadata(width, height, pixelFormatType));
	return container;
}

/**
 * Keys are set only for values other than -1, and only for a non-null pixel format. The format is
 * stored as its enum name in lower case using Locale.ROOT, so YUV420P becomes "yuv420p".
 */
public static IMetaData makeContainerMetadata(int width, int height, IPixelFormat.Type pixelFormatType)
{
	IMetaData params = IMetaData.make();
	if(width != -1)
	{
		params.setValue("video_width", "" + NumericalValidator.returnWithinRange(width, XugglerConfiguration.MINIMUM_WIDTH, XugglerConfiguration.MAXIMUM_WIDTH));
	}
	if(height != -1)
	{
		// Unlike width, height is bounded by the literals 320 and 15360 rather than by
		// XugglerConfiguration constants.
		params.setValue("video_height", "" + NumericalValidator.returnWithinRange(height, 320, 15360));
	}
	if(pixelFormatType != null)
	{
		params.setValue("pixel_format", pixelFormatType.name().toLowerCase(Locale.ROOT));
	}
	return params;
}

/**
 * Returns -1 when no stream of the requested type exists, or when the type or container is null.
 */
public static int returnFirstIndexOfStreamCoderOfType(ICodec.Type codecType, IContainer container)
{
	Optional<StreamCoderConfig.StreamCoder> streamCoderVO = returnFirstStreamCoderVOOfType(codecType, container);
	return streamCoderVO.isPresent() ? streamCoderVO.get().getStreamIndex() : -1; 
}

public static Optional<IStreamCoder> returnFirstStreamCoderOfType(ICodec.Type codecType, IContainer container)
{
	Optional<StreamCoderConfig.StreamCoder> streamCoderVO = returnFirstStreamCoderVOOfType(codecType, container);
	return Optional.ofNullable(streamCoderVO.isPresent() ? streamCoderVO.get().getStreamCoder() : null); 
}

/**
 * Streams are scanned in index order. Null streams and streams without a coder are skipped, so the
 * result is the lowest index whose coder has the requested codec type.
 */
public static Optional<StreamCoderConfig.StreamCoder> returnFirstStreamCoderVOOfType(ICodec.Type codecType, IContainer container)
{
	if(codecType == null || container == null) return Optional.empty();
	
	int numberOfStreams = container.getNumStreams();
	
	// A container that reports zero or a negative number of streams gives empty without any
	// lookups.
	if(numberOfStreams <= 0) return Optional.empty();
 
	for(int i=0; i<numberOfStreams; i++)
	{
		//Find the first stream whose coder has the requested type
		IStream stream = container.getStream(i);
		if(stream != null)
		{
			IStreamCoder streamCoder = stream.getStreamCoder();
			if(streamCoder != null && streamCoder.getCodecType() == codecType)
			{
				// The stream index is kept together with the coder so that callers such as
				// returnFirstIndexOfStreamCoderOfType can recover it.
				return Optional.ofNullable(new StreamCoderConfig.StreamCoder(i, streamCoder));
			}
		}
	}
	return Optional.empty();
}

public static int returnIndexOfCodecID(IMediaWriter mediaWriter, ICodec.ID codecID)
{
	return Validate.isValid(mediaWriter, codecID) ? returnIndexOfCodecID(mediaWriter.getContainer(), codecID) : -1;
}

/**
 * The result is the codec's position in the container format's list of supported output codecs. It
 * is -1 when the codec is absent, when either argument is invalid, or when the container has no
 * format.
 */
public static int returnIndexOfCodecID(IContainer container, ICodec.ID codecID)
{
	if(Validate.isValid(container, codecID) == false) return -1;
	
	IContainerFormat format = container.getContainerFormat();
	if(format == null) return -1;
	
	return format.getOutputCodecsSupported().indexOf(codecID);
}

/**
 * Either side of the returned config is null when the container has no stream coder of that type.
 */
public static StreamCoderConfig returnStreamCoderConfigurationVO(IContainer container)
{
	Optional<StreamCoderConfig.StreamCoder> audioStreamCoder = returnFirstStreamCoderVOOfType(ICodec.Type.CODEC_TYPE_AUDIO, container);
	Optional<StreamCoderConfig.StreamCoder> videoStreamCoder = returnFirstStreamCoderVOOfType(ICodec.Type.CODEC_TYPE_VIDEO, container);
	
	return new StreamCoderConfig(container, audioStreamCoder.isPresent() ? audioStreamCoder.get() : null, videoStreamCoder.isPresent() ? videoStreamCoder.get() : null);
}

/**
 * Audio variant: a null coder or a channel count of zero or less gives empty without touching the
 * coder.
 */
public static Optional<IStreamCoder> returnConfiguredAndOpenedStreamCoder(IStreamCoder streamCoder, int numberOfChannels) 
{
    if(streamCoder == null || numberOfChannels <= 0)
    {
    	return Optional.empty();
    }
    // Global quality and the channel count are applied before open(), because the coder is opened
    // with whatever settings it has at that moment.
    streamCoder.setGlobalQuality(0);
    streamCoder.setChannels(numberOfChannels);
 
    // A negative open() result is reported as empty, and the coder is left as it is.
    if(streamCoder.open() < 0)
    {
    	return Optional.empty();
    }
    return Optional.ofNullable(streamCoder);
}

/**
 * Video variant: a width or height of zero or less gives empty. The size must be set before
 * open(), as in the audio variant.
 */
public static Optional<IStreamCoder> returnConfiguredAndOpenedStreamCoder(IStreamCoder streamCoder, int captureWidth, int captureHeight) 
{
    if(streamCoder == null || captureWidth <= 0 || captureHeight <= 0)
    {
    	return Optional.empty();
    }
    streamCoder.setGlobalQuality(0);
    streamCoder.setWidth(captureWidth);
    streamCoder.setHeight(captureHeight);
 
    if(streamCoder.open() < 0)
    {
    	return Optional.empty();
    }
    return Optional.ofNullable(streamCoder);
}
	}
	
	public static class Writer
	{
		private Writer(){}
		
		/**
		 * Shortcut that makes the writer without forcing interleaving and registers a single
		 * listener.
		 */
		public static Optional<IMediaWriter> makeMediaWriter(String uri, IMediaListener mediaListener)
		{
			return makeMediaWriter(uri, false, mediaListener);
		}
		
		/**
		 * An invalid uri or a null result from ToolFactory gives empty after printing a message.
		 * Otherwise the writer is configured, opened and then given listeners, and the caller
		 * receives it already open.
		 */
		public static Optional<IMediaWriter> makeMediaWriter(String uri, boolean willForceInterleave, IMediaListener...mediaListeners)
		{
			if(Validate.isValid(uri) == false)
			{
				System.out.println("XugglerFactory cannot make MediaWriter because the url for the writer ("+uri+") is invalid.");
				return Optional.empty();
			}
			
			IMediaWriter mediaWriter = ToolFactory.makeWriter(uri);
			if(mediaWriter == null)
			{
				System.out.println("XugglerFactory cannot make MediaWriter because the ToolFactory failed to make it properly.");
				return Optional.empty();
			}
	
			mediaWriter.setForceInterleave(willForceInterleave);
			mediaWriter.open();
			// Validate.filterValid screens the varargs listeners before each one is added.
			for(IMediaListener mediaListener : Validate.filterValid(mediaListeners))
			{
				mediaWriter.addListener(mediaListener);
			}
			return Optional.ofNullable(mediaWriter);
		}
		
		/**
		 * An invalid url or a null codec type gives empty. Otherwise only the url and the type are
		 * used to guess an encoder.
		 */
		public static Optional<ICodec.ID> guessCodecID(String url, ICodec.Type codecType)
		{
			if(Validate.isValid(url) == false || codecType == null) return Optional.empty();
			ICodec codec = ICodec.guessEncodingCodec(null, null, url, null, codecType);
			if(codec == null) return Optional.empty();
			else return Optional.ofNullable(codec.getID());
		}
		
		/**
		 * The codec is looked up by encoder name first. If that fails, it is guessed from the
		 * output path, and that guess always asks for a video codec.
		 */
		public static Optional<ICodec> guessCodec(String codecName, String outputPath)
		{
			if(Validate.isValid(codecName))
			{
				ICodec codec = ICodec.findEncodingCodecByName(codecName);
				if(codec != null) return Optional.ofNullable(codec);
			}
			//Try to guess it with the outputPath
			if(Validate.isValid(outputPath))
			{
				ICodec codec = ICodec.guessEncodingCodec(null, null, outputPath, null, ICodec.Type.CODEC_TYPE_VIDEO);
				if(codec != null) return Optional.ofNullable(codec);
			}
			return Optional.empty();
		}
	}

	
	
	/**
	 * Shared listener helpers: option is an implicitly public static final listener that ignores
	 * every event.
	 */
	public interface MediaListener
	{
		/**
		 * Its handlers are final and empty, so passing it registers a listener that does nothing.
		 */
		IMediaListener 
		option = new IMediaListener()
		{

			@Override
			public final void onVideoPicture(IVideoPictureEvent ivpe) {}

			@Override
			public final void onAudioSamples(IAudioSamplesEvent iase) {}

			@Override
			public final void onOpen(IOpenEvent ioe) {}

			@Override
			public final void onClose(ICloseEvent ice) {}

			@Override
			public final void onAddStream(IAddStreamEvent iase) {}

			@Override
			public final void onOpenCoder(IOpenCoderEvent ioce) {}

			@Override
			public final void onCloseCoder(ICloseCoderEvent icce) {}

			@Override
			public final void onReadPacket(IReadPacketEvent irpe) {}

			@Override
			public final void onWritePacket(IWritePacketEvent iwpe) {}

			@Override
			public final void onWriteHeader(IWriteHeaderEvent iwhe) {}

			@Override
			public final void onWriteTrailer(IWriteTrailerEvent iwte) {}

			@Override
			public final void onFlush(IFlushEvent ife) {}
		};
		
		/**
		 * Adapter is an implicitly public static class whose empty handlers can be overridden one
		 * at a time, so a subclass implements only the events it needs.
		 */
		class Adapter implements IMediaListener
		{
			
			@Override
			public void onVideoPicture(IVideoPictureEvent ivpe) {}

			@Override
			public void onAudioSamples(IAudioSamplesEvent iase) {}

			@Override
			public void onOpen(IOpenEvent ioe) {}

			@Override
			public void onClose(ICloseEvent ice) {}

			@Override
			public void onAddStream(IAddStreamEvent iase) {}

			@Override
			public void onOpenCoder(IOpenCoderEvent ioce) {}

			@Override
			public void onCloseCoder(ICloseCoderEvent icce) {}

			@Override
			public void onReadPacket(IReadPacketEvent irpe) {}

			@Override
			public void onWritePacket(IWritePacketEvent iwpe) {}

			@Override
			public void onWriteHeader(IWriteHeaderEvent iwhe) {}

			@Override
			public void onWriteTrailer(IWriteTrailerEvent iwte) {}

			@Override
			public void onFlush(IFlushEvent ife) {}
		}
	}
}
