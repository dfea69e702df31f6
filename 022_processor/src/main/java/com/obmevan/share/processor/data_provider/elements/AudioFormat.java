/*
 * Holds a PCM audio format (sample rate, channel count, sample size, signedness and byte order)
 * kept inside fixed ranges: 44100 to 48000 Hz, one or two channels, and exactly 16 bits. Every
 * constructor funnels into the clamping setters, and each setter reports whether the stored value
 * changed. The format is written to and read from a map under keys such as numberChannels.
 * asAudioFormat converts it to the javax.sound.sampled form.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public class AudioFormat extends Element.Default2
{
    public static final String NAME = AudioFormat.class.getName ();
    /**
     * These bounds are what the setters clamp to. The minimum and maximum sample size are both 16,
     * so any requested size ends as 16.
     */
    public static final int MINIMUM_NUMBER_OF_AUDIO_CHANNELS = 1;
    public static final int MAXIMUM_NUMBER_OF_AUDIO_CHANNELS = 2;
    public static final int MINIMUM_AUDIO_SAMPLE_RATE = 44100;
    public static final int MAXIMUM_AUDIO_SAMPLE_RATE = 48000;
    public static final int MINIMUM_SAMPLE_SIZE_IN_BITS = 16;
    public static final int MAXIMUM_SAMPLE_SIZE_IN_BITS = 16;


    private int _sampleRate = MINIMUM_AUDIO_SAMPLE_RATE;
    private int _channels = MINIMUM_NUMBER_OF_AUDIO_CHANNELS;
    private int _sampleSizeInBits = MINIMUM_SAMPLE_SIZE_IN_BITS;
    private boolean _isSigned = false;
    private boolean _isBigEndian = false;

    /**
     * This class keeps its own id and name and overrides the four id and name accessors to use
     * them. As a result, the setID and setName calls made by Default2.populateFromMap store into
     * these fields.
     */
    private String _id;
    private String _name;

    public AudioFormat ()
    {}

    /**
     * Takes the rate, channels, size and byte order from the javax format. The float rate is cut
     * to an int, and signedness keeps its default of false.
     */
    public AudioFormat(final javax.sound.sampled.AudioFormat audioFormat)
    {
        this (
                audioFormat.getSampleRate (),
                audioFormat.getChannels (),
                audioFormat.getSampleSizeInBits (),
                audioFormat.isBigEndian ()
        );
    }

    /**
     * Unlike the javax form, this copy also carries signedness; id, name and tags are not copied.
     */
    public AudioFormat(final AudioFormat audioFormat)
    {
        this (
                audioFormat.getSampleRate (),
                audioFormat.getChannels (),
                audioFormat.getSampleSizeInBits (),
                audioFormat.isBigEndian ()
        );
        isSigned (audioFormat.isSigned ());
    }

    public AudioFormat(
            final float sampleRate,
            final int channels,
            final int sampleSizeInBits,
            final boolean isBigEndian
    )
    {
        this (
                (int) sampleRate,
                channels,
                sampleSizeInBits,
                isBigEndian
        );
    }

    public AudioFormat(
            final int sampleRate,
            final int channels,
            final int sampleSizeInBits,
            final boolean isBigEndian
    )
    {
        // this() runs the field initializers first, so each setter compares against the minimum
        // defaults. An argument equal to a default makes that setter return false, but the stored
        // value is still right.
        this ();

        setSampleRate (sampleRate);
        setChannels (channels);
        setSampleSizeInBits (sampleSizeInBits);
        isBigEndian (isBigEndian);
    }

    @Override
    public Map<String, Object> toMap()
    {
        final Map<String, Object> rootMap = Maps.<String, Object>newLinkedHashMap ();

        rootMap.put (Element.CLASS_ANNOTATION_IDENTIFIER, NAME);
        rootMap.put (Element.Fields.ID, getID ());
        rootMap.put (Element.Fields.NAME, getName ());
        rootMap.put (Element.TAG_FIELD_IDENTIFIER, getTags());
        rootMap.put ("sampleRate", getSampleRate ());
        rootMap.put ("numberChannels", getChannels ());
        rootMap.put ("sampleSizeInBits", getSampleSizeInBits ());
        rootMap.put ("isSigned", isSigned ());
        rootMap.put ("isBigEndian", isBigEndian ());

        return Collections.unmodifiableMap (rootMap);
    }

    @Override
    public boolean populateFromMap(final Map<String, ?> map)
    {
        // The base call handles id, name, tags and the property copy first. The five reads after
        // it go through the setters, so out-of-range values are clamped. Every key must be
        // present: a missing one yields null, and unboxing it throws NullPointerException.
        super.populateFromMap (map);

        setSampleRate (((Number) map.get ("sampleRate")).intValue ());

        setChannels (((Number) map.get ("numberChannels")).intValue ());

        setSampleSizeInBits (((Number) map.get ("sampleSizeInBits")).intValue ());

        isSigned (((Boolean) map.get ("isSigned")).booleanValue ());

        isBigEndian (((Boolean) map.get ("isBigEndian")).booleanValue ());

        return true;
    }

    public final boolean setSampleRate (
            final int sample_rate
    )
    {
        // Clamps into the allowed range, so 96000 becomes 48000 and 22050 becomes 44100. It
        // returns true only when the stored rate actually changed.
        final int newSampleRate = sample_rate < MINIMUM_AUDIO_SAMPLE_RATE
                                  ? MINIMUM_AUDIO_SAMPLE_RATE
                                  : sample_rate > MAXIMUM_AUDIO_SAMPLE_RATE
                                    ? MAXIMUM_AUDIO_SAMPLE_RATE
                                    : sample_rate;


        if (_sampleRate == newSampleRate) return false;
        else _sampleRate = newSampleRate;

        return true;
    }

    public final boolean setChannels (
            final int number_channels
    )
    {
        // Same clamping as the sample rate: 0 channels becomes 1 and 6 becomes 2.
        final int channels = number_channels < MINIMUM_NUMBER_OF_AUDIO_CHANNELS
                             ? MINIMUM_NUMBER_OF_AUDIO_CHANNELS
                             : number_channels > MAXIMUM_NUMBER_OF_AUDIO_CHANNELS
                               ? MAXIMUM_NUMBER_OF_AUDIO_CHANNELS
                               : number_channels;


        if (_channels == channels) return false;
        else _channels = channels;

        return true;
    }

    public final boolean setSampleSizeInBits (
            final int sample_size_in_bits
    )
    {
        // With both bounds at 16, inputs of 8 and 24 both end as 16.
        final int newSampleSizeInBits = sample_size_in_bits < MINIMUM_SAMPLE_SIZE_IN_BITS
                                           ? MINIMUM_SAMPLE_SIZE_IN_BITS
                                           : sample_size_in_bits > MAXIMUM_SAMPLE_SIZE_IN_BITS
                                             ? MAXIMUM_SAMPLE_SIZE_IN_BITS
                                             : sample_size_in_bits;

        if (_sampleSizeInBits == newSampleSizeInBits) return false;
        else _sampleSizeInBits = newSampleSizeInBits;

        return true;
    }

    public final boolean isSigned (
            final boolean is_signed
    )
    {
        // Overloads the isSigned() getter and, like the numeric setters, returns whether the flag
        // changed.
        if (_isSigned == is_signed) return false;
        else _isSigned = is_signed;

        return true;
    }

    public final boolean isBigEndian (
            final boolean is_big_endian
    )
    {
        if (_isBigEndian == is_big_endian) return false;
        else _isBigEndian = is_big_endian;

        return true;
    }

    @Override
    public String getID ()
    {
        return _id;
    }

    @Override
    public String getName ()
    {
        return _name;
    }

    public final int getSampleRate ()
    {
        return _sampleRate;
    }

    public final int getChannels ()
    {
        return _channels;
    }

    public final int getSampleSizeInBits ()
    {
        return _sampleSizeInBits;
    }

    public final boolean isSigned ()
    {
        return _isSigned;
    }

    public final boolean isBigEndian ()
    {
        return _isBigEndian;
    }

    public final javax.sound.sampled.AudioFormat asAudioFormat()
    {
        // The javax constructor takes the sample size before the channel count, unlike this
        // class's constructors. It yields linear PCM, signed or unsigned according to _isSigned.
        return new javax.sound.sampled.AudioFormat(
                _sampleRate,
                _sampleSizeInBits,
                _channels,
                _isSigned,
                _isBigEndian
        );
    }

    public final TYPE getType ()
    {
        return TYPE.AUDIO_FORMAT;
    }

    @Override
    public void setID (String id)
    {
        _id = id;
    }

    @Override
    public void setName (String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        // Prints the format fields with the id and name; tags are not included.
        return "AudioFormat(_sampleRate=" + this.getSampleRate() + ", _channels=" + this.getChannels() + ", _sampleSizeInBits=" + this.getSampleSizeInBits() + ", _isSigned=" + this.isSigned() + ", _isBigEndian=" + this.isBigEndian() + ", _id=" + this.getID() + ", _name=" + this.getName() + ")";
    }
}
