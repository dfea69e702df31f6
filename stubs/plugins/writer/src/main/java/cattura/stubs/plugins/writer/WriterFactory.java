/*
 * Stand-in for the writer plugin that the configuration agent puts into templates with an
 * "encoding" output under the ID com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin (a WRITE
 * processor plugin of the media processing agent). Nothing is encoded: the node's parents (the
 * capture devices, video first then audio) hand it their captures as ASSET outputs, and it packs
 * them into one file named from the config's "filename" (see WriterProcessor). The config is the
 * one the template builder gives: "mediaType", "id", "name", "filename" and the encoding entries.
 */
package cattura.stubs.plugins.writer;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

@Processor.Factory.Info(title = "Stand-in writer", description = "Writes what its parents captured into one file")
public class WriterFactory extends Processor.Factory.Default {

    public static final String ID = "com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin";

    public WriterFactory() {
        super(ID, Processor.TYPE.WRITE);
    }

    /**
     * A config is valid when it is a JSON object with a non-empty "filename".
     */
    @Override
    public boolean verify(final StringMimeType config) {
        final Map<String, Object> parsed = parse(config);
        return parsed != null && parsed.get("filename") instanceof String && !((String) parsed.get("filename")).isEmpty();
    }

    @Override
    public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {
        if (!verify(config)) {
            return new Processor.Option<>(ID, getType());
        }
        return (Processor<K, V>) new WriterProcessor(parse(config));
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    static Map<String, Object> parse(final StringMimeType config) {
        if (config == null || config.getContent() == null) {
            return null;
        }
        return (Map<String, Object>) JSON.JSON.parse(config.getContent(), Map.class).or(null);
    }
}
