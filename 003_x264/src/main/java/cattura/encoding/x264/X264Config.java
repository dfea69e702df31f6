/*
 * Holds one encoder's settings for X264Wrapper: the preset, tune and profile labels, header
 * stripping, and the IDR and NAL flags that the wrapper's short encode and header calls use by
 * default.
 */
package cattura.encoding.x264;

import lombok.Data;

/**
 * @see X264Wrapper
 * @see X264Params
 */
@Data
public class X264Config {

  /* Config Params */
  private String _presetLabel = null;
  private String _tuneLabel = null;
  private String _profileLabel = null;

  /* Header Params */
  private boolean _stripHeaders = true;

  /* X264 Work Around Params */
  private boolean _forceIDR = false;
  private boolean _stripNAL = false;
  private boolean _dropFillerNAL = true;

  /**
   * A ready-made config that sets only the veryfast preset and leaves every other setting at its
   * default.
   */
  public static class OBS extends X264Config {
    public OBS(){
      setPresetLabel(X264Wrapper.PRESET.veryfast.name());
    }
  }

  public static class LIVE_STREAMING_LOW extends X264Config {
    public LIVE_STREAMING_LOW(){
      setPresetLabel(X264Wrapper.PRESET.veryfast.name());
    }
  }

}
