package run.halo.app.extension.router.selector;

import run.halo.app.extension.index.query.Query;

/**
 * Stands in for the Halo host: selects extensions by a query on their fields.
 */
public record FieldSelector(Query query) {

    public static FieldSelector of(Query query) {
        return new FieldSelector(query);
    }
}
