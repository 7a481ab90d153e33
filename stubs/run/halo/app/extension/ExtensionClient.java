/*
 * Unlike Halo's client, which stores extensions in its database, this one keeps them in per-class
 * maps in memory, so nothing outlasts the process.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.infra.utils.JsonUtils;

/**
 * Stands in for the Halo host: the in-memory extension store. Every read hands out a copy, every
 * write checks the version, and watchers hear of each change outside the status.
 */
@Component
public class ExtensionClient {

    @SuppressWarnings("rawtypes")
    private static final Map<String, Function<Metadata, Comparable>> SORT_KEYS = Map.of(
        "metadata.name", Metadata::getName,
        "metadata.creationTimestamp", Metadata::getCreationTimestamp);

    private final Map<Class<?>, Map<String, Extension>> store = new HashMap<>();

    private final Map<Class<?>, List<Consumer<String>>> watchers = new ConcurrentHashMap<>();

    public synchronized <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(items(type).get(name)).map(type::cast).map(JsonUtils::deepCopy);
    }

    public synchronized <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        var stream = items(type).values().stream().map(type::cast)
            .filter(predicate == null ? extension -> true : predicate)
            .map(JsonUtils::deepCopy);
        return (comparator == null ? stream : stream.sorted(comparator)).toList();
    }

    /**
     * Unlike Halo's indexed listing, this one sorts only by metadata.name and
     * metadata.creationTimestamp and filters with the field selector by scanning every item.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        Comparator<E> comparator = (a, b) -> 0;
        for (Sort.Order order : sort) {
            var key = SORT_KEYS.get(order.getProperty());
            Comparator<E> byKey = Comparator.comparing(e -> (Comparable) key.apply(e.getMetadata()));
            comparator = comparator.thenComparing(order.isDescending() ? byKey.reversed() : byKey);
        }
        var selector = options.getFieldSelector();
        return list(type, selector == null ? null : selector.query()::matches, comparator);
    }

    public synchronized <E extends Extension> E create(E extension) {
        var copy = JsonUtils.deepCopy(extension);
        var metadata = copy.getMetadata();
        if (items(copy.getClass()).containsKey(metadata.getName())) {
            throw new DuplicateKeyException("Extension exists: " + metadata.getName());
        }
        metadata.setCreationTimestamp(Instant.now());
        metadata.setDeletionTimestamp(null);
        metadata.setVersion(0L);
        items(copy.getClass()).put(metadata.getName(), copy);
        notifyWatchers(copy);
        return JsonUtils.deepCopy(copy);
    }

    public synchronized <E extends Extension> E update(E extension) {
        var name = extension.getMetadata().getName();
        var stored = items(extension.getClass()).get(name);
        if (stored == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Extension not found: " + name);
        }
        var storedMetadata = stored.getMetadata();
        if (!storedMetadata.getVersion().equals(extension.getMetadata().getVersion())) {
            throw new OptimisticLockingFailureException("Stale version of " + name);
        }
        var copy = JsonUtils.deepCopy(extension);
        copy.getMetadata().setCreationTimestamp(storedMetadata.getCreationTimestamp());
        copy.getMetadata().setDeletionTimestamp(storedMetadata.getDeletionTimestamp());
        JsonNode before = JsonUtils.mapper().valueToTree(stored);
        JsonNode after = JsonUtils.mapper().valueToTree(copy);
        if (before.equals(after)) {
            return JsonUtils.deepCopy(extension);
        }
        copy.getMetadata().setVersion(storedMetadata.getVersion() + 1);
        save(copy);
        // A change of status alone wakes no controller, or a reconciler that writes its status
        // would run forever.
        ((ObjectNode) before).remove("status");
        ((ObjectNode) after).remove("status");
        if (!before.equals(after)) {
            notifyWatchers(copy);
        }
        return JsonUtils.deepCopy(copy);
    }

    /**
     * Marks the extension deleted; it leaves the store once it has no finalizers.
     */
    public synchronized <E extends Extension> void delete(E extension) {
        var stored = items(extension.getClass()).get(extension.getMetadata().getName());
        if (stored == null || stored.getMetadata().getDeletionTimestamp() != null) {
            return;
        }
        stored.getMetadata().setDeletionTimestamp(Instant.now());
        stored.getMetadata().setVersion(stored.getMetadata().getVersion() + 1);
        save(stored);
        notifyWatchers(stored);
    }

    public void watch(Class<? extends Extension> type, Consumer<String> watcher) {
        watchers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(watcher);
    }

    private void save(Extension extension) {
        var metadata = extension.getMetadata();
        var items = items(extension.getClass());
        if (metadata.getDeletionTimestamp() != null
            && (metadata.getFinalizers() == null || metadata.getFinalizers().isEmpty())) {
            items.remove(metadata.getName());
        } else {
            items.put(metadata.getName(), extension);
        }
    }

    private void notifyWatchers(Extension extension) {
        watchers.getOrDefault(extension.getClass(), List.of())
            .forEach(watcher -> watcher.accept(extension.getMetadata().getName()));
    }

    private Map<String, Extension> items(Class<?> type) {
        return store.computeIfAbsent(type, key -> new LinkedHashMap<>());
    }
}
