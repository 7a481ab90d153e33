/*
 * Loads a doc by name and joins it with the text of one of its snapshots: the head snapshot for
 * the draft view, the release snapshot for the published view. Deletion looks the doc up before
 * deleting it.
 */
package run.halo.doc.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.service.DocService;

@Component
@RequiredArgsConstructor
public class DocServiceImpl implements DocService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<DocWithContent> getByName(String name) {
        return client.get(Doc.class, name)
            .flatMap(doc -> withContent(doc, doc.getSpec().getHeadSnapshot()));
    }

    @Override
    public Mono<DocWithContent> getPublishedByName(String name) {
        // The publish flag is checked before any snapshot is read, so an unpublished doc yields
        // empty even when it names a release snapshot.
        return client.get(Doc.class, name)
            .filter(Doc::isPublished)
            .flatMap(doc -> withContent(doc, doc.getSpec().getReleaseSnapshot()));
    }

    @Override
    public Mono<Void> deleteByName(String name) {
        // When fetch finds no doc, the delete step is skipped and the Mono completes empty, which
        // meets the interface's rule for a doc that is already gone.
        return client.fetch(Doc.class, name).flatMap(client::delete);
    }

    private Mono<DocWithContent> withContent(Doc doc, String snapshotName) {
        // A missing snapshot still yields the doc, with null text, so the caller never loses the
        // doc because its snapshot is absent.
        return client.fetch(Snapshot.class, snapshotName)
            .map(snapshot -> new DocWithContent(doc, snapshot.getSpec().getContent()))
            .defaultIfEmpty(new DocWithContent(doc, null));
    }
}
