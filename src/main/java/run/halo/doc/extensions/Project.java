/*
 * Data model of the Project extension kind. The spec holds what is set on the project: slug,
 * preferred version, default language and the comment switch. The status starts non-null and, per
 * the tests, holds the permalink /docs/{slug} and the count of doc nodes in the preferred version.
 */
package run.halo.doc.extensions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "doc.halo.run", version = "v1alpha1", kind = "Project", plural = "projects")
public class Project extends AbstractExtension {

    private Spec spec;

    private Status status = new Status();

    @Data
    public static class Spec {

        private String slug;

        private VersionRef preferredVersionRef;

        /**
         * The slug of the language node served by default.
         */
        private String preferredLanguage;

        private boolean enableComment;
    }

    @Data
    public static class VersionRef {

        private String name;
    }

    @Data
    public static class Status {

        private String permalink;

        private int totalDocs;
    }
}
