/*
 * Stand-in for the external asset plugin that the configuration agent puts into capture and
 * publishing graphs under the ID com.obmevan.external_asset_plugin.AssetPlugin (a READ processor
 * plugin of the media processing agent). A node's config names an existing file as "asset" (an
 * Asset element); with "copy" true the file is first copied into the node's working directory.
 * See AssetProcessor.
 */
package cattura.stubs.plugins.asset;

import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

@Processor.Factory.Info(title = "Stand-in external asset", description = "Hands an existing file on as an asset")
public class AssetFactory extends Processor.Factory.Default {

    public static final String ID = "com.obmevan.external_asset_plugin.AssetPlugin";

    public AssetFactory() {
        super(ID, Processor.TYPE.READ);
    }

    /**
     * A config is valid when its "asset" is an Asset element.
     */
    @Override
    public boolean verify(final StringMimeType config) {
        return parse(config).get("asset") instanceof Asset;
    }

    @Override
    public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {
        if (!verify(config)) {
            return new Processor.Option<>(ID, getType());
        }
        final Map<String, ?> parsed = parse(config);
        return (Processor<K, V>) new AssetProcessor((Asset) parsed.get("asset"), Boolean.TRUE.equals(parsed.get("copy")));
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of();
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    private static Map<String, ?> parse(final StringMimeType config) {
        return new ConfigSerializer.Default().mapFromString(config).map(settings -> settings.toMap()).orElse(Map.of());
    }
}
