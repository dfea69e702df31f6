package cattura.utils.media.xuggler.helpers;

import cattura.utils.data_structures.Reference;
import cattura.utils.interfaces.IClearClosable;
import cattura.utils.media.xuggler.utilities.ResamplerUtils;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This interface is used to resample video pictures when they need to be changed.
 *
 */
public interface Resampler extends IClearClosable
{
	/**
	 * A default <code>Resampler</code> which does nothing. It can be used to avoid npes, but the proper way is to have a
	 * check in any method that will call this.
	 */
	public Resampler option = new Resampler()
	{
		// This listing belongs to the shared static no-op. Listeners added through it accumulate
		// across every user of option and are never notified, because resample below never calls
		// them.
		private Listener.Listing _listener = new Listener.Listing();

		@Override
		public final boolean resample(IVideoPicture $sourcePicture, IVideoPicture $targetPicture)
		{
			// Nothing is written to the target; false tells callers that no resampling happened.
			return false;
		}

		@Override
		public final void updateOutput(IVideoPicture $picture)
		{
		}

		@Override
		public final void updateOutput(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelType)
		{
		}

		public final void close()
		{
		}

		public final void delete()
		{
		}

		public final void clear()
		{
		}

		@Override
		public final int getInputWidth()
		{
			// A width or height of -1 and a null pixel type mark that this no-op has no real
			// dimensions.
			return -1;
		}

		@Override
		public final int getInputHeight()
		{
			return -1;
		}

		@Override
		public final IPixelFormat.Type getInputPixelType()
		{
			return null;
		}

		@Override
		public final int getOutputWidth()
		{
			return -1;
		}

		@Override
		public final int getOutputHeight()
		{
			return -1;
		}

		@Override
		public final IPixelFormat.Type getOutputPixelType()
		{
			return null;
		}

		@Override
		public final List<Listener> getListeners()
		{
			// The live list is returned, so changes made through it affect the listing directly.
			return _listener.getListeners();
		}

		@Override
		public final boolean addListener(Listener $listener)
		{
			return _listener.setListener($listener);
		}
	};

	/**
	 * Method resamples the <code>IVideoPicture</code> as necessary, placing the resulting <code>IVideoPicture</code>
	 * into <code>$targetPicture</code>. This may be a no-op if resamping is unnecessary.
	 *
	 * @param $sourcePicture the <code>IVideoPicture</code> to resample.
	 * @param $targetPicture the resulting <code>IVideoPicture</code> after the resampling operation completes.
	 *
	 * @return <code>true</code>, if the resample operation was necessary and was successful, <code>false</code>,
	 *                            otherwise.
	 */
	public boolean resample(IVideoPicture $sourcePicture, IVideoPicture $targetPicture);

	/**
	 * Method notifies this <code>Resampler</code> that it will need to output a different <code>IVideoPicture</code>
	 * than the one set at this resampler's creation.
	 *
	 * @param $picture the <code>IVideoPicture</code> used for output.
	 */
	public void updateOutput(IVideoPicture $picture);

	/**
	 * Method notifies this <code>Resampler</code> that it will need to output a different <code>IVideoPicture</code>
	 * than the one set at this resampler's creation.
	 *
	 * @param $outputWidth  the width of the output <code>IVideoPicture</code>.
	 * @param $outputHeight the height of the output <code>IVideoPicture</code>.
	 * @param $outputPixelType
	 *                      the pixel type of the output <code>IVideoPicture</code>.
	 */
	public void updateOutput(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelType);

	/**
	 * Method returns the input width used by this <code>Resampler</code>.
	 *
	 * @return an <code>int</code> that is the input width.
	 */
	public int getInputWidth();

	/**
	 * Method returns the input height used by this <code>Resampler</code>.
	 *
	 * @return an <code>int</code> that is the input height.
	 */
	public int getInputHeight();

	/**
	 * Method returns the input pixel type used by this <code>Resampler</code>.
	 *
	 * @return the <code>IPixelFormat.Type</code> that is the pixel type.
	 */
	public IPixelFormat.Type getInputPixelType();

	/**
	 * Method returns the output width used by this <code>Resampler</code>.
	 *
	 * @return an <code>int</code> that is the output width.
	 */
	public int getOutputWidth();

	/**
	 * Method returns the output height used by this <code>Resampler</code>.
	 *
	 * @return an <code>int</code> that is the output height.
	 */
	public int getOutputHeight();

	/**
	 * Method returns the output pixel type used by this <code>Resampler</code>.
	 *
	 * @return the <code>IPixelFormat.Type</code> that is the pixel type.
	 */
	public IPixelFormat.Type getOutputPixelType();

