package run.halo.app.search.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Stands in for the Halo host: asks the search index to remove documents by id.
 */
@Getter
public class HaloDocumentDeleteRequestEvent extends ApplicationEvent {

    private final List<String> docIds;

    public HaloDocumentDeleteRequestEvent(Object source, List<String> docIds) {
        super(source);
        this.docIds = docIds;
    }
}
