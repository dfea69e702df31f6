package cattura.utils.media.xuggler.properties;

import com.xuggle.ferry.JNIMemoryManager;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class controls the global properties of the Xuggler framework. It can, for example, provide controls to the
 * garbage collector so that it is able to automatically free up resources that are no longer in use by code.
 */
public final class XugglerConfiguration
{
	/**
	 * The qualified name of this class.
	 */
	public static final String NAME = XugglerConfiguration.class.getName();

	/**
	 * This instance's logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * The Xuggler time unit.
	 */
	public static final TimeUnit TIME_UNIT = TimeUnit.MICROSECONDS;

	/**
	 * The minimum width of media handled by Xuggler.
	 */
	public static final int MINIMUM_WIDTH = 320;

	/**
	 * The minimum height of media handled by Xuggler.
	 */
	public static final int MINIMUM_HEIGHT = 200;

	/**
	 * The maximum width of media handled by Xuggler.
	 */
	public static final int MAXIMUM_WIDTH = 15360;

	/**
	 * The maximum height of media handled by Xuggler.
	 */
	public static final int MAXIMUM_HEIGHT = 8640;

	/**
	 * The default pixel format used by Xuggler.
	 */
	public static final IPixelFormat.Type DEFAULT_PIXEL_FORMAT = IPixelFormat.Type.YUV420P;

	/**
	 * The default video codec ID.
	 */
	public static final ICodec.ID DEFAULT_VIDEO_CODEC_ID = ICodec.ID.CODEC_ID_H264;

	/**
	 * The default audio codec ID.
	 */
	public static final ICodec.ID DEFAULT_AUDIO_CODEC_ID = ICodec.ID.CODEC_ID_AAC;

	/**
	 * The default audio format.
	 */
	public static final IAudioSamples.Format AUDIO_SAMPLES_FORMAT = IAudioSamples.Format.FMT_NONE;

	/**
	 * The default audio format sample buffer size.
	 */
	public static final int AUDIO_SAMPLES_BUFFER_SIZE = 1024;

	/**
	 * The minimum number of channels.
	 */
	public static final int MINIMUM_NUMBER_OF_CHANNELS = 1;

	/**
	 * The maximum number of channels.
	 */
	public static final int MAXIMUM_NUMBER_OF_CHANNELS = 2;

	/**
	 * The minimum audio sample rate.
	 */
	public static final int MINIMUM_AUDIO_SAMPLE_RATE = 44100;

	/**
	 * The maximum audio sample rate.
	 */
	public static final int MAXIMUM_AUDIO_SAMPLE_RATE = 48000;

	/**
	 * The default video stream id.
	 */
	public static final int DEFAULT_VIDEO_STREAM_ID = 0;

	/**
	 * The default audio stream id.
	 */
	public static final int DEFAULT_AUDIO_STREAM_ID = 1;

	/**
	 * The Xuggler native JNI memory manager instance for all of Xuggler.
	 */
	private static final JNIMemoryManager MANAGER = JNIMemoryManager.getMgr();


	/**
	 * Runs once, when the class is initialised. The int constants above are compile-time constants
	 * inlined by the compiler, so reading them does not run this block. Calling a method, or
	 * reading NAME, TIME_UNIT or another non-constant field, does.
	 */
	static
	{
		//
		// Set Xuggler Memory Model Here
		//

		JNIMemoryManager.setMemoryModel(JNIMemoryManager.MemoryModel.NATIVE_BUFFERS);

		LOGGER.info("Xuggler Version: " + Global.getVersionMajor() + "." + Global.getVersionMinor() + "." + Global.getVersionRevision());

		LOGGER.info("JNI Memory Model: " + JNIMemoryManager.getMemoryModel());

		//
		// Turn On Turbo Charged Mode
		//

		ToolFactory.setTurboCharged(true);

		//
		// Turn On Automatic Garbage Collection
		//

		MANAGER.startCollectionThread();

		// Whether memory debugging is on is decided once, from the logging level at class load.
		// Raising the level later does not turn it on.
		if (LOGGER.isLoggable(Level.FINEST))
		{
			LOGGER.info("Beginning Xuggler JNIMemoryManager Memory Debugging...");

			MANAGER.setMemoryDebugging(true);
		}

		LOGGER.info("Starting collection thread...");
	}


	/*
	 * A utility class.
	 */
	private XugglerConfiguration()
	{
	}

	/**
	 * Schedules a <code>Timer</code> to garbage collect at the given interval in <code>$timeout</code> amount of
	 * milliseconds.
	 *
	 * @param $timeout the initial delay and the interval between collections, in milliseconds.
	 */
	public static void scheduleGC(long $timeout)
	{
		// The timer thread is a daemon, so it never keeps the JVM alive. Every call starts another
		// timer and thread. Timer rejects a zero or negative period, and a negative delay, with
		// IllegalArgumentException.
		new Timer(true).schedule(
				new TimerTask()
				{
					@Override
					public void run()
					{
						getJNIMemoryManager().gc(true);
					}
				},
				$timeout,
				$timeout
		);
	}

	/**
	 * Method attempts to dump the memory log. The memory log is only dumped if the level <code>Level.FINEST</code> is
	 * loggable.
	 *
	 * @return <code>true</code>, if the memory log was dumped, <code>false</code>, otherwise.
	 */
	public static boolean attemptToDumpMemoryLog()
	{
		// The level is checked at call time, separately from whether memory debugging was turned
		// on when the class loaded.
		if (false == LOGGER.isLoggable(Level.FINEST))
		{
			return false;
		}
		
		getJNIMemoryManager().dumpMemoryLog();

		return true;
	}

	/**
	 * Method returns the <code>JNIMemoryManager</code> instance used by Xuggler.
	 *
	 * @return a <code>JNIMemoryManager</code> that is the memory manager instance for Xuggler.
	 */
	public static JNIMemoryManager getJNIMemoryManager()
	{
		return MANAGER;
	}

	/**
	 * Returns the current memory model
	 *
	 * @return the <code>JNIMemoryManager.MemoryModel</code> currently in use.
	 */
	public static JNIMemoryManager.MemoryModel getMemoryModel()
	{
		return JNIMemoryManager.getMemoryModel();
	}
}
