package run.halo.app.extension;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the Halo host: deletion and finalizer helpers.
 */
public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata().getDeletionTimestamp() != null;
    }

    public static void addFinalizers(Metadata metadata, Set<String> finalizers) {
        if (metadata.getFinalizers() == null) {
            metadata.setFinalizers(new HashSet<>());
        }
        metadata.getFinalizers().addAll(finalizers);
    }

    /**
     * Returns true when at least one of the finalizers was present and removed.
     */
    public static boolean removeFinalizers(Metadata metadata, Set<String> finalizers) {
        return metadata.getFinalizers() != null && metadata.getFinalizers().removeAll(finalizers);
    }
}
