package run.halo.app.extension.index.query;

import java.util.Collection;

/**
 * Stands in for the Halo host: builds field queries.
 */
public final class QueryFactory {

    private QueryFactory() {
    }

    public static Query in(String fieldName, Collection<String> values) {
        return new Query(fieldName, values);
    }
}
