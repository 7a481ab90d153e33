/*
 * Resolves a doc tree name to its detail, optionally published only.
 */
package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.model.DocTreeDetail;

public interface DocTreeService {

    Mono<DocTreeDetail> getByName(String docTreeName, boolean onlyPublished);
}
