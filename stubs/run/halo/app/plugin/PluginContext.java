package run.halo.app.plugin;

import lombok.Data;

/**
 * Stands in for the Halo host: the running plugin's name and version, from its plugin.yaml.
 */
@Data
public class PluginContext {

    private final String name;

    private final String version;
}
