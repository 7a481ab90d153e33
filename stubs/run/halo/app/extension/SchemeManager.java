/*
 * Maps group/version/plural keys from each class's GVK annotation to that class; lookups of
 * unregistered kinds give empty.
 */
package run.halo.app.extension;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stands in for the Halo host: the extension kinds the host's API serves, keyed by
 * group/version/plural.
 */
@Component
public class SchemeManager {

    private final Map<String, Class<? extends Extension>> schemes = new ConcurrentHashMap<>();

    public void register(Class<? extends Extension> type) {
        var gvk = type.getAnnotation(GVK.class);
        schemes.put(gvk.group() + "/" + gvk.version() + "/" + gvk.plural(), type);
    }

    public void unregister(Class<? extends Extension> type) {
        schemes.values().remove(type);
    }

    public Optional<Class<? extends Extension>> get(String group, String version, String plural) {
        return Optional.ofNullable(schemes.get(group + "/" + version + "/" + plural));
    }
}
