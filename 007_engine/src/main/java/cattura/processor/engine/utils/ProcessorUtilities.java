/*
 * Provides helpers for processor factories. One reads a factory class's AlsoKnownAs names and
 * caches them per factory. The other picks the preferred service by name and arguments through
 * ServiceInspector and invokes it.
 */
package cattura.processor.engine.utils;

import cattura.processor.engine.service.ServiceInspector;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.share.processor.Processor;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ProcessorUtilities {

    /**
     * No size or expiry limit is set, so each factory key stays cached for the life of the class.
     */
    private static final LoadingCache<Processor.Factory, List<String>>
            _akaCache = CacheBuilder.newBuilder().build(
            new CacheLoader<Processor.Factory, List<String>>() {
                @Override
                public List<String> load(Processor.Factory f) throws Exception {
                    Class<? extends Processor.Factory> cls = f.getClass();
                    // A factory without the annotation gets an empty list, which is cached like
                    // any other result.
                    if (!cls.isAnnotationPresent(Processor.Factory.AlsoKnownAs.class))
                        return Collections.emptyList();
                    return Arrays.asList(
                            cls.getAnnotation(Processor.Factory.AlsoKnownAs.class).value());
                }
            });

    public static List<String> getAlsoKnownAs(Processor.Factory factory) {
        // getUnchecked rethrows any loader failure as an unchecked exception.
        return _akaCache.getUnchecked(factory);
    }

    public static Object invokeService(Processor.Factory object, String serviceName,
                                       StringMimeType arguments) {
        Optional<ServiceInspector.Service> service =
                ServiceInspector.fromObject(object)
                        .getPreferredServiceForNameWithArguments(serviceName, arguments);
        // When no service matches, this throws rather than returning null.
        if (service.isPresent()) {
            return service.get().invoke(arguments);
        } else {
            throw new ServiceInspector.NoSuchServiceException(serviceName);
        }
    }
}
