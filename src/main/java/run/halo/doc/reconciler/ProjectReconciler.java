/*
 * Reconciles Project extensions. For a live project it adds a finalizer and sets the permalink to
 * "/docs/" plus the slug. It copies the preferred version, preferred language and project slug
 * onto every version of the project, which DocTreeReconciler later reads. It publishes
 * PreferVersionChangedEvent when the preferred version differs from the one remembered in the
 * project's label, then updates that label and saves. The comparison must run before the label is
 * overwritten. For a project under deletion it removes the finalizer, deletes all the project's
 * versions and saves.
 */
package run.halo.doc.reconciler;

import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.MetadataUtil.nullSafeAnnotations;
import static run.halo.app.extension.MetadataUtil.nullSafeLabels;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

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
import run.halo.doc.event.PreferVersionChangedEvent;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectVersionLister;

@Component
@AllArgsConstructor
public class ProjectReconciler implements Reconciler<Reconciler.Request> {
    static final String FINALIZER = "doc.halo.run/project-protection";

    private final ExtensionClient client;

    private final ProjectVersionLister projectVersionLister;

    private final ApplicationEventPublisher eventPublisher;

    private final RetryTemplate retryTemplate = RetryTemplate.builder()
        .maxAttempts(5)
        .fixedBackoff(100)
        .retryOn(OptimisticLockingFailureException.class)
        .build();

    @Override
    public Result reconcile(Request request) {
        client.fetch(Project.class, request.name())
            .ifPresent(project -> {
                if (isDeleted(project)) {
                    // Runs only when the finalizer was present, so the versions are deleted once.
                    if (ExtensionUtil.removeFinalizers(project.getMetadata(), Set.of(FINALIZER))) {
                        deleteRelatedExtensions(project);
                        client.update(project);
                    }
                    return;
                }

                ExtensionUtil.addFinalizers(project.getMetadata(), Set.of(FINALIZER));
                project.getStatus().setPermalink(generatePermalink(project));
                refreshProjectVersion(project);

                // The label still holds the previous preferred version here. On the first run the
                // label is absent (null), so a set preferred version fires the event, while no
                // preferred version on either side fires nothing.
                if (preferredVersionChanged(project)) {
                    eventPublisher.publishEvent(new PreferVersionChangedEvent(this,
                        project.getMetadata().getName()));
                }
                // The value saved here is the baseline that the next run compares against.
                nullSafeLabels(project).put("doc.halo.run/preferred-version",
                    getPreferredVersionName(project));
                client.update(project);
            });
        // do not need to retry often
        return null;
    }

    /**
     * Each version is saved on its own with conflict handling. One version failing after its
     * retries stops the versions after it and the project save.
     */
    void refreshProjectVersion(Project project) {
        List<ProjectVersion> versions = listVersionByProject(project.getMetadata().getName());
        var preferredVersionName = getPreferredVersionName(project);
        for (ProjectVersion version : versions) {
            nullSafeAnnotations(version).put("doc.halo.run/preferred-version",
                preferredVersionName);
            nullSafeAnnotations(version).put("doc.halo.run/preferred-language",
                project.getSpec().getPreferredLanguage());
            nullSafeAnnotations(version).put("doc.halo.run/project-slug",
                project.getSpec().getSlug());
            // "true" only for the version whose name equals the preferred name. With no preferred
            // reference every version gets "false".
            nullSafeLabels(version).put("doc.halo.run/marked-as-preferred",
                String.valueOf(version.getMetadata().getName().equals(preferredVersionName)));
            updateVersionWithRetry(version);
        }
    }

    boolean preferredVersionChanged(Project project) {
        var oldPreferredVersion =
            nullSafeLabels(project).get("doc.halo.run/preferred-version");
        var newPreferredVersion = getPreferredVersionName(project);
        return !StringUtils.equals(oldPreferredVersion, newPreferredVersion);
    }

    String generatePermalink(Project project) {
        return "/docs/" + project.getSpec().getSlug();
    }

    private List<ProjectVersion> listVersionByProject(String projectName) {
        return projectVersionLister.listByProjectName(projectName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
    }

    /**
     * On conflict this copies the latest stored version number and status onto the local copy and
     * saves it again, so the local annotations and labels replace whatever was written
     * concurrently, while the status the version reconciler wrote is kept.
     */
    private void updateVersionWithRetry(ProjectVersion version) {
        // The first save is tried without retry. Only a conflict enters the retry template, which
        // allows up to 5 attempts 100 ms apart, and a version deleted in the meantime is skipped.
        try {
            client.update(version);
        } catch (OptimisticLockingFailureException e) {
            retryTemplate.execute(retryCallback -> {
                client.fetch(ProjectVersion.class, version.getMetadata().getName())
                    .ifPresent(latest -> {
                        version.getMetadata().setVersion(latest.getMetadata().getVersion());
                        version.setStatus(latest.getStatus());
                        client.update(version);
                    });
                return null;
            });
        }
    }

    String getPreferredVersionName(Project project) {
        var versionRef = project.getSpec().getPreferredVersionRef();
        // A missing reference gives null, which preferredVersionChanged and the label write both
        // accept.
        return versionRef == null ? null : versionRef.getName();
    }

    void deleteRelatedExtensions(Project project) {
        // Selects versions by the projectName in their spec rather than by label.
        client.list(ProjectVersion.class, version -> project.getMetadata().getName()
                .equals(version.getSpec().getProjectName()), null)
            .forEach(client::delete);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Project())
            .build();
    }
}
