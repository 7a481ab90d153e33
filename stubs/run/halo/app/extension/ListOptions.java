package run.halo.app.extension;

import lombok.Data;

import run.halo.app.extension.router.selector.FieldSelector;

/**
 * Stands in for the Halo host: options of a store listing.
 */
@Data
public class ListOptions {

    private FieldSelector fieldSelector;
}
