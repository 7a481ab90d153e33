/*
 * Reconciles DocTree nodes. For a live node it adds a protection finalizer, clears a parent that
 * names the node itself, computes the permalink and slug path from the version's whole tree,
 * copies the linked Doc's publish state, saves once and publishes an update event. For a node
 * under deletion it removes the finalizer, deletes the linked Doc or every descendant node, saves
 * and publishes a delete event. Permalinks use the project slug, preferred version and preferred
 * language that ProjectReconciler writes as annotations on each ProjectVersion. New permalinks go
 * into the shared DocTreeRouteMap, and each descendant's stored path annotation is rewritten.
 */
package run.halo.doc.reconciler;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toMap;
import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.MetadataUtil.nullSafeAnnotations;
import static run.halo.app.extension.MetadataUtil.nullSafeLabels;
import static run.halo.doc.extensions.DocTree.isDoc;
import static run.halo.doc.utils.DocTreeUtils.buildRoutePathWithGivenVariables;
import static run.halo.doc.utils.NaryTreeWalker.treeToList;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.Condition;
import run.halo.app.infra.ConditionStatus;
import run.halo.doc.event.DocTreeNodeChangedEvent;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.DocTree.ConditionType;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.theme.DocTreeRouteMap;
import run.halo.doc.utils.NaryTreeWalker;
import run.halo.doc.utils.NaryTreeWalker.TreeNode;

@Component
@Slf4j
@AllArgsConstructor
public class DocTreeReconciler implements Reconciler<Reconciler.Request> {
    /**
     * Holds a deleted node in storage until its Doc or its descendant nodes have been deleted.
     */
    static final String FINALIZER = "doc.halo.run/protection";

    private final ExtensionClient client;

    private final DocTreeLister docTreeLister;

    private final DocTreeRouteMap docTreeRouteMap;

    private final DocService docService;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Used only by updateSubNodePath, which saves descendant nodes that other writers may change
     * at the same time.
     */
    private final RetryTemplate retryTemplate = RetryTemplate.builder()
        .maxAttempts(5)
        .fixedBackoff(100)
        .retryOn(OptimisticLockingFailureException.class)
        .build();

    @Override
    public Result reconcile(Request request) {
        client.fetch(DocTree.class, request.name())
            .ifPresent(docTree -> {
                if (isDeleted(docTree)) {
                    // The cascade, the save and the delete event run only when the finalizer was
                    // actually removed, so they happen once per deletion.
                    if (ExtensionUtil.removeFinalizers(docTree.getMetadata(), Set.of(FINALIZER))) {
                        deleteRelatedExtensions(docTree);
                        client.update(docTree);
                        eventPublisher.publishEvent(
                            DocTreeNodeChangedEvent.ofDelete(this, docTree)
                        );
                    }
                    return;
                }
                ExtensionUtil.addFinalizers(docTree.getMetadata(), Set.of(FINALIZER));
                // A node that names itself as its parent is turned into a root before the tree is
                // built for path computation.
                if (docTree.getMetadata().getName().equals(docTree.getSpec().getParent())) {
                    docTree.getSpec().setParent(null);
                }
                // Both steps only change the in-memory copy; the single update below saves them
                // together with the finalizer and the observed version.
                generatePermalinkAndPath(docTree);
                syncPublishStatus(docTree);
                // Stores the current metadata version plus one, e.g. 7 becomes 8, which is the
                // version number this save is expected to produce.
                docTree.getStatus()
                    .setObservedVersion(docTree.getMetadata().getVersion() + 1);
                client.update(docTree);
                eventPublisher.publishEvent(
                    DocTreeNodeChangedEvent.ofUpdate(this, docTree)
                );
            });
        return Result.doNotRetry();
    }

    void syncPublishStatus(DocTree docTree) {
        // Only doc nodes link to a Doc. When that Doc is missing, the published flag keeps its old
        // value.
        if (!isDoc(docTree)) {
            return;
        }
        client.fetch(Doc.class, docTree.getSpec().getDocName())
            .ifPresent(doc -> docTree.getStatus()
                .setPublished(Doc.isPublished(doc)));
    }

    ProjectInfo getProjectVersionInfo(DocTree docTree) {
        // A missing version throws IllegalArgumentException. Inside reconcile this ends the run
        // before anything is saved.
        var projectVersion = client.fetch(ProjectVersion.class,
                docTree.getSpec().getProjectVersionName())
            .orElseThrow(() -> new IllegalArgumentException("Project version not found"));
        // Missing annotation keys give null. A null preferred language disables the language-node
        // strip, and a null preferred version makes every version include its version slug.
        var annotations = nullSafeAnnotations(projectVersion);
        var preferredVersionName = annotations.get("doc.halo.run/preferred-version");
        var preferredLang = annotations.get("doc.halo.run/preferred-language");
        var projectSlug = annotations.get("doc.halo.run/project-slug");
        var versionSlug = projectVersion.getSpec().getSlug();

        return ProjectInfo.builder()
            .preferredVersionName(preferredVersionName)
            .preferredLang(preferredLang)
            .projectSlug(projectSlug)
            .versionSlug(versionSlug)
            .build();
    }

