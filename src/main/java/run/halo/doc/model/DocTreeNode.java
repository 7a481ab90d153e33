package run.halo.doc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import run.halo.app.extension.Metadata;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.utils.NaryTreeWalker;

/**
 * A doc tree in the shape the tree walker takes; its name and parent are read from the tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DocTreeNode extends NaryTreeWalker.TreeNode<DocTreeNode> {

    private Metadata metadata;

    private DocTree.Spec spec;

    private DocTree.Status status;

    public DocTreeNode() {
        super(null, null);
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public String getParent() {
        return spec.getParent();
    }
}
