/*
 * Reconciles ProjectVersion extensions. A version marked deleted has its finalizer removed, its
 * doc trees deleted and the result saved. Any other version gets the finalizer, a refreshed
 * published label, key annotations from its parent and a permalink built from its project. Its doc
 * trees are stamped so that they reconcile again, and the version is saved. When asked, the parent
 * version's doc trees, docs and snapshots are first cloned in memory under new names and then
 * created in the order trees, docs, snapshots, with rollback. Conflicting writes share one
 * RetryTemplate that retries only optimistic lock failures.
 */
package run.halo.doc.reconciler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.Ref;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.utils.DocTreeUtils;

@Component
@RequiredArgsConstructor
public class ProjectVersionReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Finalizer kept on every live version so that it cannot disappear before the deletion branch
     * of reconcile has removed its doc trees.
     */
    static final String FINALIZER = "project-protection";

    private final ExtensionClient client;
    private final DocTreeLister docTreeLister;

    /**
     * Shared by updateDocTreeWithRetry and deleteWithRetry, and used only after their first plain
     * call fails, so one write can reach six calls. It makes at most five attempts 100 ms apart,
     * and once these are used up the last OptimisticLockingFailureException is rethrown.
     */
    private final RetryTemplate retryTemplate =
        RetryTemplate.builder()
            .maxAttempts(5)
            .fixedBackoff(100)
            .retryOn(OptimisticLockingFailureException.class)
            .build();

    /**
     * The JSON deep copy keeps spec, labels and annotations, and the fresh random UUID name lets
     * the copy be created as a separate Doc beside the original.
     */
    static Doc copyDoc(Doc existingDoc) {
        var newDoc = JsonUtils.deepCopy(existingDoc);
        newDoc.getMetadata().setName(UUID.randomUUID().toString());
        return newDoc;
    }

    /**
     * Overwritten on each pass, so the label stays "true" or "false" in step with spec.publish.
     */
    static void updateLabels(ProjectVersion version) {
        var labels = MetadataUtil.nullSafeLabels(version);
        labels.put("doc.halo.run/published",
            String.valueOf(version.getSpec().isPublish()));
    }

    @Override
    public Result reconcile(Request request) {
        // A version that no longer exists is ignored; every path that does not throw ends in
        // doNotRetry.
        client.fetch(ProjectVersion.class, request.name())
            .ifPresent(version -> {
                if (ExtensionUtil.isDeleted(version)) {
                    // removeFinalizers is true only when the finalizer was present, so cleanup
                    // runs once. Doc trees are deleted before the update, so if a deletion throws,
                    // the finalizer removal is not saved and the version stays.
                    if (ExtensionUtil.removeFinalizers(version.getMetadata(),
                        Set.of(FINALIZER)
                    )) {
                        deleteRelatedExtensions(version);
                        client.update(version);
                    }
                    return;
                }

                // The finalizer and every change below are persisted together by the single update
                // at the end.
                ExtensionUtil.addFinalizers(version.getMetadata(), Set.of(FINALIZER));
                updateLabels(version);

                // Copy some annotations from parent version.
                copyKeyAnnotationsFromParentVersion(version.getSpec().getParentVersion(), version);

                var annotations = MetadataUtil.nullSafeAnnotations(version);
                // A one-shot flag: the copy runs first, and the removal is saved only if the copy
                // and the final update succeed. An exception leaves the flag set for the next
                // pass.
                if ("true".equals(
                    annotations.get("doc.halo.run/copy-from-pre-version"))
                ) {
                    copyDocTreeFromPreVersion(version.getMetadata().getName(),
                        version.getSpec().getParentVersion()
                    );
                    annotations.remove("doc.halo.run/copy-from-pre-version");
                }

                // Reset parentVersion if it's the same as the version name
                if (version.getMetadata().getName().equals(version.getSpec().getParentVersion())) {
                    version.getSpec().setParentVersion(null);
                }

                // Readiness is set on each successful pass, not only on the first one.
                version.getStatus().setReadiness(true);
                // This must follow updateLabels because it writes the marked-as-preferred label
                // that it then reads.
                generateAndSetPermalink(version);
                // Doc trees are written before the version update, so they are touched even if
                // that update later conflicts.
                triggerDocTreeChanges(version);
                client.update(version);
            });
        return Result.doNotRetry();
    }

    /**
     * Nothing is copied for a blank or missing parent. When the parent lacks one of the three
     * annotations, a null value is put under that key.
     */
    void copyKeyAnnotationsFromParentVersion(String parentVersionName, ProjectVersion version) {
        if (StringUtils.isBlank(parentVersionName)) {
            return;
        }
        client.fetch(ProjectVersion.class, parentVersionName)
            .ifPresent(parentVersion -> {
                var parentAnnotations = MetadataUtil.nullSafeAnnotations(parentVersion);
                var annotations = MetadataUtil.nullSafeAnnotations(version);

                // Copy key annotations
                annotations.put(
                    "doc.halo.run/preferred-language",
                    parentAnnotations.get("doc.halo.run/preferred-language"));
                annotations.put(
                    "doc.halo.run/preferred-version",
                    parentAnnotations.get("doc.halo.run/preferred-version"));
                annotations.put(
                    "doc.halo.run/project-slug",
                    parentAnnotations.get("doc.halo.run/project-slug"));
            });
    }

    /**
     * Each pass writes a new Instant.now() ISO-8601 string, so the annotation always changes and
     * every listed tree gets a real update. An empty listing gives an empty list and writes
     * nothing.
     */
    void triggerDocTreeChanges(ProjectVersion version) {
        // Trigger doc tree reconfiguration by updating its annotations
        List<DocTree> docTrees =
            docTreeLister.listByVersion(version.getMetadata().getName()).collectList()
                .blockOptional().orElse(List.of());
        for (DocTree docTree : docTrees) {
            var annotations = MetadataUtil.nullSafeAnnotations(docTree);
            annotations.put("doc.halo.run/last-config-update", Instant.now().toString());
            updateDocTreeWithRetry(docTree);
        }
    }

    /**
     * Only the first update is plain; a conflict switches to the retried path, which keeps the
     * local spec and annotations.
     */
    private void updateDocTreeWithRetry(DocTree docTree) {
        try {
            client.update(docTree);
        } catch (OptimisticLockingFailureException e) {
            // Each retry refetches the resource version and status and keeps the local annotation
            // changes. If the doc tree is gone, nothing is written.
            retryTemplate.execute(retryCallback -> {
                client.fetch(DocTree.class, docTree.getMetadata().getName())
                    .ifPresent(latest -> {
                        // Make sure to use the latest version.
                        docTree.getMetadata().setVersion(latest.getMetadata().getVersion());
                        docTree.setStatus(latest.getStatus());
                        client.update(docTree);
                    });
                return null;
            });
        }
    }

    /**
     * Only the doc trees listed under this version name are deleted, each with the same conflict
     * retry.
     */
    void deleteRelatedExtensions(ProjectVersion version) {
        String versionName = version.getMetadata().getName();
        List<DocTree> docTrees = docTreeLister.listByVersion(versionName).collectList()
            .blockOptional().orElse(List.of());
        docTrees.forEach(this::deleteWithRetry);
    }

    /**
     * If the project is missing, the preferred label and the permalink keep their old values. For
     * example, slug "halo" with version slug "v2" gives the variables {projectSlug=halo,
     * versionSlug=v2}, while a preferred version passes only projectSlug.
     */
    void generateAndSetPermalink(ProjectVersion version) {
        String versionName = version.getMetadata().getName();
        client.fetch(Project.class, version.getSpec().getProjectName())
            .ifPresent(project -> {
                String projectSlug = project.getSpec().getSlug();
                var labels = MetadataUtil.nullSafeLabels(version);
                Project.VersionRef versionRef = project.getSpec().getPreferredVersionRef();
                labels.put("doc.halo.run/marked-as-preferred",
                    String.valueOf(versionRef != null && versionName.equals(versionRef.getName())));

                // Capacity 2 with load factor 1 holds both possible entries without resizing.
                HashMap<String, String> uriVariables = new HashMap<>(2, 1f);
                uriVariables.put("projectSlug", projectSlug);
                // If it is marked as preferred, the version slug will not be appended to the path
                if (!"true".equals(labels.get("doc.halo.run/marked-as-preferred"))) {
                    uriVariables.put("versionSlug", version.getSpec().getSlug());
                }

                String permalink = DocTreeUtils.buildRoutePathWithGivenVariables(uriVariables);
                version.getStatus().setPermalink(permalink);
            });
    }

    /**
     * Everything to create is built first by copyTreeAndDocs, so a failure while building creates
     * nothing.
     */
    void copyDocTreeFromPreVersion(String versionName, String parentVersion) {
        DocAndTrees treeAndDocs = copyTreeAndDocs(versionName, parentVersion);
        var docTrees = treeAndDocs.docTrees();
        var docs = treeAndDocs.docs();
        var snapshots = treeAndDocs.snapshots();

        // Store created resources for rollback in case of failure
        final ArrayList<DocTree> createdDocTrees = new ArrayList<>();
        final ArrayList<Doc> createdDocs = new ArrayList<>();
        final ArrayList<Snapshot> createdSnapshots = new ArrayList<>();
        try {
            // Create DocTree, Doc, and Snapshot
            for (DocTree docTree : docTrees) {
                client.create(docTree);
                createdDocTrees.add(docTree);
            }
            for (Doc doc : docs) {
                client.create(doc);
                createdDocs.add(doc);
            }
            for (Snapshot snapshot : snapshots) {
                client.create(snapshot);
                createdSnapshots.add(snapshot);
            }
        } catch (Throwable e) {
            // Rollback by deleting all created resources
            createdDocTrees.forEach(this::deleteWithRetry);
            createdDocs.forEach(this::deleteWithRetry);
            createdSnapshots.forEach(this::deleteWithRetry);
            throw e;
        } finally {
            // The lists are local, so clearing them only drops references after success or
            // rollback.
            createdDocTrees.clear();
            createdDocs.clear();
            createdSnapshots.clear();
        }
    }

    /**
     * The retry fetches by the runtime class of the extension, so one method serves DocTree, Doc
     * and Snapshot.
     */
    void deleteWithRetry(Extension extension) {
        try {
            client.delete(extension);
        } catch (OptimisticLockingFailureException e) {
            // Each retry deletes the latest stored copy; one that is gone is skipped. Only
            // optimistic lock failures are retried.
            retryTemplate.execute(retryCallback -> {
                client.fetch(extension.getClass(), extension.getMetadata().getName())
                    .ifPresent(client::delete);
                return null;
            });
        }
    }

    /**
     * block() may return null; CollectionUtils.isEmpty treats that like an empty list, as it does
     * a blank parent.
     */
    DocAndTrees copyTreeAndDocs(String currentVersionName, String parentVersion) {
        if (StringUtils.isBlank(parentVersion)) {
            return DocAndTrees.empty();
        }
        List<DocTree> existingDocTrees = docTreeLister.listByVersion(parentVersion)
            .collectList().block();
        if (CollectionUtils.isEmpty(existingDocTrees)) {
            return DocAndTrees.empty();
        }
        // The DOC-type trees returned here still name the parent's docs until copyDocsByTree
        // rewrites them.
        List<DocTree> copiedDocTrees =
            DocTreeUtils.copyDocTreeList(currentVersionName, existingDocTrees);
        List<Doc> copiedDocs = copyDocsByTree(copiedDocTrees);

        var snapshotToCreate = new ArrayList<Snapshot>();
        // Head "s1" with release "s2" yields two new snapshots. Head and release both "s1" yield
        // one copy "u1", and both fields point to "u1". With a null release and head "s1", the
        // release stays null.
        for (Doc copiedDoc : copiedDocs) {
            var releasedSnapshot = copiedDoc.getSpec().getReleaseSnapshot();
            final var headSnapshot = copiedDoc.getSpec().getHeadSnapshot();

            // The Ref is taken from the copied doc, so each new snapshot's subjectRef names the
            // new doc, not the parent's doc.
            var newDocRef = Ref.of(copiedDoc);
            copySnapshotByName(headSnapshot, newDocRef)
                .ifPresent(newSnapshot -> {
                    copiedDoc.getSpec().setHeadSnapshot(newSnapshot.getMetadata().getName());
                    snapshotToCreate.add(newSnapshot);
                });

            if (!StringUtils.equals(releasedSnapshot, headSnapshot)) {
                copySnapshotByName(releasedSnapshot, newDocRef)
                    .ifPresent(newSnapshot -> {
                        copiedDoc.getSpec().setReleaseSnapshot(newSnapshot.getMetadata().getName());
                        snapshotToCreate.add(newSnapshot);
                    });
            } else {
                // Set the head snapshot as the release snapshot if they are the same
                // Prevents creating the snapshot again
                copiedDoc.getSpec().setReleaseSnapshot(copiedDoc.getSpec().getHeadSnapshot());
            }
        }

        return new DocAndTrees(copiedDocTrees, copiedDocs, snapshotToCreate);
    }


    /**
     * A blank name or a snapshot not found gives empty, and the caller then keeps the old field
     * value. Otherwise the copy gets a random UUID name and the given subject.
     */
    Optional<Snapshot> copySnapshotByName(String snapshotName, Ref docRef) {
        if (StringUtils.isBlank(snapshotName)) {
            return Optional.empty();
        }
        return client.fetch(Snapshot.class, snapshotName)
            .map(snapshot -> {
                var newSnapshot = JsonUtils.deepCopy(snapshot);
                newSnapshot.getMetadata().setName(UUID.randomUUID().toString());
                newSnapshot.getSpec().setSubjectRef(docRef);
                return newSnapshot;
            });
    }

    /**
     * Two lookups are built from DOC-type trees only: old doc name to new tree name, and new tree
     * name to tree.
     */
    private List<Doc> copyDocsByTree(List<DocTree> copiedDocTrees) {
        var docNameDocTreeNameMap = new HashMap<String, String>();
        var docNames = new ArrayList<String>();
        for (DocTree copiedDocTree : copiedDocTrees) {
            if (DocTree.Type.DOC.equals(copiedDocTree.getSpec().getType())) {
                String docName = copiedDocTree.getSpec().getDocName();
                docNames.add(docName);
                docNameDocTreeNameMap.put(docName, copiedDocTree.getMetadata().getName());
            }
        }

        Map<String, DocTree> treeNameDocTreeMap = copiedDocTrees.stream()
            .collect(HashMap::new, (map, docTree) -> {
                if (DocTree.Type.DOC.equals(docTree.getSpec().getType())) {
                    map.put(docTree.getMetadata().getName(), docTree);
                }
            }, HashMap::putAll);

        var listOptions = new ListOptions();
        // All referenced docs are fetched in one query. A doc not found is simply absent from the
        // result, so it gets no copy.
        listOptions.setFieldSelector(FieldSelector.of(QueryFactory.in("metadata.name", docNames)));
        return client.listAll(Doc.class, listOptions, Sort.unsorted())
            .stream()
            .map(existingDoc -> {
                var oldDocName = existingDoc.getMetadata().getName();

                var newDoc = copyDoc(existingDoc);

                // Update doc tree name and doc name
                String docTreeName = docNameDocTreeNameMap.get(oldDocName);
                newDoc.getSpec().setDocTreeName(docTreeName);

                var docTree = treeNameDocTreeMap.get(docTreeName);
                // This mutates the tree inside copiedDocTrees, which must happen before the trees
                // are created so that they point at the new doc names.
                docTree.getSpec().setDocName(newDoc.getMetadata().getName());
                return newDoc;
            })
            .toList();
    }

    /**
     * Reconcile requests come from ProjectVersion changes alone.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new ProjectVersion())
            .build();
    }

    /**
     * The lists in empty() are immutable, so every create loop in copyDocTreeFromPreVersion runs
     * zero times.
     */
    record DocAndTrees(List<DocTree> docTrees, List<Doc> docs, List<Snapshot> snapshots) {
        public static DocAndTrees empty() {
            return new DocAndTrees(List.of(), List.of(), List.of());
        }
    }
}
