/*
 * Gives an extension's labels or annotations, first setting an empty map when absent.
 */
package run.halo.app.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Halo host: labels and annotations that are created when absent.
 */
public final class MetadataUtil {

    private MetadataUtil() {
    }

    public static Map<String, String> nullSafeLabels(Extension extension) {
        var metadata = extension.getMetadata();
        if (metadata.getLabels() == null) {
            metadata.setLabels(new HashMap<>());
        }
        return metadata.getLabels();
    }

    public static Map<String, String> nullSafeAnnotations(Extension extension) {
        var metadata = extension.getMetadata();
        if (metadata.getAnnotations() == null) {
            metadata.setAnnotations(new HashMap<>());
        }
        return metadata.getAnnotations();
    }
}