	/**
	 * This method returns all the listeners that are attached to this <code>Resampler</code>.
	 *
	 * @return a <code>List&lt;Listener&gt;</code> that contains all the listeners attaced to this
	 * <code>Resampler</code>.
	 */
	public List<Listener> getListeners();

	/**
	 * This method attaches the given listener to this <code>Resampler</code>. The listener will be notified via each of
	 * the methods in the <code>Listener</code> interface every time the resample operation starts and ends.
	 *
	 * @param $listener the <code>Listener</code> to attach to this <code>Resampler</code>.
	 *
	 * @return <code>true</code>, if the listener was attached, <code>false</code>, otherwise.
	 */
	public boolean addListener(Listener $listener);

	/**
	 * Interface that is used by the <code>Resampler</code>.
	 *
	 */
	public interface Listener
	{
		/*
		 * This is functor for if you want to override the listener and NOT do anything...
		 */
		Listener option = new Listener()
		{
			@Override
			public final void onResampleAttempt(boolean $willResample)
			{
			}

			@Override
			public final void onResampleComplete(boolean $wasSuccessful, IVideoPicture $resampledPicture)
			{
			}
		};

		/**
		 * This method is invoked when the <code>Resampler</code> is about to resample the picture.
		 *
		 * @param $willResample <code>true</code>, to indicate the resampler is going to resample the picture, <code>false</code>,
		 *                      otherwise.
		 */
		public void onResampleAttempt(boolean $willResample);

		/**
		 * This method is invoked when the <code>Resampler</code> has finished resampling the picture.
		 *
		 * @param $wasSuccessful    <code>true</code>, to indicate the resampler was successful, <code>false</code>, otherwise.
		 * @param $resampledPicture the resampled picture instance.
		 */
		public void onResampleComplete(boolean $wasSuccessful, IVideoPicture $resampledPicture);

		/**
		 * A <code>Listener</code> to contain lists of listeners for this interface.
		 *
		 */
		static final class Listing implements Listener
		{
			private final List<Listener> _listeners;

			public Listing()
			{
				_listeners = new ArrayList<Listener>();
			}

			@Override
			public void onResampleAttempt(boolean $willResample)
			{
				// Listeners are notified in the order they were added. ArrayList iterators are
				// fail-fast, so adding a listener from inside a callback throws
				// ConcurrentModificationException.
				for (Iterator<Listener> itr = _listeners.iterator(); itr.hasNext(); )
				{
					itr.next().onResampleAttempt($willResample);
				}
			}

			@Override
			public void onResampleComplete(boolean $wasSuccessful, IVideoPicture $resampledPicture)
			{
				for (Iterator<Listener> itr = _listeners.iterator(); itr.hasNext(); )
				{
					itr.next().onResampleComplete($wasSuccessful, $resampledPicture);
				}
			}

			public List<Listener> getListeners()
			{
				return _listeners;
			}

			public boolean setListener(Listener $listener)
			{
				// There is no null or duplicate check. A listener added twice is notified twice,
				// and a null entry throws NullPointerException when notifications are sent.
				return _listeners.add($listener);
			}
		}
	}

	interface Function
	{
		interface Resample
		{
			/**
			 * A shared no-op that never touches either picture; SingleUse.getOption returns it.
			 */
			public Resample option = new Function.Resample()
			{
				@Override
				public final boolean resample(IVideoPicture $sourcePicture, IVideoPicture $targetPicture)
				{
					return false;
				}
			};

			public boolean resample(IVideoPicture $sourcePicture, IVideoPicture $targetPicture);
		}
	}

	static final class Listing
	{

	}

	/**
	 * Class is used to resample video pictures when they need to be changed.
	 *
	 */
	public static final class SingleUse extends Reference.Delegate.Default<Function.Resample> implements Resampler
	{
		/**
		 * This object owns the native resampler: updateOutput replaces it and clear deletes it.
		 */
		private IVideoResampler _resampler;
		private Listener.Listing _listener;

		public SingleUse(IVideoPicture $outPictureTemplate)
		{
			this($outPictureTemplate.getWidth(), $outPictureTemplate.getHeight(), $outPictureTemplate.getPixelType());
		}

		public SingleUse(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelFormat)
		{
			_listener = new Listener.Listing();
			updateOutput($outputWidth, $outputHeight, $outputPixelFormat);
			update(_defaultResampler);
		}

