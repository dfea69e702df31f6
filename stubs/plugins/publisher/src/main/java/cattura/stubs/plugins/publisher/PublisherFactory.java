/*
 * Stand-in for a publishing platform plugin (an INTEGRATION processor plugin of the media
 * processing agent). The "platform" is a local folder: a node's config names it as "destination",
 * with the account "username". A capture's assets are copied there (see PublisherProcessor). Offers
 * the verifyCredentials service that the configuration agent calls on publishers.
 */
package cattura.stubs.plugins.publisher;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Processor.Factory.Info(title = "Stand-in publishing platform", description = "Publishes capture assets into a local folder")
public class PublisherFactory extends Processor.Factory.Default {

    public static final String ID = "standin-publisher";

    public PublisherFactory() {
        super(ID, Processor.TYPE.INTEGRATION);
    }

    /**
     * A config is valid when it is a JSON object with a non-empty "destination".
     */
    @Override
    public boolean verify(final StringMimeType config) {
        final Map<String, Object> parsed = parse(config);
        return parsed != null && parsed.get("destination") instanceof String && !((String) parsed.get("destination")).isEmpty();
    }

    @Override
    public <K, V> Processor<K, V> make(final StringMimeType config, final String... props) {
        if (!verify(config)) {
            return new Processor.Option<>(ID, getType());
        }
        return (Processor<K, V>) new PublisherProcessor(parse(config));
    }

    /**
     * {"destination", "username", "title": the config's keys, empty; "assets": the ASSET outputs
     * of the parents, each in its JSON form}. A template built from options keeps only these keys.
     */
    @Override
    public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {
        final List<Object> assets = new ArrayList<>();
        for (final StringMimeType output : parentOutputs) {
            final Map<String, Object> parsed = parse(output);
            if (parsed != null && parsed.containsKey("path")) {
                assets.add(parsed);
            }
        }
        final Map<String, Object> options = new LinkedHashMap<>();
        for (final String key : new String[]{"destination", "username", "title"}) {
            options.put(key, "");
        }
        options.put("assets", assets);
        return Futures.immediateFuture(StringMimeType.ofJSON(JSON.JSON.stringify(options).getOrRethrow()));
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.METADATA);
    }

    static Map<String, Object> parse(final StringMimeType config) {
        if (config == null || config.getContent() == null) {
            return null;
        }
        return (Map<String, Object>) JSON.JSON.parse(config.getContent(), Map.class).or(null);
    }
}
