package run.halo.app.theme.dialect;

/**
 * Stands in for the Halo host: the model key that tells the comment widget whether to show.
 */
public interface CommentWidget {

    String ENABLE_COMMENT_ATTRIBUTE = "enableComment";
}
