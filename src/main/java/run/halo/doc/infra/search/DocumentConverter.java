package run.halo.doc.infra.search;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.service.DocService;

@Component
@RequiredArgsConstructor
public class DocumentConverter {

    private final ReactiveExtensionClient client;

    private final DocService docService;

    /**
     * Title and permalink come from the doc's tree node, the text from its release snapshot when
     * published and its head snapshot otherwise. Empty while the tree node is missing or not yet
     * reconciled, as it has no permalink before that.
     */
    public Mono<HaloDocument> convert(Doc doc) {
        var name = doc.getMetadata().getName();
        var content = Doc.isPublished(doc)
            ? docService.getPublishedByName(name) : docService.getByName(name);
        return client.fetch(DocTree.class, doc.getSpec().getDocTreeName())
            .filter(docTree -> docTree.getStatus().getObservedVersion() != null)
            .zipWith(content, (docTree, docWithContent) -> new HaloDocument()
                .setId(haloDocId(doc))
                .setTitle(docTree.getSpec().getTitle())
                .setContent(docWithContent.getContent())
                .setPermalink(docTree.getStatus().getPermalink())
                .setPublished(Doc.isPublished(doc)));
    }

    public String haloDocId(Doc doc) {
        return "doc." + doc.getMetadata().getName();
    }
}
