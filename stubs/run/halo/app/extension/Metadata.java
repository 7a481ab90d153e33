package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Stands in for the Halo host: an extension's metadata.
 */
@Data
public class Metadata {

    private String name;

    private Map<String, String> labels;

    private Map<String, String> annotations;

    private Long version;

    private Instant creationTimestamp;

    private Instant deletionTimestamp;

    private Set<String> finalizers;
}
