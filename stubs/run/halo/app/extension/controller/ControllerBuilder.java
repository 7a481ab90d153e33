package run.halo.app.extension.controller;

import lombok.RequiredArgsConstructor;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;

/**
 * Stands in for the Halo host: builds the controller of one reconciler and its kind.
 */
@RequiredArgsConstructor
public class ControllerBuilder {

    private final Reconciler<Reconciler.Request> reconciler;

    private final ExtensionClient client;

    private Extension extension;

    public ControllerBuilder extension(Extension extension) {
        this.extension = extension;
        return this;
    }

    public Controller build() {
        return new Controller(reconciler, extension.getClass(), client);
    }
}
