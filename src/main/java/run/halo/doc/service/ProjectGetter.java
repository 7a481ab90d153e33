/*
 * Finds a project by its slug: it lists every project through the extension client and keeps those
 * whose spec slug matches.
 */
package run.halo.doc.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Project;

@Component
@RequiredArgsConstructor
public class ProjectGetter {

    private final ReactiveExtensionClient client;

    /**
     * Empty when no project has the slug.
     */
    public Mono<Project> getBySlug(String slug) {
        // next() takes the first match, so when two projects share a slug one of them is returned
        // and the others are ignored.
        return client.list(Project.class, project -> slug.equals(project.getSpec().getSlug()), null)
            .next();
    }
}
