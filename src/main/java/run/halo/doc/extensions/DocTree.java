package run.halo.doc.extensions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.infra.ConditionList;

/**
 * A node of a version's navigation tree: a catalog, or a doc that links to a Doc. Root catalogs
 * labelled doc.halo.run/marked-as-language are language nodes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "doc.halo.run", version = "v1alpha1", kind = "DocTree", plural = "doctrees")
public class DocTree extends AbstractExtension {

    private Spec spec;

    private Status status = new Status();

    public static boolean isDoc(DocTree docTree) {
        return Type.DOC.equals(docTree.getSpec().getType());
    }

    /**
     * Catalog and language nodes always show; a doc node once its Doc is published.
     */
    public static boolean isPublished(DocTree docTree) {
        return !isDoc(docTree) || docTree.getStatus().isPublished();
    }

    public enum Type {
        DOC,
        CATALOG
    }

    public enum ConditionType {
        INVALID
    }

    @Data
    public static class Spec {

        private String projectVersionName;

        private String parent;

        private String slug;

        private String title;

        private String docName;

        private Type type;

        /**
         * The order among siblings, lowest first.
         */
        private int priority;
    }

    @Data
    public static class Status {

        private String permalink;

        private boolean published;

        private Long observedVersion;

        private ConditionList conditions = new ConditionList();
    }
}
