package run.halo.doc.extensions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A doc's text lives in snapshots, each holding the whole text: head is the draft, release the
 * published one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "doc.halo.run", version = "v1alpha1", kind = "Doc", plural = "docs")
public class Doc extends AbstractExtension {

    private Spec spec;

    public static boolean isPublished(Doc doc) {
        return doc.getSpec().isPublish();
    }

    @Data
    public static class Spec {

        private String headSnapshot;

        private String releaseSnapshot;

        private String docTreeName;

        private boolean publish;
    }
}
