/*
 * Static helpers that check whether a video picture matches the input side or the output side of
 * an IVideoResampler, and that pick a resampler for a picture or rebuild resamplers for a new
 * output. A picture matches only when it is complete and
 * MediaDataUtils.VideoPicture.Validate.isEqual accepts its width, height and pixel format against
 * the resampler's values. The input and output checks are combined to decide whether a resampler
 * both accepts a picture and would change it.
 */
package cattura.utils.media.xuggler.utilities;

import cattura.utils.media.xuggler.MediaDataUtils;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

public final class ResamplerUtils
{
	public static final String NAME;
	public static final Logger LOGGER;
	static{
		NAME = ResamplerUtils.class.getSimpleName();
		LOGGER = Logger.getLogger(NAME);
	}
	
	private ResamplerUtils(){}
		
	/**
	 * Null-tolerant form that returns false for a null picture or resampler instead of
	 * dereferencing it.
	 */
	public static boolean isSameAsInputSafe(IVideoPicture picture, IVideoResampler resampler)
	{
		if(picture == null || resampler == null) return false;
		else return isSameAsInput(picture, resampler);
	}
	
	public static boolean isSameAsInput(IVideoPicture picture, IVideoResampler resampler)
	{
		return isSameAsInput(picture, resampler.getInputWidth(), resampler.getInputHeight(), resampler.getInputPixelFormat());
	}
	
	/**
	 * A picture that is not yet complete never matches, whatever its size or format.
	 */
	public static boolean isSameAsInput(IVideoPicture picture, int width, int height, IPixelFormat.Type type)
	{
		return picture.isComplete() && MediaDataUtils.VideoPicture.Validate.isEqual(picture, width, height, type);
	}
	
	public static boolean isSameAsOutputSafe(IVideoPicture picture, IVideoResampler resampler)
	{
		if(picture == null || resampler == null) return false;
		else return isSameAsOutput(picture, resampler);
	}
	
	/**
	 * Unlike the input form, this overload checks for null itself, so a null argument gives false
	 * here.
	 */
	public static boolean isSameAsOutput(IVideoPicture picture, IVideoResampler resampler)
	{
		return picture != null && resampler != null && 
				picture.isComplete() && isSameAsOutput(picture, resampler.getOutputWidth(), resampler.getOutputHeight(), resampler.getOutputPixelFormat());
	}
	
	public static boolean isSameAsOutput(IVideoPicture picture, int width, int height, IPixelFormat.Type type)
	{
		return picture.isComplete() && MediaDataUtils.VideoPicture.Validate.isEqual(picture, width, height, type);
	}
	
	/**
	 * True only when the resampler takes this picture as input and the picture is not already in
	 * the output shape, so resampling would change it. A picture that matches both sides gives
	 * false.
	 */
	public static boolean canAndNeedsToResample(IVideoPicture picture, IVideoResampler resampler)
	{
		return isSameAsInput(picture, resampler) && !isSameAsOutput(picture, resampler);
	}
	
	/**
	 * Returns the first resampler in the collection's iteration order whose input matches. A null
	 * picture is logged and gives an empty result.
	 */
	public static Optional<IVideoResampler> findResamplerWithInputPicture(IVideoPicture input, Collection<IVideoResampler> resamplers)
	{
		if(input == null)
		{
			LOGGER.warning("Cannot find resampler because new picture is null.");
			return Optional.empty();
		}
		for(IVideoResampler resampler : resamplers)
		{
			if(isSameAsInput(input, resampler))
			{
				return Optional.ofNullable(resampler);
			}
		}
		return Optional.empty();
	}
	
	public static List<IVideoResampler> updateResamplersOutputTo(int outputWidth, int outputHeight, IPixelFormat.Type outputPixelType, IVideoResampler...resamplers)
	{
		return updateResamplersOutputTo(outputWidth, outputHeight, outputPixelType, Arrays.asList(resamplers));
	}
	
	/**
	 * Each resampler is deleted and replaced by a new one that keeps its old input width, height
	 * and format but uses the given output. The returned list holds only the replacements, in the
	 * same order, so callers must switch to it and stop using the resamplers they passed in.
	 */
	public static List<IVideoResampler> updateResamplersOutputTo(int outputWidth, int outputHeight, IPixelFormat.Type outputPixelType, List<IVideoResampler> resamplers)
	{
		// Invalid output parameters leave the resamplers alive and return the very same list
		// object that was passed in.
		if(!MediaDataUtils.VideoPicture.Validate.isValid(outputWidth, outputHeight, outputPixelType)) return resamplers;
		
		List<IVideoResampler> outputResamplers = new ArrayList<>();
		for(IVideoResampler resampler : resamplers)
		{
			// The input settings are read before delete(), because the new resampler is built from
			// them.
			int inputWidth = resampler.getInputWidth();
			int inputHeight = resampler.getInputHeight();
			IPixelFormat.Type inputPixelFormatType = resampler.getInputPixelFormat();
			
			resampler.delete();
			
			// IVideoResampler.make takes the output width, height and format first and the input
			// ones last.
			resampler = IVideoResampler.make(outputWidth, outputHeight, outputPixelType, inputWidth, inputHeight, inputPixelFormatType);
			outputResamplers.add(resampler);
		}
		return outputResamplers;
	}
	
}
