package run.halo.app.infra.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Stands in for the Halo host: the shared JSON mapper.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER =
        JsonMapper.builder().addModule(new JavaTimeModule()).build();

    private JsonUtils() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Copies the object through its JSON tree, so nothing is shared with the source.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T source) {
        try {
            return (T) MAPPER.treeToValue(MAPPER.valueToTree(source), source.getClass());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy " + source.getClass(), e);
        }
    }
}
