/*
 * Keeps each project's status count of docs in step with its preferred version. Two async event
 * listeners each run a recount inside a retry template that repeats on optimistic-lock conflicts.
 * A doc-tree node change is traced through the node's project version to the owning project, while
 * a preferred-version change names the project directly. The recount fetches the project, counts
 * the doc nodes listed for its preferred version, writes that number into the status and saves the
 * project. Nothing is written when the project, the version or a non-blank preferred version
 * reference is missing.
 */
package run.halo.doc.event;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.lang.NonNull;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;

@Component
@AllArgsConstructor
public class ProjectTotalDocsUpdater {
    /**
     * Up to 5 attempts, 100 ms apart, retried only on OptimisticLockingFailureException. Each
     * attempt runs the whole recount again, including the fetch, so a retry works on the freshly
     * stored project rather than the stale copy.
     */
    private final RetryTemplate retryTemplate = RetryTemplate.builder()
            .maxAttempts(5)
            .fixedBackoff(100)
            .retryOn(OptimisticLockingFailureException.class)
            .build();

    private final DocTreeLister docTreeLister;

    private final ExtensionClient client;

    @Async
    @EventListener(DocTreeNodeChangedEvent.class)
    public void onDocTreeNodeChanged(@NonNull DocTreeNodeChangedEvent event) {
        retryTemplate.execute(retryCallback -> {
            updateTotalDocs(event);
            return null;
        });
    }

    @Async
    @EventListener(PreferVersionChangedEvent.class)
    public void onPreferVersionChanged(@NonNull PreferVersionChangedEvent event) {
        retryTemplate.execute(retryCallback -> {
            recountTotalDocs(event.getProjectName());
            return null;
        });
    }

    private void recountTotalDocs(String projectName) {
        client.fetch(Project.class, projectName).ifPresent(project -> {
            var preferredVersionRef = project.getSpec().getPreferredVersionRef();
            if (preferredVersionRef == null || StringUtils.isBlank(preferredVersionRef.getName())) {
                return;
            }
            var preferredVersionName = preferredVersionRef.getName();
            // Only nodes passing DocTree.isDoc are counted, and blockOptional waits for the count
            // with 0 as the fallback. For example, five listed nodes of which three pass isDoc
            // give totalDocs 3.
            var docCount = docTreeLister.listByVersion(preferredVersionName)
                .filter(DocTree::isDoc)
                .count()
                .blockOptional()
                .orElse(0L);

            project.getStatus().setTotalDocs(docCount.intValue());
            client.update(project);
        });
    }

    /**
     * Public and without its own retry; the listener wraps it in the retry template.
     */
    public void updateTotalDocs(DocTreeNodeChangedEvent event) {
        var docTree = event.getDocTree();
        var versionName = docTree.getSpec().getProjectVersionName();
        client.fetch(ProjectVersion.class, versionName)
            .ifPresent(projectVersion -> recountTotalDocs(projectVersion.getSpec().getProjectName()));
    }
}
