package run.halo.app.extension.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;

/**
 * Stands in for the Halo host: runs the reconciler, one request at a time, for every create,
 * update and delete of its kind; a failed request is tried again after a second.
 */
@Slf4j
@RequiredArgsConstructor
public class Controller {

    private final Reconciler<Reconciler.Request> reconciler;

    private final Class<? extends Extension> type;

    private final ExtensionClient client;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public void start() {
        client.watch(type, name -> executor.execute(() -> reconcile(name)));
    }

    private void reconcile(String name) {
        try {
            reconciler.reconcile(new Reconciler.Request(name));
        } catch (RuntimeException e) {
            log.warn("Reconciling {} {} failed, trying again", type.getSimpleName(), name, e);
            executor.schedule(() -> reconcile(name), 1, TimeUnit.SECONDS);
        }
    }
}