    /**
     * A doc node deletes its Doc and waits for that deletion to complete. Any other node deletes
     * every descendant node in its version and leaves the Doc alone.
     */
    void deleteRelatedExtensions(DocTree docTree) {
        String targetTreeName = docTree.getMetadata().getName();
        if (isDoc(docTree)) {
            String docName = docTree.getSpec().getDocName();
            //  delete doc
            docService.deleteByName(docName).block();
            return;
        }
        String versionName = docTree.getSpec().getProjectVersionName();
        List<DocTree> docTrees = docTreeLister.listByVersion(versionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());

        for (DocTree node : getChildrenByName(targetTreeName, docTrees)) {
            client.delete(node);
        }
    }

    /**
     * Builds an n-ary tree from the name and parent pairs of all the nodes, flattens the subtree
     * under docTreeName and maps each name back to its DocTree. toMap throws IllegalStateException
     * if two nodes share a name.
     */
    List<DocTree> getChildrenByName(String docTreeName, List<DocTree> trees) {
        Map<String, DocTree> nameDocTreeMap = trees.stream()
            .collect(toMap(docTree -> docTree.getMetadata().getName(), docTree -> docTree));

        List<DocTreeNode> nodeList = trees.stream()
            .map(docTree -> new DocTreeNode(
                docTree.getMetadata().getName(),
                docTree.getSpec().getParent()
            ))
            .toList();

        var naryTree = NaryTreeWalker.of(nodeList);
        List<DocTreeNode> subTree = naryTree.findChildren(docTreeName);
        return treeToList(subTree).stream()
            .map(node -> nameDocTreeMap.get(node.getName()))
            .toList();
    }

    /**
     * Check whether the permalink of the doc tree conflicts.
     *
     * @param docTreeList List of doc tree to check conflicts.
     * @param currentDocTree Doc tree to be checked.
     * @param targetPermalink Permalink of given doc tree.
     * @return true if the permalink doesn't conflict with the nodes in the node list.
     */
    boolean permalinkDoesNotConflict(List<DocTree> docTreeList, DocTree currentDocTree,
        String targetPermalink) {
        // The tree's own stored permalink is left out, so any other node that already stores the
        // value is a conflict.
        var existingPermalinkCount = docTreeList.stream()
            .filter(docTree -> !docTree.getMetadata().getName()
                .equals(currentDocTree.getMetadata().getName()))
            // take all permalinks of persisted doc trees
            .map(docTree -> docTree.getStatus().getPermalink())
            // just make sure the permalink value is not blank
            .filter(StringUtils::isNotBlank)
            // filter those permalinks equals to the given permalink
            .filter(targetPermalink::equals)
            .count();

        // On a conflict the stored permalink and route-map entry stay unchanged. The added INVALID
        // condition is saved with the node by reconcile's update.
        if (existingPermalinkCount > 0) {
            log.debug("The permalink [{}] conflicts with other doc tree for [{}]",
                targetPermalink, currentDocTree.getMetadata().getName());

            var condition = Condition.builder()
                .type(ConditionType.INVALID.name())
                .reason("Duplicate")
                .message("The slug is already exist, please change another one.")
                .status(ConditionStatus.FALSE)
                .lastTransitionTime(Instant.now())
                .build();

            currentDocTree.getStatus()
                .getConditions()
                .addAndEvictFIFO(condition);

            return false;
        }
        return true;
    }

