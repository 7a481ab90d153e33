/*
 * A Spring application event naming the project whose preferred version has changed; listeners
 * read that name through the generated getter.
 */
package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class PreferVersionChangedEvent extends ApplicationEvent {

    private final String projectName;

    public PreferVersionChangedEvent(Object source, String projectName) {
        super(source);
        this.projectName = projectName;
    }
}
