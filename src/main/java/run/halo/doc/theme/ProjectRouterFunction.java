/*
 * Registers the GET routes under /docs. The bare /docs path lists all projects with the "docs"
 * template. The project, project-version and project-version-language routes each narrow down to
 * one doc tree through getFirstDocTreeNode. That tree's name is then handed to
 * DocTreeRequestHandler to render. When a step finds nothing, those routes raise
 * NotFoundException.
 */
package run.halo.doc.theme;

import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.DocTreeNode;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.ProjectGetter;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.utils.DocTreeNodeUtils;
import run.halo.doc.utils.NaryTreeWalker;

@Component
@RequiredArgsConstructor
public class ProjectRouterFunction {

    private final ProjectGetter projectGetter;

    private final DocTreeLister docTreeLister;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final ReactiveExtensionClient client;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    @Bean
    public RouterFunction<ServerResponse> projectRouterFunction() {
        // path("").or(path("/")) makes both "/docs" and "/docs/" list projects. Each deeper
        // pattern adds one segment: project slug, version slug, then language slug.
        return RouterFunctions.route()
            .nest(path("/docs"), builder -> builder
                .GET(path("").or(path("/")), this::listAllProject)
                .GET("/{projectSlug}", this::projectHandler)
                .GET("/{projectSlug}/{versionSlug}", this::projectVersionHandler)
                .GET("/{projectSlug}/{versionSlug}/{lang}", this::projectVersionLangHandler)
            )
            .build();
    }

    /**
     * Projects come newest first by creation time, with ties broken by name in descending order.
     */
    private Mono<ServerResponse> listAllProject(ServerRequest request) {
        return client.listAll(Project.class, new ListOptions(),
                Sort.by(Sort.Order.desc("metadata.creationTimestamp"), Sort.Order.desc("metadata.name")))
            .collectList()
            .flatMap(projects -> renderDocs(request, projects));
    }

    /**
     * The model holds the project list plus a "plugin" map with the same shape
     * DocTreeRequestHandler adds.
     */
    private Mono<ServerResponse> renderDocs(ServerRequest request, List<Project> projects) {
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "docs")
            .flatMap(templateName -> ServerResponse.ok()
                .render(templateName, Map.of("projects", projects,
                        "plugin", Map.of("name", pluginContext.getName(),
                            "version", pluginContext.getVersion())
                    )
                )
            );
    }

    /**
     * The project is found by slug. next() takes only the first published version with the given
     * slug. The language comes from the URL instead of the project's preferred language.
     */
    private Mono<ServerResponse> projectVersionLangHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");
        var lang = request.pathVariable("lang");

        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> {
                var projectName = project.getMetadata().getName();
                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next();
            })
            .flatMap(version -> {
                var versionName = version.getMetadata().getName();
                return getFirstDocTreeNode(versionName, lang);
            })
            // when matches nothing
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName()));
    }

    /**
     * Same chain as the language route, except that the language comes from the project's
     * preferred language. If that language is null or blank, getFirstDocTreeNode falls back to the
     * first sorted root.
     */
    private Mono<ServerResponse> projectVersionHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");

        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> {
                var lang = project.getSpec().getPreferredLanguage();

                var projectName = project.getMetadata().getName();

                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next()
                    .flatMap(projectVersion -> {
                        var versionName = projectVersion.getMetadata().getName();
                        return getFirstDocTreeNode(versionName, lang);
                    });
            })
            // when matches nothing
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName()));
    }

    // fetch the first doc tree of language list
    @SuppressWarnings("UnstableApiUsage")
    private Mono<DocTree> getFirstDocTreeNode(String versionName, String langSlug) {
        // All trees of the version are wrapped as DocTreeNode so NaryTreeWalker can assemble the
        // hierarchy. No publish filter is applied at this point.
        return docTreeLister.listByVersion(versionName)
            .map(node -> new DocTreeNode()
                .setMetadata(node.getMetadata())
                .setSpec(node.getSpec())
                .setStatus(node.getStatus())
            )
            .collectList()
            .mapNotNull(nodeList -> {
                // Returning null makes mapNotNull complete empty, so the caller's switchIfEmpty
                // raises NotFoundException.
                if (nodeList.isEmpty()) {
                    // nonexistent
                    return null;
                }
                // Looked up by language slug. A null or blank slug, or one missing from the map,
                // leaves the Optional empty. For example, slug "en" resolving to a language node
                // named "lang-en" gives Optional "lang-en".
                var langNodeMap = DocTreeNodeUtils.getSlugLanguageNodeMap(nodeList);

                // find the selected language node.
                var selectedLangOptional =
                    Optional.ofNullable(langSlug)
                        .filter(StringUtils::isNotBlank)
                        .map(langNodeMap::get)
                        .map(node -> node.getMetadata().getName());

                // The sorted roots are ordered by treeNodeComparator. Without a selected language,
                // the first sorted root itself is returned, whatever its kind.
                var naryTreeWalker = NaryTreeWalker.of(nodeList);

                // sort the nodes in the tree.
                var sortedTree = naryTreeWalker.sortBy(DocTreeNodeUtils.treeNodeComparator());

                // no language given, or no language node matches it
                if (selectedLangOptional.isEmpty()) {
                    // return the first node in the list because there is no
                    // specific language node for selection
                    return sortedTree.get(0);
                }
                // Only the root whose name equals the selected language node's name qualifies, and
                // its first child is returned. A language root with no children gives null, and so
                // an empty Mono.
                return sortedTree.stream()
                    // filter the specific tree under the selected language node.
                    .filter(rootNode -> selectedLangOptional.get()
                        .equals(rootNode.getMetadata().getName())
                    )
                    .findFirst()
                    // return the first child node.
                    .map(node -> Iterables.getFirst(node.getChildren(), null))
                    .orElse(null);
            })
            .map(node -> {
                // Callers only need the metadata name, so the node's three parts are reused in a
                // plain DocTree.
                var newDocTree = new DocTree();
                newDocTree.setMetadata(node.getMetadata());
                newDocTree.setSpec(node.getSpec());
                newDocTree.setStatus(node.getStatus());
                return newDocTree;
            });
    }

    /**
     * The version comes straight from the project's preferredVersionRef name, not from a slug
     * lookup.
     */
    private Mono<ServerResponse> projectHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");

        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> {
                var lang = project.getSpec().getPreferredLanguage();
                var versionRef = project.getSpec().getPreferredVersionRef();

                // A project without a preferred version fails as bad input (400) instead of not
                // found.
                if (versionRef == null) {
                    return Mono.error(() -> new ServerWebInputException(
                        "No preferred version found"));
                }

                return getFirstDocTreeNode(versionRef.getName(), lang);
            })
            // when matches nothing
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName()));
    }
}
