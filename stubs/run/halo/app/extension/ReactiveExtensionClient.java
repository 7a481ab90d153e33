/*
 * Wraps a blocking extension client so each call runs only on subscription; fetch completes empty
 * when absent, while get fails with 404.
 */
package run.halo.app.extension;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Stands in for the Halo host: the reactive face of the in-memory extension store.
 */
@Component
@RequiredArgsConstructor
public class ReactiveExtensionClient {

    private final ExtensionClient client;

    /**
     * Completes empty when the extension is absent.
     */
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> client.fetch(type, name).orElse(null));
    }

    /**
     * Fails with 404 when the extension is absent.
     */
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> new ResponseStatusException(
            HttpStatus.NOT_FOUND, type.getSimpleName() + " not found: " + name)));
    }

    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(client.list(type, predicate, comparator)));
    }

    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(client.listAll(type, options, sort)));
    }

    public <E extends Extension> Mono<Void> delete(E extension) {
        return Mono.fromRunnable(() -> client.delete(extension));
    }
}
