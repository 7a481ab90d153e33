/*
 * Registers the plugin's four extension kinds with the host's scheme manager when the plugin
 * starts, and unregisters them when it stops. Both lifecycle methods walk the same list, so any
 * kind added to it is registered and removed together.
 */
package run.halo.doc;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Extension;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * The plugin's start: registers its extension kinds with the host.
 */
@Component
@RequiredArgsConstructor
public class DocPlugin extends BasePlugin {

    private static final List<Class<? extends Extension>> KINDS =
        List.of(Project.class, ProjectVersion.class, DocTree.class, Doc.class);

    private final SchemeManager schemeManager;

    @Override
    public void start() {
        KINDS.forEach(schemeManager::register);
    }

    @Override
    public void stop() {
        // Once a kind is unregistered, the host API no longer serves stored objects of that kind;
        // DocPluginTest checks this by getting a 404 for a project it had just saved.
        KINDS.forEach(schemeManager::unregister);
    }
}
