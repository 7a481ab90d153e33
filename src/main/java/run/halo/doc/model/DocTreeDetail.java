/*
 * A plain holder assembled for one page view. Its chainable setters let a caller fill the node,
 * its text, the current version and language, and the lists for the switchers and navigation in
 * one expression.
 */
package run.halo.doc.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * Everything a doc or catalog page shows.
 */
@Data
@Accessors(chain = true)
public class DocTreeDetail {

    private DocTree docTree;

    private DocWithContent docInfo;

    private ProjectVersion currentVersion;

    private Project project;

    private List<ProjectVersion> versions;

    private Language currentLanguage;

    private List<Language> languages;

    private List<DocTreeNode> docTrees;
}
