/*
 * Holds media-kind enums for devices, packets, publishing, encoders and decoders; all offer NULL,
 * and the last three add AUDIO_VIDEO.
 */
package cattura.utils.media.properties;

import java.io.Serializable;

public final class MediaTypes
implements Serializable {

    public enum Device {
        AUDIO, VIDEO, NULL
    }

    public enum Packet {
        AUDIO, VIDEO, NULL
    }

    public enum Publish {
        AUDIO, VIDEO, AUDIO_VIDEO, NULL
    }

    public enum Encoder {
        AUDIO, VIDEO, AUDIO_VIDEO, NULL
    }

    public enum Decoder {
        AUDIO, VIDEO, AUDIO_VIDEO, NULL
    }

}
