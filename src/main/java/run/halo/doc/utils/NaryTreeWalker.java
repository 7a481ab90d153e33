package run.halo.doc.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Links a flat list of named nodes into a forest by their parent names. A node whose parent is
 * blank or not in the list is a root.
 */
public class NaryTreeWalker<T extends NaryTreeWalker.TreeNode<T>> {

    private final Map<String, T> nodes = new LinkedHashMap<>();

    private final List<T> roots = new ArrayList<>();

    private NaryTreeWalker(List<T> nodeList) {
        nodeList.forEach(node -> nodes.put(node.getName(), node));
        for (T node : nodeList) {
            var parent = parentOf(node);
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
    }

    public static <T extends TreeNode<T>> NaryTreeWalker<T> of(List<T> nodeList) {
        return new NaryTreeWalker<>(nodeList);
    }

    /**
     * Names from the root down to the node, in a list the caller may change; empty when the node
     * is absent.
     */
    public List<String> computeNodePath(String name) {
        var path = new ArrayList<String>();
        for (var node = nodes.get(name); node != null; node = parentOf(node)) {
            path.add(0, node.getName());
        }
        return path;
    }

    private T parentOf(T node) {
        // A node listed as its own parent is a root too.
        var parent = nodes.get(node.getParent());
        return parent == node ? null : parent;
    }

    /**
     * The node's children, each with its own children; empty when the node is absent.
     */
    public List<T> findChildren(String name) {
        var node = nodes.get(name);
        return node == null ? List.of() : node.getChildren();
    }

    /**
     * The given nodes and every node below them.
     */
    public static <T extends TreeNode<T>> List<T> treeToList(List<T> trees) {
        var result = new ArrayList<T>();
        for (T node : trees) {
            result.add(node);
            result.addAll(treeToList(node.getChildren()));
        }
        return result;
    }

    /**
     * Sorts every level of the forest and returns its roots.
     */
    public List<T> sortBy(Comparator<T> comparator) {
        treeToList(roots).forEach(node -> node.getChildren().sort(comparator));
        roots.sort(comparator);
        return roots;
    }

    @Getter
    @RequiredArgsConstructor
    public static class TreeNode<T extends TreeNode<T>> {

        private final String name;

        private final String parent;

        private final List<T> children = new ArrayList<>();
    }
}
