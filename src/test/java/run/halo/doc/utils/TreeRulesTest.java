/*
 * Plain unit tests, with no Spring context, for NaryTreeWalker, DocTreeNodeUtils and
 * ProjectVersionSorter. They run on nodes and versions built by hand in two helpers. The tests
 * check paths through the tree, and the sorting of each level by priority and then by name. They
 * also check which nodes count as languages and the newest-first order of versions.
 */
package run.halo.doc.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.Metadata;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.DocTreeNode;
import run.halo.doc.model.ProjectVersionSorter;

/**
 * The tree, language and version rules the pages rest on.
 */
class TreeRulesTest {

    /**
     * Each slug is the name plus "-slug", so a map keyed by slug can be told from one keyed by
     * name; a node that is not a language gets null labels, not an empty map.
     */
    private static DocTreeNode node(String name, String parent, int priority, DocTree.Type type,
        boolean language) {
        var metadata = new Metadata();
        metadata.setName(name);
        metadata.setLabels(language ? Map.of("doc.halo.run/marked-as-language", "true") : null);
        var spec = new DocTree.Spec();
        spec.setParent(parent);
        spec.setSlug(name + "-slug");
        spec.setPriority(priority);
        spec.setType(type);
        return new DocTreeNode().setMetadata(metadata).setSpec(spec);
    }

    @Test
    void walkerFindsPathsAndSortsEveryLevel() {
        // Besides the real tree under "root", the list holds a node that is its own parent and an
        // orphan whose parent "gone" is not in the list.
        var walker = NaryTreeWalker.of(List.of(
            node("b", "root", 0, DocTree.Type.DOC, false),
            node("a", "root", 0, DocTree.Type.DOC, false),
            node("first", "root", -1, DocTree.Type.CATALOG, false),
            node("root", "", 1, DocTree.Type.CATALOG, true),
            node("self", "self", 0, DocTree.Type.CATALOG, false),
            node("orphan", "gone", 0, DocTree.Type.CATALOG, false)));

        // A path runs from the top down to the node itself.
        assertThat(walker.computeNodePath("a")).containsExactly("root", "a");
        // A node that names itself as parent gives a path of just itself, not an endless loop.
        assertThat(walker.computeNodePath("self")).containsExactly("self");
        // A name that belongs to no node gives an empty path.
        assertThat(walker.computeNodePath("gone")).isEmpty();
        // The three children first, a and b have no children of their own, so flattening gives
        // exactly 3.
        assertThat(NaryTreeWalker.treeToList(walker.findChildren("root"))).hasSize(3);

        // The self-parented node and the orphan are treated as roots next to "root"; orphan and
        // self both have priority 0 and sort by name, and root, with priority 1, comes last.
        var roots = walker.sortBy(DocTreeNodeUtils.treeNodeComparator());
        assertThat(roots).extracting(DocTreeNode::getName)
            .containsExactly("orphan", "self", "root");
        // Priority -1 puts "first" ahead; a and b tie on 0 and sort by name.
        assertThat(roots.get(2).getChildren()).extracting(DocTreeNode::getName)
            .containsExactly("first", "a", "b");
    }

    @Test
    void languageNodesAreLabelledRootCatalogs() {
        // Only "en" is labelled, is a catalog and has no parent; nested has a parent, doc is a DOC
        // and plain has no label.
        var nodes = List.of(
            node("en", null, 0, DocTree.Type.CATALOG, true),
            node("nested", "en", 0, DocTree.Type.CATALOG, true),
            node("doc", null, 0, DocTree.Type.DOC, true),
            node("plain", null, 0, DocTree.Type.CATALOG, false));

        assertThat(DocTreeNodeUtils.getNameLanguageNodeMap(nodes)).containsOnlyKeys("en");
        // Same rule as the name map, but keyed by slug, so "en" appears as "en-slug".
        assertThat(DocTreeNodeUtils.getSlugLanguageNodeMap(nodes)).containsOnlyKeys("en-slug");
    }

    @Test
    void versionsAreSortedNewestFirst() {
        // b and c share a creation time, and c is expected before b, so a tie is broken by name in
        // descending order; old is the earliest and comes last.
        var now = Instant.now();
        var versions = List.of(version("old", now), version("b", now.plusSeconds(1)),
            version("c", now.plusSeconds(1)));

        assertThat(ProjectVersionSorter.of(versions).sortedVersions())
            .extracting(version -> version.getMetadata().getName())
            .containsExactly("c", "b", "old");
    }

    /**
     * Sets only the name and creation time, leaving the spec null.
     */
    private static ProjectVersion version(String name, Instant created) {
        var version = new ProjectVersion();
        version.setMetadata(new Metadata());
        version.getMetadata().setName(name);
        version.getMetadata().setCreationTimestamp(created);
        return version;
    }
}
