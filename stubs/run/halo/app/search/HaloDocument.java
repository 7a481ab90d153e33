package run.halo.app.search;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Stands in for the Halo host: a document of the search index.
 */
@Data
@Accessors(chain = true)
public class HaloDocument {

    private String id;

    private String title;

    private String content;

    private String permalink;

    private boolean published;
}
