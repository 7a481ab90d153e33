/*
 * Renders the page for one doc tree. The tree detail is loaded from DocTreeService with
 * onlyPublished set to true, then flattened into a template model. Doc nodes render with the "doc"
 * template and all other nodes with "doc-catalog". An empty result becomes a 404, while errors
 * from the lookup pass through unchanged.
 */
package run.halo.doc.theme;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.app.theme.dialect.CommentWidget;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.service.DocTreeService;

@Component
@RequiredArgsConstructor
public class DocTreeRequestHandler {

    private final DocTreeService docTreeService;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    public Mono<ServerResponse> handle(ServerRequest request, String docTreeName) {
        return docTreeService.getByName(docTreeName, true)
            .flatMap(docTreeDetail -> {
                var model = convertToModel(docTreeDetail);
                // The tree's kind picks the template: content pages versus catalog listings.
                if (DocTree.isDoc(docTreeDetail.getDocTree())) {
                    return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(),
                            "doc")
                        .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
                }
                return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(),
                        "doc-catalog")
                    .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
            })
            .switchIfEmpty(Mono.defer(() -> ServerResponse.notFound().build()));
    }

    /**
     * Jackson turns the detail into a map of its properties, which is then copied into a HashMap
     * so extra keys can be added. A "plugin" entry holds this plugin's name and version. The
     * project's enableComment flag goes under the comment widget's attribute. The detail's project
     * must be set, or getProject().getSpec() fails.
     */
    Map<String, Object> convertToModel(DocTreeDetail docTreeDetail) {
        @SuppressWarnings("unchecked")
        var docDetailModel = JsonUtils.mapper().convertValue(
            docTreeDetail, new TypeReference<Map<String, Object>>() {
            });
        var model = new HashMap<>(docDetailModel);
        model.put("plugin", Map.of(
            "name", pluginContext.getName(),
            "version", pluginContext.getVersion()
        ));
        var enableComment = docTreeDetail.getProject().getSpec().isEnableComment();
        model.put(CommentWidget.ENABLE_COMMENT_ATTRIBUTE, enableComment);
        return model;
    }
}
