/*
 * Data model of a project version: the spec ties it to a project by name and gives its slug and
 * publish switch. The status records readiness and permalink, and isPublished reads only the spec
 * switch.
 */
package run.halo.doc.extensions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "doc.halo.run", version = "v1alpha1", kind = "ProjectVersion",
    plural = "projectversions")
public class ProjectVersion extends AbstractExtension {

    private Spec spec;

    private Status status = new Status();

    public static boolean isPublished(ProjectVersion version) {
        return version.getSpec().isPublish();
    }

    @Data
    public static class Spec {

        private String projectName;

        private String slug;

        private boolean publish;

        /**
         * The tests set this to the version whose tree is copied in when the copy-from-pre-version
         * annotation is present.
         */
        private String parentVersion;
    }

    @Data
    public static class Status {

        private boolean readiness;

        private String permalink;
    }
}
