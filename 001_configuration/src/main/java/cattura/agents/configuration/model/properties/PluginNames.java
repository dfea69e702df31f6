/*
 * Lists plugin implementation classes by their fully qualified names, written out as plain
 * strings. Because they are strings, the compiler does not check them, and renaming or moving a
 * plugin class leaves the matching entry out of date.
 */
package cattura.agents.configuration.model.properties;

/**
 * Marked deprecated, so every reference to this class gets a compiler warning.
 */
@Deprecated
public final class PluginNames {
	public static final String METADATA = "com.obmevan.metadata_plugin.MetadataPlugin";
	public static final String XUGGLER_WRITER = "com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin";
	public static final String QT_FASTSTART = "com.obmevan.qtfaststart_plugin.QTFaststartPlugin";
	public static final String RESAMPLER = "com.obmevan.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin";
	public static final String STATIC_FRAME = "com.obmevan.static_frame_plugin.StaticFramePlugin";
	public static final String VIDEO_STITCHER = "com.obmevan.video_stitcher_plugin.VideoStitcherPlugin";
	public static final String EXTERNAL_ASSET = "com.obmevan.external_asset_plugin.AssetPlugin";
	public static final String SAVE_FRAME = "com.obmevan.agent.plugin.save_frame.SaveFramePlugin";
	public static final String AUDIO_MIXING = "com.obmevan.plugins.audio.mixing.AudioMixingPlugin";
	public static final String FPS_THROTTLE = "com.obmevan.plugins.video.FPSThrottlePlugin";
	public static final String AUDIO_DUMPER = "com.obmevan.plugins.audio.analysis.dumper.AudioDumperPlugin";
	public static final String PACKET_ANALYSIS = "com.obmevan.plugins.analysis.chart.PacketChartPlugin";
}
