/*
 * Looks up the versions of a project by listing every version and filtering on the project name,
 * then, for the second lookup, also on the slug.
 */
package run.halo.doc.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.ProjectVersion;

@Component
@RequiredArgsConstructor
public class ProjectVersionLister {

    private final ReactiveExtensionClient client;

    public Flux<ProjectVersion> listByProjectName(String projectName) {
        return client.list(ProjectVersion.class,
            version -> projectName.equals(version.getSpec().getProjectName()), null);
    }

    public Flux<ProjectVersion> getByProjectNameAndVersionSlug(String projectName,
        String versionSlug) {
        // Returns a Flux rather than a Mono, so two versions with the same slug in one project
        // both come back and the caller chooses between them.
        return listByProjectName(projectName)
            .filter(version -> versionSlug.equals(version.getSpec().getSlug()));
    }
}
