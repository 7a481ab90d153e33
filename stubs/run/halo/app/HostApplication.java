/*
 * Unlike Halo's host, this app registers only the Snapshot scheme on top of whatever the plugin
 * itself registers. It keeps extensions in memory and only logs search requests.
 */
package run.halo.app;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.yaml.snakeyaml.Yaml;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * Stands in for the Halo host: starts the plugin and a controller for each of its reconcilers,
 * serves its pages and the extension API on the in-memory store, and logs what would go to the
 * search index. Bean names are fully qualified, so a plugin class and a bean method of the same
 * name don't clash.
 */
@Slf4j
@EnableAsync
@SpringBootApplication(scanBasePackages = {"run.halo.app", "run.halo.doc"},
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
public class HostApplication {

    private static final String KIND_PATH = "/apis/{group}/{version}/{plural}";

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    PluginContext pluginContext() throws IOException {
        try (var input = new ClassPathResource("plugin.yaml").getInputStream()) {
            Map<String, Object> manifest = new Yaml().load(input);
            return new PluginContext(String.valueOf(manifest.get("name")),
                String.valueOf(manifest.get("version")));
        }
    }

    @Bean
    ApplicationRunner startPlugin(BasePlugin plugin, SchemeManager schemeManager,
        ExtensionClient client, List<Reconciler<Reconciler.Request>> reconcilers) {
        return args -> {
            schemeManager.register(Snapshot.class);
            plugin.start();
            reconcilers.forEach(reconciler ->
                reconciler.setupWith(new ControllerBuilder(reconciler, client)).start());
        };
    }

    @Bean
    RouterFunction<ServerResponse> extensionApi(SchemeManager schemeManager,
        ExtensionClient client) {
        return RouterFunctions.route()
            .POST(KIND_PATH, request -> answer(schemeManager, request,
                type -> request.bodyToMono(type).map(client::create)))
            .GET(KIND_PATH, request -> answer(schemeManager, request,
                type -> Mono.just(client.list(type, null, null))))
            .GET(KIND_PATH + "/{name}", request -> answer(schemeManager, request,
                type -> Mono.justOrEmpty(client.fetch(type, request.pathVariable("name")))))
            .PUT(KIND_PATH + "/{name}", request -> answer(schemeManager, request,
                type -> request.bodyToMono(type).map(client::update)))
            .DELETE(KIND_PATH + "/{name}", request -> answer(schemeManager, request,
                type -> Mono.justOrEmpty(client.fetch(type, request.pathVariable("name")))
                    .doOnNext(client::delete)))
            .build();
    }

    /**
     * 404 for an unknown kind or name, 409 for a stale version or a name in use.
     */
    private static Mono<ServerResponse> answer(SchemeManager schemeManager, ServerRequest request,
        Function<Class<? extends Extension>, Mono<?>> action) {
        return Mono.justOrEmpty(schemeManager.get(request.pathVariable("group"),
                request.pathVariable("version"), request.pathVariable("plural")))
            .flatMap(action)
            .flatMap(body -> ServerResponse.ok().bodyValue(body))
            .switchIfEmpty(ServerResponse.notFound().build())
            .onErrorMap(DataAccessException.class,
                e -> new ResponseStatusException(HttpStatus.CONFLICT, e.getMessage()));
    }

    // Only logs each document, where Halo's host would add it to its search index.
    @EventListener
    void onSearchAdd(HaloDocumentAddRequestEvent event) {
        event.getDocuments().forEach(document -> log.info(
            "Search index add: id={}, title={}, permalink={}, published={}", document.getId(),
            document.getTitle(), document.getPermalink(), document.isPublished()));
    }

    @EventListener
    void onSearchDelete(HaloDocumentDeleteRequestEvent event) {
        log.info("Search index delete: ids={}", event.getDocIds());
    }
}
