/*
 * Mirrors Doc extensions into the search index by publishing add and delete request events. For a
 * live Doc, reconcile adds a finalizer, converts the Doc to a search document, publishes an add
 * request and saves the Doc so the finalizer is stored. For a Doc under deletion that still
 * carries the finalizer, it publishes a delete request for the Doc's index id, removes the
 * finalizer and saves, which lets the deletion finish. Every run returns doNotRetry.
 */
package run.halo.doc.infra.search;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.doc.extensions.Doc;

@Component
@AllArgsConstructor
public class DocLuceneIndexReconciler implements Reconciler<Reconciler.Request> {
    /**
     * Finalizer that keeps a deleted Doc stored until a delete request for its index entry has
     * been published.
     */
    static final String FINALIZER = "manage-lucene-index";

    private final ExtensionClient client;
    private final ApplicationEventPublisher eventPublisher;
    private final DocumentConverter converter;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Doc.class, request.name())
            .ifPresent(doc -> {
                if (ExtensionUtil.isDeleted(doc)) {
                    // The delete request and the save run only when removeFinalizers reports a
                    // change, so a Doc seen again during deletion does not publish a second delete
                    // request.
                    if (ExtensionUtil.removeFinalizers(doc.getMetadata(), Set.of(FINALIZER))) {
                        eventPublisher.publishEvent(new HaloDocumentDeleteRequestEvent(this,
                            List.of(converter.haloDocId(doc))));
                        client.update(doc);
                    }
                    return;
                }

                ExtensionUtil.addFinalizers(doc.getMetadata(), Set.of(FINALIZER));

                // An empty conversion throws from orElseThrow, so on that run neither the add
                // event nor the save happens.
                var haloDoc = converter.convert(doc)
                    .blockOptional()
                    .orElseThrow();

                eventPublisher.publishEvent(
                    new HaloDocumentAddRequestEvent(this, List.of(haloDoc)));
                // Saves the finalizer, so a deleted Doc waits for its delete request.
                client.update(doc);
            });

        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Doc()).build();
    }
}
