/*
 * Serves doc tree pages whose full request path is registered in DocTreeRouteMap, such as
 * "/docs/halo/v2/intro". The path is first checked against the "/docs/{projectSlug}/..." pattern
 * and then looked up in the route map. A hit that is not marked as a language yields a handler
 * that passes the doc tree name to DocTreeRequestHandler. Any other request gets an empty Mono, so
 * other routes can take it.
 */
package run.halo.doc.theme;

import lombok.RequiredArgsConstructor;

import org.springframework.http.server.PathContainer;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.doc.model.DocTreeIdentity;

@Component
@RequiredArgsConstructor
public class DocTreeCompositeRouterFunction implements
    RouterFunction<ServerResponse> {

    /**
     * The trailing capture-all segment lets this match any depth below the project slug.
     */
    private static final PathPattern DOC_PATTERN =
        PathPatternParser.defaultInstance.parse("/docs/{projectSlug}/{*otherParts}");

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final DocTreeRouteMap docTreeRouteMap;

    @Override
    @NonNull
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        var path = request.path();
        var pathContainer = PathContainer.parsePath(path);

        // check path pattern at first
        if (!DOC_PATTERN.matches(pathContainer)) {
            // Empty means no match, not 404, so the router chain can try other routes.
            return Mono.empty();
        }

        // Deferred so the route map is read when the result is subscribed.
        return Mono.defer(() -> {
            var docTreeIdentity = docTreeRouteMap.get(path);
            // Unknown paths and entries marked as a language are declined, leaving those URLs to
            // other routes.
            if (docTreeIdentity == null || docTreeIdentity.isMarkedAsLanguage()) {
                return Mono.empty();
            }

            // here parameter is name of doc tree
            var docTreeName = docTreeIdentity.getName();

            return Mono.just(docTreeHandler(docTreeName));
        });
    }

    /**
     * The handler captures only the doc tree name and ignores the request path.
     */
    HandlerFunction<ServerResponse> docTreeHandler(String docTreeName) {
        return request -> docTreeRequestHandler.handle(request, docTreeName);
    }
}
