package run.halo.app.extension.index.query;

import java.util.Collection;

import run.halo.app.extension.Extension;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Stands in for the Halo host: matches extensions whose field, a dotted path such as
 * "metadata.name", holds one of the values.
 */
public record Query(String fieldName, Collection<String> values) {

    public boolean matches(Extension extension) {
        var field = JsonUtils.mapper().valueToTree(extension).at("/" + fieldName.replace('.', '/'));
        return values.contains(field.asText());
    }
}
