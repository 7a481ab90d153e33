/*
 * Lists the tree nodes of one version by fetching every node through the extension client and
 * keeping those whose version name equals the argument.
 */
package run.halo.doc.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.DocTree;

@Component
@RequiredArgsConstructor
public class DocTreeLister {

    private final ReactiveExtensionClient client;

    public Flux<DocTree> listByVersion(String versionName) {
        return client.list(DocTree.class,
            docTree -> versionName.equals(docTree.getSpec().getProjectVersionName()), null);
    }
}
