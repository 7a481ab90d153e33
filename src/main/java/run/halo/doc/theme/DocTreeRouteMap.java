/*
 * An in-memory map from permalink to tree-node identity. It uses a ConcurrentHashMap, so it can be
 * written by the code that keeps it and read by page requests at the same time.
 */
package run.halo.doc.theme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import run.halo.doc.model.DocTreeIdentity;

/**
 * The doc tree node behind each permalink, kept by DocTreeReconciler.
 */
@Component
public class DocTreeRouteMap {

    private final Map<String, DocTreeIdentity> routes = new ConcurrentHashMap<>();

    public void put(String permalink, DocTreeIdentity identity) {
        routes.put(permalink, identity);
    }

    /**
     * Returns null when no node owns the path. The lookup matches the exact string, so a path with
     * a trailing slash is a different key.
     */
    public DocTreeIdentity get(String path) {
        return routes.get(path);
    }

    public void remove(String permalink) {
        routes.remove(permalink);
    }
}