    /**
     * computeNodePath returns node names from the root. If the first name is a language node whose
     * slug equals the project's preferred language, it is dropped, and the rest map to slugs
     * joined by "/". For example, path slugs en, guide, intro with preferred language en give
     * guide/intro. The permalink also carries the version slug unless this version is the
     * preferred one.
     */
    void generatePermalinkAndPath(DocTree docTree) {
        String projectVersionName = docTree.getSpec().getProjectVersionName();
        String docTreeName = docTree.getMetadata().getName();
        ProjectInfo projectInfo = getProjectVersionInfo(docTree);

        List<DocTree> docTreeList = docTreeLister.listByVersion(projectVersionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());

        // Language nodes are roots that are not docs and carry the label marked-as-language set to
        // "true".
        Map<String, DocTree> languageNodeMap = getLanguageNodeMap(docTreeList);
        Map<String, String> nameSlugMap = docTreeList.stream()
            .collect(toMap(docTreeItem -> docTreeItem.getMetadata().getName(),
                docTreeItem -> docTreeItem.getSpec().getSlug())
            );

        List<DocTreeNode> nodeList = docTreeList.stream()
            .map(item -> new DocTreeNode(item.getMetadata().getName(), item.getSpec().getParent()))
            .toList();

        var naryTree = NaryTreeWalker.of(nodeList);
        List<String> pathTokenList = naryTree.computeNodePath(docTreeName);

        // An empty path has no language token to strip.
        if (!pathTokenList.isEmpty()) {
            // Remove the language node from "computed list"
            // if the preferred language slug equals the slug of the language node.
            // (Don't use the id of the language node to compare)
            Optional.ofNullable(languageNodeMap.get(pathTokenList.get(0)))
                .filter(langNode -> StringUtils.equals(langNode.getSpec().getSlug(),
                    projectInfo.preferredLang()))
                .ifPresent(langNode -> pathTokenList.remove(0));
        }

        // Each name maps to its slug through nameSlugMap, so renaming a slug changes this node's
        // path and the paths of all nodes below it.
        String nodePath = pathTokenList.stream()
            .map(nameSlugMap::get)
            .collect(joining("/"));

        HashMap<String, String> uriVariables = new HashMap<>();
        // With preferred version v2, a node in v1 gets projectSlug, versionSlug and docTreePath,
        // while a node in v2 gets only projectSlug and docTreePath.
        uriVariables.put("projectSlug", projectInfo.projectSlug());
        // include version path if this version is not preferred.
        if (!projectVersionName.equals(projectInfo.preferredVersionName())) {
            uriVariables.put("versionSlug", projectInfo.versionSlug());
        }
        uriVariables.put("docTreePath", nodePath);

        var permalink = buildRoutePathWithGivenVariables(uriVariables);

        // The old key is removed before the new one is put, so the route map keeps no stale entry
        // when the permalink changes. An unchanged permalink is simply removed and put back.
        if (permalinkDoesNotConflict(docTreeList, docTree, permalink)) {
            // remove old permalink first
            Optional.ofNullable(docTree.getStatus().getPermalink()).ifPresent(docTreeRouteMap::remove);

            docTree.getStatus().setPermalink(permalink);
            // put new permalink to route-map
            docTreeRouteMap.put(permalink, createDocTreeIdentity(docTree));
        }
        // The path annotation is written even when the permalink conflicts.
        nullSafeAnnotations(docTree).put("doc.halo.run/tree-node-path", nodePath);

        // Descendant paths contain this node's slug, so each one is recomputed and saved as a
        // separate update. Only their path annotation changes here.
        List<DocTreeNode> subTree = naryTree.findChildren(docTreeName);
        treeToList(subTree).forEach(subNode -> {
            String subNodePath = naryTree.computeNodePath(subNode.getName())
                .stream()
                .map(nameSlugMap::get)
                .collect(joining("/"));
            updateSubNodePath(subNode.getName(), subNodePath);
        });
    }

    void updateSubNodePath(String name, String nodePath) {

        // Each attempt fetches the descendant again, so a conflict is retried against its latest
        // stored version. A descendant that has disappeared is skipped.
        retryTemplate.execute(retryCallback -> {
            client.fetch(DocTree.class, name).ifPresent(docTree -> {
                nullSafeAnnotations(docTree).put("doc.halo.run/tree-node-path", nodePath);
                client.update(docTree);
            });
            return null;
        });
    }

    private static Map<String, DocTree> getLanguageNodeMap(List<DocTree> docTreeList) {
        return docTreeList.stream()
            // filter root node
            .filter(item -> StringUtils.isBlank(item.getSpec().getParent()))
            .filter(item -> !isDoc(item))
            .filter(item -> "true".equals(
                nullSafeLabels(item).get("doc.halo.run/marked-as-language")
            ))
            .collect(toMap(
                item -> item.getMetadata().getName(),
                item -> item
            ));
    }

    /**
     * The value stored in the route map under a permalink. markedAsLanguage is true only for the
     * exact label value "true".
     */
    private static DocTreeIdentity createDocTreeIdentity(DocTree docTree) {
        var docTreeName = docTree.getMetadata().getName();
        return DocTreeIdentity.builder()
            .name(docTreeName)
            .type(docTree.getSpec().getType().name())
            .versionName(docTree.getSpec().getProjectVersionName())
            .docName(docTree.getSpec().getDocName())
            .markedAsLanguage("true".equals(
                nullSafeLabels(docTree).get("doc.halo.run/marked-as-language")
            ))
            .build();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new DocTree()).build();
    }

    /**
     * Adapts a DocTree's name and parent pair to the tree walker.
     */
    static class DocTreeNode extends TreeNode<DocTreeNode> {

        public DocTreeNode(String name, String parent) {
            super(name, parent);
        }
    }

    /**
     * Any field can be null when the matching annotation or slug is absent.
     */
    @Builder
    record ProjectInfo(
        String preferredVersionName,

        String preferredLang,

        String projectSlug,

        String versionSlug
    ) {
    }
}
