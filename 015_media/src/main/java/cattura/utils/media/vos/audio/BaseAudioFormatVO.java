/*
 * Holds a serializable PCM audio format description: sample rate, channel count, sample size,
 * signedness and byte order. Each value lives in a ModifyIf wrapper built with the DIFFERENT
 * condition. The three numeric setters pass their input through returnWithinRange with this
 * class's minimum and maximum constants before storing it. Every constructor funnels into the
 * five-argument one, so constructor input goes through the same setters. getAudioFormat turns the
 * stored values back into a javax.sound AudioFormat.
 */
package cattura.utils.media.vos.audio;

import cattura.utils.data_structures.ModifyIf;
import cattura.utils.validators.NumericalValidator;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

public class BaseAudioFormatVO implements Serializable {
	public static final int				MINIMUM_NUMBER_OF_AUDIO_CHANNELS = 1;
	public static final int				MAXIMUM_NUMBER_OF_AUDIO_CHANNELS = 2;
	
	public static final int				MINIMUM_AUDIO_SAMPLE_RATE = 44_100;
	public static final int				MAXIMUM_AUDIO_SAMPLE_RATE = 48_000;
	
	public static final int				MINIMUM_SAMPLE_SIZE_IN_BITS = 16;
	public static final int				MAXIMUM_SAMPLE_SIZE_IN_BITS = 16;
	
	/**
	 * Before any setter runs, the defaults are 44,100 Hz, one channel, 16 bits, unsigned and
	 * little-endian.
	 */
	private final ModifyIf<Integer>	_sampleRate = new ModifyIf<>(MINIMUM_AUDIO_SAMPLE_RATE, ModifyIf.CONDITION.DIFFERENT);
	
	private final ModifyIf<Integer>	_channels = new ModifyIf<>(MINIMUM_NUMBER_OF_AUDIO_CHANNELS, ModifyIf.CONDITION.DIFFERENT);
	private final ModifyIf<Integer>	_sampleSizeInBits = new ModifyIf<>(MINIMUM_SAMPLE_SIZE_IN_BITS, ModifyIf.CONDITION.DIFFERENT);
	
	private final ModifyIf<Boolean>	_isSigned = new ModifyIf<>(false, ModifyIf.CONDITION.DIFFERENT);
	private final ModifyIf<Boolean>	_isBigEndian = new ModifyIf<>(false, ModifyIf.CONDITION.DIFFERENT);
	
	public BaseAudioFormatVO() {
	}
	
	public BaseAudioFormatVO(final AudioFormat audioFormat) {
		// Signedness is read from the format's encoding. Fractional rates truncate.
		this((int) audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getSampleSizeInBits(), audioFormat.isBigEndian(),
				AudioFormat.Encoding.PCM_SIGNED.equals(audioFormat.getEncoding()));
	}
	
	public BaseAudioFormatVO(final BaseAudioFormatVO audioFormat) {
		// Signedness is copied along with the other fields.
		this(audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getSampleSizeInBits(), audioFormat.isBigEndian(),
				audioFormat.isSigned());
	}
	
	/**
	 * The float rate is cast to int, which drops the fraction, so 44100.9f becomes 44100 before
	 * range handling.
	 */
	public BaseAudioFormatVO(final float sampleRate, final int channels, final int sampleSizeInBits, final boolean isBigEndian) {
		this((int) sampleRate, channels, sampleSizeInBits, isBigEndian);
	}
	
	/**
	 * Without a signedness argument the format is stored as unsigned.
	 */
	public BaseAudioFormatVO(final int sampleRate, final int channels, final int sampleSizeInBits, final boolean isBigEndian) {
		this(sampleRate, channels, sampleSizeInBits, isBigEndian, false);
	}
	
	/**
	 * Each value is stored through its public setter, so range handling is the same as for later
	 * calls.
	 */
	public BaseAudioFormatVO(final int sampleRate, final int channels, final int sampleSizeInBits, final boolean isBigEndian,
			final boolean isSigned) {
		setSampleRate(sampleRate);
		setChannels(channels);
		setSampleSizeInBits(sampleSizeInBits);
		
		setBigEndian(isBigEndian);
		setSigned(isSigned);
	}
	
	public final int getSampleRate() {
		return _sampleRate.get();
	}
	
	/**
	 * The rate is limited by MINIMUM_AUDIO_SAMPLE_RATE and MAXIMUM_AUDIO_SAMPLE_RATE before
	 * reaching the wrapper, and the wrapper's result is returned.
	 */
	public final boolean setSampleRate(int sampleRate) {		
		sampleRate = NumericalValidator.returnWithinRange(sampleRate, MINIMUM_AUDIO_SAMPLE_RATE, MAXIMUM_AUDIO_SAMPLE_RATE);
		return _sampleRate.set(sampleRate);
	}
	
	public final int getChannels() {
		return _channels.get();
	}
	
	public final boolean setChannels(int channels) {
		channels = NumericalValidator.returnWithinRange(channels, MINIMUM_NUMBER_OF_AUDIO_CHANNELS, MAXIMUM_NUMBER_OF_AUDIO_CHANNELS);
		return _channels.set(channels);
	}
	
	public final int getSampleSizeInBits() {
		return _sampleSizeInBits.get();
	}
	
	/**
	 * The minimum and maximum constants are both 16, so the bounds allow one sample size only.
	 */
	public final boolean setSampleSizeInBits(int sampleSizeInBits) {
		sampleSizeInBits = NumericalValidator.returnWithinRange(sampleSizeInBits, MINIMUM_SAMPLE_SIZE_IN_BITS, MAXIMUM_SAMPLE_SIZE_IN_BITS);
		return _sampleSizeInBits.set(sampleSizeInBits);
	}
	
	public final boolean isSigned() {
		return _isSigned.get();
	}
	
	public final boolean setSigned(final boolean signed) {
		return _isSigned.set(signed);
	}
	
	public final boolean isBigEndian() {
		return _isBigEndian.get();
	}
	
	public final boolean setBigEndian(final boolean bigEndian) {
		return _isBigEndian.set(bigEndian);
	}
	
	/**
	 * This uses the AudioFormat constructor that takes rate, sample size, channels, signedness and
	 * byte order in that order. That constructor builds a linear PCM format, signed or unsigned
	 * per the flag, and the int rate is widened to float.
	 */
	public AudioFormat getAudioFormat() {
		return new AudioFormat(
				_sampleRate.get(),
				_sampleSizeInBits.get(),
				_channels.get(),
				_isSigned.get(),
				_isBigEndian.get());
	}
	
	@Override
	public String toString() {
		return "BaseAudioFormatVO(_sampleRate=" + this.getSampleRate() + ", _channels=" + this.getChannels() + ", _sampleSizeInBits=" + this.getSampleSizeInBits() + ", _isSigned=" + this._isSigned + ", _isBigEndian=" + this._isBigEndian + ")";
	}
}
