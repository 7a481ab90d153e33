package run.halo.app.extension.controller;

/**
 * Stands in for the Halo host: brings one extension, named in the request, to its wanted state.
 */
public interface Reconciler<R> {

    Result reconcile(R request);

    Controller setupWith(ControllerBuilder builder);

    record Request(String name) {
    }

    record Result(boolean reEnqueue) {

        public static Result doNotRetry() {
            return new Result(false);
        }
    }
}
