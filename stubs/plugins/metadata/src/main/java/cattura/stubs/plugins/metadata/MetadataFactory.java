/*
 * Stand-in for the metadata plugin that the configuration agent puts into capture and publishing
 * graphs under the ID com.obmevan.metadata_plugin.MetadataPlugin (a METADATA processor plugin of
 * the media processing agent). A node's config holds an element as "metadata" (a Metadata) or as
 * "element" (any element, such as a table of contents or a link). See MetadataProcessor.
 */
package cattura.stubs.plugins.metadata;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

@Processor.Factory.Info(title = "Stand-in metadata", description = "Hands a configured element on as an output")
public class MetadataFactory extends Processor.Factory.Default {

    public static final String ID = "com.obmevan.metadata_plugin.MetadataPlugin";

    public MetadataFactory() {
        super(ID, Processor.TYPE.METADATA);
    }

    /**
     * A config is valid when its "metadata" or "element" is an element.
     */
    @Override
    public boolean verify(final StringMimeType config) {
        return element(config) != null;
    }

    @Override
    public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {
        final Element element = element(config);
        return element == null ? new Processor.Option<>(ID, getType()) : (Processor<K, V>) new MetadataProcessor(element);
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of();
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.METADATA);
    }

    private static Element element(final StringMimeType config) {
        final Map<String, ?> parsed = new ConfigSerializer.Default().mapFromString(config).map(settings -> settings.toMap()).orElse(Map.of());
        final Object element = parsed.containsKey("metadata") ? parsed.get("metadata") : parsed.get("element");
        return element instanceof Element ? (Element) element : null;
    }
}
