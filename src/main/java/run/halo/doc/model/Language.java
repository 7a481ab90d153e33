/*
 * A chainable holder for one entry of a language switcher.
 */
package run.halo.doc.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Language {

    private String label;

    private String language;

    private String link;
}
