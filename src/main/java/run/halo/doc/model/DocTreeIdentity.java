package run.halo.doc.model;

import lombok.Builder;
import lombok.Value;

/**
 * What the route map knows of the doc tree node behind a permalink.
 */
@Value
@Builder
public class DocTreeIdentity {

    String name;

    String type;

    String versionName;

    String docName;

    boolean markedAsLanguage;
}
