package run.halo.doc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.reactivestreams.Publisher;
import org.springframework.data.util.Predicates;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.model.DocTreeNode;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.Language;
import run.halo.doc.model.ProjectVersionSorter;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.utils.DocTreeNodeUtils;
import run.halo.doc.utils.NaryTreeWalker;

@Component
@RequiredArgsConstructor
public class DocTreeServiceImpl implements DocTreeService {

    private final ReactiveExtensionClient client;

    private final DocService docService;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeLister docTreeLister;

    @Override
    public Mono<DocTreeDetail> getByName(String docTreeName, boolean onlyPublished) {
        // An absent tree and an unpublished one under onlyPublished both end in NotFoundException,
        // so callers cannot tell the two apart.
        return client.get(DocTree.class, docTreeName)
            .filter(onlyPublished ? DocTree::isPublished : Predicates.isTrue())
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> {
                var docTreeDetail = new DocTreeDetail().setDocTree(docTree);

                var versionName = docTree.getSpec().getProjectVersionName();

                // The doc, version and tree-list joins run concurrently. Each one fills a
                // different field of docTreeDetail, so none waits on another's result.
                var publishers = new ArrayList<Publisher<?>>();
                // join doc when its a doc.
                if (DocTree.isDoc(docTree)) {
                    // If the doc lookup completes empty, docInfo stays unset and the join still
                    // completes.
                    var docInfoMono = getContentForDoc(docTree, onlyPublished)
                        .doOnNext(docTreeDetail::setDocInfo)
                        .thenReturn(docTree);
                    publishers.add(docInfoMono);
                }

                // join version
                var joinVersionMono = client.get(ProjectVersion.class, versionName)
                    .filter(onlyPublished ? ProjectVersion::isPublished : Predicates.isTrue())
                    .switchIfEmpty(
                        Mono.error(new NotFoundException("Project version not found.")))
                    .doOnNext(docTreeDetail::setCurrentVersion);

                // join tree list in version
                var joinTreeListMono =
                    populateTreeAndLanguage(docTreeName, versionName, docTreeDetail, onlyPublished);

                publishers.add(joinVersionMono);
                publishers.add(joinTreeListMono);

                // Mono.when completes only after every join finishes. An error in any of them,
                // such as a missing version, fails the whole result.
                return Mono.when(publishers).thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                // This runs after the joins, so currentVersion is already set. A project that is
                // not found leaves project unset rather than failing here.
                var projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();
                return client.get(Project.class, projectName)
                    .doOnNext(docTreeDetail::setProject)
                    .thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                var projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();

                // The version list uses the same publish filter as the tree, then is ordered by
                // ProjectVersionSorter before being stored.
                return projectVersionLister.listByProjectName(projectName)
                    .filter(onlyPublished ? ProjectVersion::isPublished : Predicates.isTrue())
                    .collectList()
                    .map(versions -> ProjectVersionSorter.of(versions).sortedVersions())
                    .doOnNext(docTreeDetail::setVersions)
                    .thenReturn(docTreeDetail);
            });
    }

    /**
     * Both branches look the doc up by the name stored in the tree's spec; only the published
     * check differs.
     */
    private Mono<DocWithContent> getContentForDoc(DocTree docTree, boolean onlyPublished) {
        if (onlyPublished) {
            return docService.getPublishedByName(docTree.getSpec().getDocName());
        }
        return docService.getByName(docTree.getSpec().getDocName());
    }

    /**
     * Populates docTree and language by projectVersion name.
     *
     * @param docTreeDetail target doc tree detail
     * @param onlyPublished whether only published tree is included
     * @return the tree nodes of the version
     */
    private Mono<List<DocTreeNode>> populateTreeAndLanguage(String docTreeName,
        String versionName, DocTreeDetail docTreeDetail, boolean onlyPublished) {
        // The trees are re-wrapped as DocTreeNode because the tree utilities take that type. The
        // useful output is what gets written into docTreeDetail; the emitted list is only passed
        // through.
        return docTreeLister.listByVersion(versionName)
            .filter(onlyPublished ? DocTree::isPublished : Predicates.isTrue())
            // TODO Efficient copy constructor
            .map(node -> new DocTreeNode()
                .setMetadata(node.getMetadata())
                .setSpec(node.getSpec())
                .setStatus(node.getStatus())
            )
            .collectList()
            .doOnNext(treeList -> {
                // Collect name-language nodes map of first level
                var langNodeMap = DocTreeNodeUtils.getNameLanguageNodeMap(treeList);
                // recreate a tree walker for other purpose
                var naryTreeWalker = NaryTreeWalker.of(treeList);

                // Null means the tree is not in this version's hierarchy, or its top-level
                // ancestor is not a language node.
                var langNode = computeCurrentLanguage(docTreeName, naryTreeWalker, langNodeMap);

                // set current language
                if (langNode != null) {
                    // Title becomes the label and slug the language code, matching how the
                    // languages list below is built.
                    var language = new Language()
                        .setLabel(langNode.getSpec().getTitle())
                        .setLanguage(langNode.getSpec().getSlug())
                        .setLink(langNode.getStatus().getPermalink());
                    docTreeDetail.setCurrentLanguage(language);
                }

                // set languages of the whole doc tree
                var languages = langNodeMap.values()
                    .stream()
                    .map(
                        node -> new Language()
                            .setLabel(node.getSpec().getTitle())
                            .setLanguage(node.getSpec().getSlug())
                            .setLink(node.getStatus().getPermalink())
                    )
                    .toList();
                // Every first-level language node is listed, even when the current tree belongs to
                // none of them.
                docTreeDetail.setLanguages(languages);

                // set doc trees after sorted
                var sortedTree = naryTreeWalker.sortBy(DocTreeNodeUtils.treeNodeComparator());
                // In language mode only the children of the current language root are exposed, so
                // the language node itself is dropped. If no root matches, the result is an empty
                // list.
                if (langNode != null) {
                    // filter doc trees by current language name
                    var subTree = sortedTree.stream()
                        .filter(rootNode -> langNode.getMetadata().getName()
                            .equals(rootNode.getMetadata().getName())
                        )
                        // filter first node with current language name
                        .findFirst()
                        .map(NaryTreeWalker.TreeNode::getChildren)
                        .orElse(List.of());

                    docTreeDetail.setDocTrees(subTree);
                } else {
                    // TODO To Research When No Language(multi language mode) in doc tree
                    docTreeDetail.setDocTrees(sortedTree);
                }
            });
    }

    /**
     * Computes current language by doc tree name in last part of path.
     *
     * @param currentNodeName doc tree name
     * @param naryTreeWalker n-ary tree
     * @param langNodeMap language map
     * @return current language node filtered language nodes map
     */
    DocTreeNode computeCurrentLanguage(String currentNodeName,
        NaryTreeWalker<DocTreeNode> naryTreeWalker,
        Map<String, DocTreeNode> langNodeMap) {
        // build path to a certain leaf and return path of all node names
        var pathTokenList = naryTreeWalker.computeNodePath(currentNodeName);

        // current tree is nonexistent in the hierarchical architecture.
        // TODO Deal with non-existent leaf nodes
        if (pathTokenList.isEmpty()) {
            return null;
        }
        // The path runs from the root down to the tree, so the first token names its top-level
        // ancestor. For example, a path of ["lang-a", "guide", "install"] yields the node keyed
        // "lang-a" when that key exists.
        var firstToken = pathTokenList.get(0);
        if (!langNodeMap.containsKey(firstToken)) {
            return null;
        }
        return langNodeMap.get(firstToken);
    }
}
