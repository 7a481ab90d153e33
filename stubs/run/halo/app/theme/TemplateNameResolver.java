package run.halo.app.theme;

import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Stands in for the Halo host: with no theme here, the plugin's own template is always used.
 */
@Component
public class TemplateNameResolver {

    public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
        return Mono.just(name);
    }
}
