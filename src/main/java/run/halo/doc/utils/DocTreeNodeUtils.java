/*
 * Helpers over flattened doc tree nodes. They index a version's language nodes either by name or
 * by slug, and they supply the sibling order used when a tree is sorted.
 */
package run.halo.doc.utils;

import static java.util.stream.Collectors.toMap;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.model.DocTreeNode;

public final class DocTreeNodeUtils {

    private DocTreeNodeUtils() {
    }

    public static Map<String, DocTreeNode> getNameLanguageNodeMap(List<DocTreeNode> nodes) {
        return getLanguageNodeMap(nodes, DocTreeNode::getName);
    }

    public static Map<String, DocTreeNode> getSlugLanguageNodeMap(List<DocTreeNode> nodes) {
        return getLanguageNodeMap(nodes, node -> node.getSpec().getSlug());
    }

    /**
     * Priority first, then name.
     */
    public static Comparator<DocTreeNode> treeNodeComparator() {
        // Ties on priority are broken by name, so siblings sort the same way on every run. For
        // example, priorities 0 and 1 put the 0 first, and two nodes at 0 sort by name.
        return Comparator.comparingInt((DocTreeNode node) -> node.getSpec().getPriority())
            .thenComparing(DocTreeNode::getName);
    }

    /**
     * Language nodes are root, non-doc nodes labelled "true", the rule DocTreeReconciler uses. When
     * two share a key the first is kept.
     */
    private static Map<String, DocTreeNode> getLanguageNodeMap(List<DocTreeNode> nodes,
        Function<DocTreeNode, String> key) {
        // Keeping the first node on a key clash avoids the IllegalStateException that toMap throws
        // on duplicate keys, and which node survives depends on list order. Here a root is only a
        // node with a blank parent; the tree walker also treats a node whose parent is unknown as
        // a root.
        return nodes.stream()
            .filter(node -> StringUtils.isBlank(node.getParent()))
            .filter(node -> !DocTree.Type.DOC.equals(node.getSpec().getType()))
            .filter(node -> node.getMetadata().getLabels() != null && "true".equals(
                node.getMetadata().getLabels().get("doc.halo.run/marked-as-language")))
            .collect(toMap(key, node -> node, (first, second) -> first));
    }
}
