/*
 * Integration tests of the plugin running inside a host. They check that start and stop register
 * and unregister the kinds on the host's REST API. They also check that reconciliation copies
 * project settings onto versions, gives versions and tree nodes their permalinks and routes,
 * copies a parent version's tree, counts docs, cascades deletions and feeds the search index.
 * Reconciliation runs asynchronously, so each check polls with Awaitility, and indexing is seen
 * through log lines captured by OutputCaptureExtension.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.theme.DocTreeRouteMap;

/**
 * The plugin started in the host, its reconcilers and its search requests.
 */
@ExtendWith(OutputCaptureExtension.class)
class DocPluginTest extends HostTestSupport {

    @Autowired
    WebTestClient webClient;

    @Autowired
    DocPlugin plugin;

    @Autowired
    DocTreeRouteMap routeMap;

    @Test
    void startRegistersTheKindsWithTheHostApi() {
        var projects = "/apis/doc.halo.run/v1alpha1/projects";
        var body = Map.of("metadata", Map.of("name", "posted"), "spec", Map.of("slug", "posted"));
        webClient.post().uri(projects).bodyValue(body).exchange().expectStatus().isOk();
        webClient.get().uri(projects + "/posted").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.spec.slug").isEqualTo("posted");

        plugin.stop();
        webClient.get().uri(projects + "/posted").exchange().expectStatus().isNotFound();
        // Registering again leaves the kinds available to the other tests that share the host.
        plugin.start();
    }

    @Test
    void projectCopiesItsSettingsOntoVersionsAndDeletesThem() throws Exception {
        build("p2");
        create(ProjectVersion.class, "p2",
            "{metadata: {name: '@-v2'}, spec: {projectName: '@', slug: 'v2'}}");
        // A change of the project reaches versions made after it.
        var project = fetch(Project.class, "p2");
        project.getSpec().setEnableComment(true);
        // Updating the project starts a new reconcile pass, and that pass carries its settings
        // onto p2-v2, which was created after the first pass.
        client.update(project);
        await().untilAsserted(() -> {
            var stored = fetch(Project.class, "p2");
            // Inside untilAsserted all these assertions are retried together until every one
            // passes or the wait times out.
            assertThat(stored.getStatus().getPermalink()).isEqualTo("/docs/p2");
            assertThat(stored.getMetadata().getLabels())
                .containsEntry("doc.halo.run/preferred-version", "p2-v1");
            var metadata = fetch(ProjectVersion.class, "p2-v2").getMetadata();
            assertThat(metadata.getAnnotations()).containsEntry("doc.halo.run/preferred-version",
                    "p2-v1")
                .containsEntry("doc.halo.run/preferred-language", "en")
                .containsEntry("doc.halo.run/project-slug", "p2");
            // p2-v2 is not the preferred version, so its label is the string "false"; p2-v1, the
            // preferred one, carries "true", checked after the wait.
            assertThat(metadata.getLabels()).containsEntry("doc.halo.run/marked-as-preferred",
                "false");
        });
        assertThat(fetch(ProjectVersion.class, "p2-v1").getMetadata().getLabels())
            .containsEntry("doc.halo.run/marked-as-preferred", "true");

        // Deleting the project must cascade to its versions, their tree nodes and their docs.
        client.delete(fetch(Project.class, "p2"));
        await().until(() -> absent(ProjectVersion.class, "p2-v1")
            && absent(ProjectVersion.class, "p2-v2") && absent(DocTree.class, "p2-intro")
            && absent(Doc.class, "p2-doc") && absent(Project.class, "p2"));
    }

