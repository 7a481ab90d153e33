package run.halo.app.extension;

/**
 * Stands in for the Halo host: an object kept in the extension store.
 */
public interface Extension {

    Metadata getMetadata();
}
