/*
 * Holds an immutable list of services, hands out filtered copies of it by name or predicate, and
 * picks one service for a given argument set. Every List read is forwarded to the copied list.
 * Each getPreferredServiceForArguments variant scans in list order, keeps the first service that
 * accepts the arguments, and replaces it with one whose parameter count equals the number of
 * arguments given, stopping there.
 */
package cattura.processor.engine.service;

import cattura.utils.parsing.StringMimeType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ServiceList extends ForwardingList<ServiceInspector.Service> {
    /**
     * Used only to count the top-level fields of JSON arguments; each service parses the JSON
     * again in canInvoke.
     */
    private final ObjectMapper _mapper = new ObjectMapper();
    private final List<ServiceInspector.Service> _services;

    public ServiceList(final Collection<ServiceInspector.Service> services) {
        // The copy means later changes to the given collection do not show here.
        _services = ImmutableList.copyOf(services);
    }

    public ServiceList getServicesByName(final String name) {
        return getServices(service -> service.getName().equals(name));
    }

    public ServiceList getServices(final Predicate<ServiceInspector.Service> predicate) {
        return new ServiceList(
                _services.stream()
                        .filter(predicate)
                        .collect(Collectors.toList()));
    }

    /**
     * Any exception inside the try, including one raised by a service's canInvoke, is reported as
     * IllegalArgumentException carrying the raw content.
     */
    public Optional<ServiceInspector.Service> getPreferredServiceForArguments(final StringMimeType arguments) {
        try {
            final JsonNode argumentsObject = _mapper.readTree(arguments.getContent());

            ServiceInspector.Service preferredService = null;
            for (final ServiceInspector.Service service : _services) {
                if (!service.canInvoke(arguments)) {
                    continue;
                }

                if (preferredService == null) {
                    preferredService = service;
                }

                // Field count decides the preference: with fields {a, b} and services f(a) and
                // g(a, b), if both accept, f is kept as the fallback and g replaces it because 2
                // equals 2.
                if (service.getParameters().size() == argumentsObject.size()) {
                    preferredService = service;
                    break;
                }
            }

            return Optional.ofNullable(preferredService);
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Failed to parse JSON input: " + arguments.getContent(), ex);
        }
    }

    public Optional<ServiceInspector.Service> getPreferredServiceForArguments(final List<Object> arguments) {
        ServiceInspector.Service preferredService = null;
        for (final ServiceInspector.Service service : _services) {
            if (!service.canInvoke(arguments)) {
                continue;
            }

            if (preferredService == null) {
                preferredService = service;
            }

            // canInvoke(List) already demands equal sizes, so this holds whenever it is reached
            // and the first accepting service wins.
            if (service.getParameters().size() == arguments.size()) {
                preferredService = service;
                break;
            }
        }

        return Optional.ofNullable(preferredService);
    }

    public Optional<ServiceInspector.Service> getPreferredServiceForArguments(final Map<String, Object> arguments) {
        ServiceInspector.Service preferredService = null;
        for (final ServiceInspector.Service service : _services) {
            if (!service.canInvoke(arguments)) {
                continue;
            }

            if (preferredService == null) {
                preferredService = service;
            }

            // Prefers a service that uses every key: for keys {a, b}, f(a) accepts but g(a, b)
            // wins.
            if (service.getParameters().size() == arguments.size()) {
                preferredService = service;
                break;
            }
        }

        return Optional.ofNullable(preferredService);
    }

    @Override
    protected List<ServiceInspector.Service> delegate() {
        return _services;
    }
}
