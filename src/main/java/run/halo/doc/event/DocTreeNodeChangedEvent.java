/*
 * A Spring application event that carries the doc tree node which was saved or deleted. The
 * constructor is private, so events are made only through the two factories; both build the same
 * event and record nothing about which one was called.
 */
package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.doc.extensions.DocTree;

/**
 * Published once a doc tree node has been saved or has gone.
 */
@Getter
public class DocTreeNodeChangedEvent extends ApplicationEvent {

    private final DocTree docTree;

    private DocTreeNodeChangedEvent(Object source, DocTree docTree) {
        super(source);
        this.docTree = docTree;
    }

    public static DocTreeNodeChangedEvent ofUpdate(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree);
    }

    public static DocTreeNodeChangedEvent ofDelete(Object source, DocTree docTree) {
        return new DocTreeNodeChangedEvent(source, docTree);
    }
}
