package run.halo.app.plugin;

/**
 * Stands in for the Halo host: a plugin the host starts and stops.
 */
public abstract class BasePlugin {

    public void start() {
    }

    public void stop() {
    }
}