    @Test
    void versionGetsItsPermalinkAndCopiesItsParentOnce(CapturedOutput output) throws Exception {
        build("p3");
        var v1 = fetch(ProjectVersion.class, "p3-v1");
        assertThat(v1.getStatus().isReadiness()).isTrue();
        // v1 is the preferred version, so its permalink is the project path with no version slug.
        assertThat(v1.getStatus().getPermalink()).isEqualTo("/docs/p3");
        assertThat(v1.getMetadata().getLabels()).containsEntry("doc.halo.run/published", "true");

        // The copy-from-pre-version annotation together with parentVersion asks for p3-v1's tree
        // to be copied into v2. The annotation is removed afterwards, so the copy runs only once.
        create(ProjectVersion.class, "p3", "{metadata: {name: '@-v2', annotations:"
            + " {'doc.halo.run/copy-from-pre-version': 'true'}}, spec: {projectName: '@',"
            + " slug: 'v2', publish: true, parentVersion: '@-v1'}}");
        // The copies get new names, so they are found by version name and checked by permalink,
        // which now includes the v2 slug.
        await().untilAsserted(() -> assertThat(copiesIn("p3-v2"))
            .extracting(tree -> tree.getStatus().getPermalink())
            .containsExactlyInAnyOrder("/docs/p3/v2", "/docs/p3/v2/basics",
                "/docs/p3/v2/basics/intro"));
        var v2 = fetch(ProjectVersion.class, "p3-v2");
        assertThat(v2.getStatus().getPermalink()).isEqualTo("/docs/p3/v2");
        assertThat(v2.getMetadata().getAnnotations())
            .doesNotContainKey("doc.halo.run/copy-from-pre-version");
        // The doc and its snapshot are copied too, each linked to its own copy: the doc points at
        // the copied node and the snapshot at the copied doc, with the text unchanged.
        var introCopy = copiesIn("p3-v2").stream().filter(DocTree::isDoc).findFirst().orElseThrow();
        var docCopy = fetch(Doc.class, introCopy.getSpec().getDocName());
        assertThat(docCopy.getSpec().getDocTreeName()).isEqualTo(introCopy.getMetadata().getName());
        var snapshotCopy = fetch(Snapshot.class, docCopy.getSpec().getHeadSnapshot());
        assertThat(snapshotCopy.getSpec().getContent()).isEqualTo("<p>p3 text</p>");
        assertThat(snapshotCopy.getSpec().getSubjectRef().getName())
            .isEqualTo(docCopy.getMetadata().getName());
        // The copied doc goes to the search index only with its copied node's permalink.
        var added = "Search index add: id=doc." + docCopy.getMetadata().getName()
            + ", title=Introduction, permalink=";
        await().until(() -> output.getOut().contains(added + "/docs/p3/v2/basics/intro"));
        assertThat(output.getOut()).doesNotContain(added + "null");

        // Deleting the version removes its copied nodes and their docs.
        client.delete(v2);
        await().until(() -> copiesIn("p3-v2").isEmpty()
            && absent(Doc.class, docCopy.getMetadata().getName()));
    }

    @Test
    void treeNodeGetsPermalinkRouteAndPublishedStateAndDeletesBelowIt() throws Exception {
        build("p4");
        var intro = fetch(DocTree.class, "p4-intro");
        // The annotation holds the same slug path that ends the node's permalink.
        assertThat(intro.getMetadata().getAnnotations())
            .containsEntry("doc.halo.run/tree-node-path", "basics/intro");
        assertThat(routeMap.get("/docs/p4/basics/intro").getName()).isEqualTo("p4-intro");

        // A catalog with the same parent and slug as p4-intro would claim the same permalink.
        create(DocTree.class, "p4", "{metadata: {name: '@-again'}, spec: {projectVersionName:"
            + " '@-v1', parent: '@-basics', slug: 'intro', title: 'Again', type: 'CATALOG'}}");
        await().untilAsserted(() -> assertThat(fetch(DocTree.class, "p4-again").getStatus()
            .getConditions()).anyMatch(condition -> "INVALID".equals(condition.getType())));
        // The duplicate takes neither the permalink nor the route of the node that holds it.
        assertThat(fetch(DocTree.class, "p4-again").getStatus().getPermalink()).isNull();
        assertThat(routeMap.get("/docs/p4/basics/intro").getName()).isEqualTo("p4-intro");

        // Deleting a doc node also deletes the doc it links to.
        client.delete(intro);
        await().until(() -> absent(Doc.class, "p4-doc"));
        // Deleting the language node removes every node below it, including the one marked
        // invalid.
        client.delete(fetch(DocTree.class, "p4-en"));
        await().until(() -> absent(DocTree.class, "p4-basics") && absent(DocTree.class, "p4-again"));
    }

    @Test
    void projectCountsTheDocNodesOfItsPreferredVersion() throws Exception {
        build("p5");
        // build makes one doc node in the preferred version, so adding a second one must raise the
        // count to 2.
        await().until(() -> fetch(Project.class, "p5").getStatus().getTotalDocs() == 1);
        create(DocTree.class, "p5", "{metadata: {name: '@-more'}, spec: {projectVersionName:"
            + " '@-v1', parent: '@-basics', slug: 'more', title: 'More', type: 'DOC'}}");
        await().until(() -> fetch(Project.class, "p5").getStatus().getTotalDocs() == 2);
    }

    @Test
    void docsGoToTheSearchIndexAndLeaveIt(CapturedOutput output) throws Exception {
        build("p6");
        // The index entry id is "doc." plus the doc name, matching how DocumentConverter builds
        // it.
        await().until(() -> output.getOut().contains("Search index add: id=doc.p6-doc,"
            + " title=Introduction, permalink=/docs/p6/basics/intro, published=true"));
        client.delete(fetch(Doc.class, "p6-doc"));
        // Deleting the doc removes its index entry under the same id.
        await().until(() -> output.getOut().contains("Search index delete: ids=[doc.p6-doc]"));
    }

    /**
     * Filters every tree node on the version name and returns a plain list for assertions.
     */
    private List<DocTree> copiesIn(String version) {
        return client.list(DocTree.class,
            tree -> version.equals(tree.getSpec().getProjectVersionName()), null);
    }
}
