/*
 * Stand-in for the writer processor: once every parent processor has terminated (or on "stop"
 * when it has none), packs the files of the parents' ASSET outputs, in the parents' order, into
 * one ZIP file "<filename>.zip" in the node's working directory, one entry a parent, and registers
 * it as the node's ASSET output: a media asset of the configured "mediaType" (AUDIO or
 * AUDIO_VIDEO), with the configured "id" and "name".
 */
package cattura.stubs.plugins.writer;

import cattura.stubs.plugins.common.ParentsEndedProcessor;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.output.ProcessorOutput;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WriterProcessor extends ParentsEndedProcessor {

    @Processor.Inject.Output
    private ProcessorOutput _output;

    private final Map<String, Object> _config;
    private MediaAsset _asset;

    WriterProcessor(final Map<String, Object> config) {
        super(WriterFactory.ID, Processor.TYPE.WRITE);
        _config = config;
    }

    @Override
    public StringMimeType getOutput(final Element.TYPE type) {
        return Element.TYPE.ASSET.equals(type) && _asset != null ? _asset.to("") : super.getOutput(type);
    }

    @Override
    protected void onParentsEnded(final List<Processor> parents) throws IOException {
        final File file = new File(getWorkingDir().orElse(new File(".")), _config.get("filename") + ".zip");
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            int i = 0;
            for (final Processor parent : parents) {
                final Map<String, Object> asset = WriterFactory.parse(parent.getOutput(Element.TYPE.ASSET));
                if (asset == null || !(asset.get("path") instanceof String) || !new File((String) asset.get("path")).isFile()) {
                    continue;
                }
                final File source = new File((String) asset.get("path"));
                zip.putNextEntry(new ZipEntry(++i + "-" + source.getName()));
                Files.copy(source.toPath(), (OutputStream) zip);
                zip.closeEntry();
            }
        }
        final String mediaType = String.valueOf(_config.getOrDefault("mediaType", "AUDIO_VIDEO"));
        _asset = new MediaAsset(("AUDIO".equals(mediaType) ? "audio" : "video") + "/x-standin-container", file);
        _asset.setMediaType(mediaType.toLowerCase());
        _asset.setID(String.valueOf(_config.getOrDefault("id", file.getName())));
        _asset.setName(String.valueOf(_config.getOrDefault("name", file.getName())));
        if (_output != null) {
            _output.register(_asset.getID(), _asset);
        }
    }
}