		@Override
		public final boolean resample(final IVideoPicture $sourcePicture, IVideoPicture $targetPicture)
		{
			// Delegates to whatever Function.Resample the reference currently holds. The result
			// and any listener calls depend on that delegate.
			return get().resample($sourcePicture, $targetPicture);
		}

		@Override
		public final void updateOutput(IVideoPicture $picture)
		{
			// Only the width, height and pixel type are taken from the picture; the picture itself
			// is not kept.
			updateOutput($picture.getWidth(), $picture.getHeight(), $picture.getPixelType());
		}

		@Override
		public final void updateOutput(int $outputWidth, int $outputHeight, IPixelFormat.Type $outputPixelType)
		{
			// The input side is read from the current native resampler before it is deleted. The
			// replacement keeps the same input width, height and format, and only the output side
			// changes. Reading these after the delete would touch a freed object. Before the first
			// resampler exists, the input is taken to be the output until a source says otherwise.
			int inputWidth = _resampler == null ? $outputWidth : _resampler.getInputWidth();
			int inputHeight = _resampler == null ? $outputHeight : _resampler.getInputHeight();
			IPixelFormat.Type inputPixelFormatType = _resampler == null ? $outputPixelType : _resampler.getInputPixelFormat();

			if (_resampler != null)
				_resampler.delete();
			// IVideoResampler.make takes the output width, height and format first and the input
			// ones last.
			_resampler = IVideoResampler.make($outputWidth, $outputHeight, $outputPixelType, inputWidth, inputHeight, inputPixelFormatType);
		}

		@Override
		public final void close()
		{
			// Close only calls the superclass clear and leaves the native resampler alive; clear()
			// below also deletes it.
			super.clear();
		}

		@Override
		public final void clear()
		{
			// Closing comes first, then the native resampler is deleted; nothing in this class
			// recreates it afterwards.
			close();
			_resampler.delete();
		}

		@Override
		public Function.Resample getOption()
		{
			// This no-op always returns false and notifies no listeners.
			return Function.Resample.option;
		}

		/**
		 * These getters read the native resampler, so they reflect the most recent updateOutput
		 * call.
		 */
		@Override
		public final int getInputWidth()
		{
			return _resampler.getInputWidth();
		}

		@Override
		public final int getInputHeight()
		{
			return _resampler.getInputHeight();
		}

		@Override
		public final IPixelFormat.Type getInputPixelType()
		{
			return _resampler.getInputPixelFormat();
		}

		@Override
		public final int getOutputWidth()
		{
			return _resampler.getOutputWidth();
		}

		@Override
		public final int getOutputHeight()
		{
			return _resampler.getOutputHeight();
		}

		@Override
		public final IPixelFormat.Type getOutputPixelType()
		{
			return _resampler.getOutputPixelFormat();
		}

		@Override
		public final List<Listener> getListeners()
		{
			return _listener.getListeners();
		}

		@Override
		public final boolean addListener(Listener $listener)
		{
			return _listener.setListener($listener);
		}

		private final Function.Resample _defaultResampler = new Function.Resample()
		{
			@Override
			public final boolean resample(final IVideoPicture $sourcePicture, IVideoPicture $targetPicture)
			{
				// The native resampler follows the source's size and format. The check must pass.
				// Otherwise listeners receive only onResampleAttempt(false) and never
				// onResampleComplete.
				if ($sourcePicture != null && _resampler != null && !ResamplerUtils.isSameAsInput($sourcePicture, _resampler))
				{
					IVideoResampler previous = _resampler;
					_resampler = IVideoResampler.make(getOutputWidth(), getOutputHeight(), getOutputPixelType(),
						$sourcePicture.getWidth(), $sourcePicture.getHeight(), $sourcePicture.getPixelType());
					previous.delete();
				}
				if (_resampler != null && ResamplerUtils.canAndNeedsToResample($sourcePicture, _resampler))
				{
					_listener.onResampleAttempt(true);

					// Xuggler's resample takes the output picture first, so $targetPicture is
					// written and $sourcePicture is read. A negative result is reported to
					// listeners as a failed completion.
					if (_resampler.resample($targetPicture, $sourcePicture) < 0)
					{
						_listener.onResampleComplete(false, $targetPicture);

						return false;
					}
					else if (false == ResamplerUtils.isSameAsOutput($targetPicture, _resampler))
					{
						_listener.onResampleComplete(false, $targetPicture);

						return false;
					}

					// On this path every onResampleAttempt(true) is followed by exactly one
					// onResampleComplete, carrying the target picture in all three outcomes.
					_listener.onResampleComplete(true, $targetPicture);

					return true;
				}

				_listener.onResampleAttempt(false);

				return false;
			}
		};
	}
}
