package run.halo.doc.model;

import lombok.Data;

import run.halo.doc.extensions.Doc;

/**
 * A doc with the text of one of its snapshots; the text is null when that snapshot is absent.
 */
@Data
public class DocWithContent {

    private final Doc doc;

    private final String content;
}
