package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.model.DocWithContent;

public interface DocService {

    /**
     * The doc with its head (draft) text.
     */
    Mono<DocWithContent> getByName(String name);

    /**
     * The doc with its release text; empty when the doc is not published.
     */
    Mono<DocWithContent> getPublishedByName(String name);

    /**
     * Completes quietly when the doc is already gone.
     */
    Mono<Void> deleteByName(String name);
}
