package run.halo.app.extension;

import lombok.Data;

/**
 * Stands in for the Halo host: the base of every extension kind.
 */
@Data
public abstract class AbstractExtension implements Extension {

    private Metadata metadata;
}
