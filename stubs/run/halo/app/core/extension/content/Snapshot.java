package run.halo.app.core.extension.content;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

/**
 * Stands in for the Halo host: one saved version of a content's whole text.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "content.halo.run", version = "v1alpha1", kind = "Snapshot", plural = "snapshots")
public class Snapshot extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {

        private Ref subjectRef;

        private String content;
    }
}
