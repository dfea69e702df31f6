package cattura.utils.media.xuggler.utilities;

/**
 * Useful Error Codes From FFmpeg
 *
 */
public class ErrorCodes
{
	/**
	 * Bitstream filter not found
	 */
	public static final long AVERROR_BSF_NOT_FOUND = -mktag(0xF8, 'B', 'S', 'F');

	/**
	 * Internal bug, should not have happened
	 */
	public static final long AVERROR_BUG = -mktag('B', 'U', 'G', '!');

	/**
	 * Internal bug, should not have happened
	 */
	public static final long AVERROR_BUG2 = -mktag('B', 'U', 'G', ' ');

	/**
	 * Unknown error occured
	 */
	public static final long AVERROR_UNKNOWN = -mktag('U', 'N', 'K', 'N');

	/**
	 * Decoder not found
	 */
	public static final long AVERROR_DECODER_NOT_FOUND = -mktag(0xF8, 'D', 'E', 'C');

	/**
	 * Demuxer not found
	 */
	public static final long AVERROR_DEMUXER_NOT_FOUND = -mktag(0xF8, 'D', 'E', 'M');

	/**
	 * Encoder not found
	 */
	public static final long AVERROR_ENCODER_NOT_FOUND = -mktag(0xF8, 'E', 'N', 'C');

	/**
	 * End of file
	 */
	public final static long AVERROR_EOF = -mktag('E', 'O', 'F', ' ');

	/**
	 * Immediate exit requested
	 */
	public final static long AVERROR_EXIT = -mktag('E', 'X', 'I', 'T');

	/**
	 * Filter not found
	 */
	public static final long AVERROR_FILTER_NOT_FOUND = -mktag(0xF8, 'F', 'I', 'L');

	/**
	 * Invalid data found when processing input
	 */
	public static final long AVERROR_INVALIDDATA = -mktag('I', 'N', 'D', 'A');

	/**
	 * Muxer not found
	 */
	public static final long AVERROR_MUXER_NOT_FOUND = -mktag(0xF8, 'M', 'U', 'X');

	/**
	 * Option not found
	 */
	public static final long AVERROR_OPTION_NOT_FOUND = -mktag(0xF8, 'O', 'P', 'T');

	/**
	 * Not yet implemented in FFmpeg, patches welcome
	 */
	public static final long AVERROR_PATCHWELCOME = -mktag(0x50, 'A', 'W', 'E');

	/**
	 * Protocol not found
	 */
	public static final long AVERROR_PROTOCOL_NOT_FOUND = -mktag(0xF8, 'P', 'R', 'O');

	/**
	 * Stream not found
	 */
	public static final long AVERROR_STREAM_NOT_FOUND = -mktag(0xF8, 'S', 'T', 'R');

	/**
	 * Method returns a String message for the given error number.
	 *
	 * @param $error the error number produced by FFmpeg.
	 *
	 * @return a <code>String</code> that is the error.
	 */
	public static final String getStringForError(long $error)
	{
		// Codes are matched by exact value. Both bug codes share one message, and any unlisted
		// value falls through to the generic text that includes the number. Comparisons use long,
		// so an int code passed in widens with its sign intact.
		if ($error == ErrorCodes.AVERROR_BSF_NOT_FOUND)
		{
			return "Bitstream filter not found";
		}
		else if (($error == ErrorCodes.AVERROR_BUG) || ($error == ErrorCodes.AVERROR_BUG2))
		{
			return "Internal bug, should not have happened";
		}
		else if ($error == ErrorCodes.AVERROR_DECODER_NOT_FOUND)
		{
			return "Decoder not found";
		}
		else if ($error == ErrorCodes.AVERROR_DEMUXER_NOT_FOUND)
		{
			return "Demuxer not found";
		}
		else if ($error == ErrorCodes.AVERROR_ENCODER_NOT_FOUND)
		{
			return "Encoder not found";
		}
		else if ($error == ErrorCodes.AVERROR_EOF)
		{
			return "End of file";
		}
		else if ($error == ErrorCodes.AVERROR_EXIT)
		{
			return "Immediate exit requested";
		}
		else if ($error == ErrorCodes.AVERROR_FILTER_NOT_FOUND)
		{
			return "Filter not found";
		}
		else if ($error == ErrorCodes.AVERROR_INVALIDDATA)
		{
			return "Invalid data found when processing input";
		}
		else if ($error == ErrorCodes.AVERROR_MUXER_NOT_FOUND)
		{
			return "Muxer not found";
		}
		else if ($error == ErrorCodes.AVERROR_OPTION_NOT_FOUND)
		{
			return "Option not found";
		}
		else if ($error == ErrorCodes.AVERROR_PATCHWELCOME)
		{
			return "Not yet implemented in FFmpeg, patches welcome";
		}
		else if ($error == ErrorCodes.AVERROR_PROTOCOL_NOT_FOUND)
		{
			return "Protocol not found";
		}
		else if ($error == ErrorCodes.AVERROR_STREAM_NOT_FOUND)
		{
			return "Stream not found";
		}
		else if ($error == ErrorCodes.AVERROR_UNKNOWN)
		{
			return "Unknown error occurred";
		}

		return "Error number " + $error + " occured";
	}

	/**
	 * Packs four bytes into one int, with a in the lowest byte and d in the highest; for example,
	 * 0x01, 0x02, 0x03, 0x04 gives 0x04030201. The constants negate the result, so every code is
	 * below zero.
	 */
	private static long mktag(int a, char b, char c, char d)
	{
		// The shifts run in int and the result is then widened to long. d stays below 0x80 in
		// every constant, so the int never turns negative before negation.
		return (a | (b << 8) | (c << 16) | (d << 24));
	}
}
