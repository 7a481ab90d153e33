/*
 * Integration tests of the public doc pages against a running host. One shared data set is built
 * before the first test; each test then requests a path through WebTestClient and checks the HTML
 * or the status code. On top of what build makes, the data adds a French tree with a published
 * doc, a doc node whose doc is unpublished, an unpublished version v0 with its own tree, and a
 * project bare with no preferred version.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * The public pages, on project "manual" with a French tree, an unpublished doc, an
 * unpublished version, and a project "bare" with no preferred version.
 */
class DocPagesTest extends HostTestSupport {

    /**
     * Static so it outlives the separate test instances JUnit creates. It is set only after the
     * wait succeeds, so if setup fails the next test tries it again.
     */
    private static boolean built;

    @Autowired
    WebTestClient webClient;

    @BeforeEach
    void buildManual() throws Exception {
        if (built) {
            return;
        }
        build("manual");
        // The references between records read '@' as the second argument: the doc made next points
        // at '@-hello', and the node created below is named fr-hello.
        create(Snapshot.class, "fr", "{metadata: {name: '@-s'}, spec: {content: '<p>Bonjour</p>'}}");
        create(Doc.class, "fr", "{metadata: {name: '@-doc'}, spec: {releaseSnapshot: '@-s',"
            + " docTreeName: '@-hello', publish: true}}");
        // This doc has head text but publish is false, so its tree node gets a permalink yet stays
        // hidden from the pages.
        create(Doc.class, "draft", "{metadata: {name: '@-doc'}, spec: {headSnapshot: 'fr-s',"
            + " docTreeName: '@', publish: false}}");
        create(DocTree.class, "manual", "{metadata: {name: '@-fr', " + LANGUAGE + "}, spec: {"
            + "projectVersionName: '@-v1', slug: 'fr', title: 'Francais', type: 'CATALOG',"
            + " priority: 1}}");
        create(DocTree.class, "manual", "{metadata: {name: 'fr-hello'}, spec: {projectVersionName:"
            + " '@-v1', parent: '@-fr', slug: 'salut', title: 'Salut', type: 'DOC',"
            + " docName: 'fr-doc'}}");
        create(DocTree.class, "manual", "{metadata: {name: 'draft'}, spec: {projectVersionName:"
            + " '@-v1', parent: '@-basics', slug: 'draft', title: 'Draft', type: 'DOC',"
            + " docName: 'draft-doc', priority: 1}}");
        // v0 is unpublished but still gets a language node and a catalog below it, so its 404
        // comes from the publish flag and not from an empty tree.
        create(ProjectVersion.class, "manual",
            "{metadata: {name: '@-v0'}, spec: {projectName: '@', slug: 'v0', publish: false}}");
        create(Project.class, "bare", "{metadata: {name: '@'}, spec: {slug: '@'}}");
        create(DocTree.class, "manual", "{metadata: {name: '@-v0-en', " + LANGUAGE + "}, spec: {"
            + "projectVersionName: '@-v0', slug: 'en', title: 'Old', type: 'CATALOG'}}");
        create(DocTree.class, "manual", "{metadata: {name: '@-v0-old'}, spec: {"
            + "projectVersionName: '@-v0', parent: '@-v0-en', slug: 'old', title: 'Old',"
            + " type: 'CATALOG'}}");
        // Waits for reconciliation to finish: the French doc node must be marked published, and
        // the draft node must have its permalink. That permalink has no version slug because v1 is
        // the preferred version.
        await().until(() -> fetch(DocTree.class, "fr-hello").getStatus().isPublished()
            && "/docs/manual/basics/draft".equals(fetch(DocTree.class, "draft").getStatus()
            .getPermalink()));
        built = true;
    }

    private String page(String path) {
        return webClient.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void docsListsTheProjects() {
        assertThat(page("/docs")).contains("href=\"/docs/manual\"", "href=\"/docs/bare\"");
    }

    @Test
    void projectOpensTheFirstPageOfItsPreferredVersionAndLanguage() {
        assertThat(page("/docs/manual")).contains("<h1>Basics</h1>");
    }

    @Test
    void versionOpensItsFirstPage() {
        assertThat(page("/docs/manual/v1")).contains("<h1>Basics</h1>");
    }

    @Test
    void versionAndLanguageOpenTheFirstPageOfThatLanguage() {
        assertThat(page("/docs/manual/v1/fr")).contains("<h1>Salut</h1>", "<p>Bonjour</p>");
    }

    @Test
    void permalinkOpensTheDocOrTheCatalog() {
        // Whitespace between tags is removed first, so the checks do not depend on the template's
        // indentation. The v1 and English links point at the bare project path because both are
        // the preferred ones. Salut and Draft are absent because the navigation shows only the
        // current language and hides unpublished doc nodes.
        assertThat(page("/docs/manual/basics/intro").replaceAll(">\\s+<", "><"))
            .contains("<title>Introduction</title>", "<article><p>manual text</p></article>",
                "<a href=\"/docs/manual/basics\">Basics</a><ul><li>"
                    + "<a href=\"/docs/manual/basics/intro\">Introduction</a>",
                "<a href=\"/docs/manual\">v1</a>",
                "<a href=\"/docs/manual\">English</a>", "<a href=\"/docs/manual/fr\">Francais</a>")
            .doesNotContain("Salut", "Draft");
        assertThat(page("/docs/manual/basics")).contains("<h1>Basics</h1>", "Introduction");
    }

    @Test
    void missingOrUnpublishedPagesAnswerTheirCodes() {
        webClient.get().uri("/docs/unknown").exchange().expectStatus().isNotFound();
        // bare exists but names no preferred version, so its page answers 400 rather than 404.
        webClient.get().uri("/docs/bare").exchange().expectStatus().isBadRequest();
        // The draft node has a permalink, but its doc is unpublished, so the page is not found.
        webClient.get().uri("/docs/manual/basics/draft").exchange().expectStatus().isNotFound();
        webClient.get().uri("/docs/manual/v0").exchange().expectStatus().isNotFound();
    }
}
