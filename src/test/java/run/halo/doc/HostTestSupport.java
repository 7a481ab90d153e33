/*
 * Boots HostApplication on a random port and gives its test subclasses helpers that write
 * extensions into the in-memory ExtensionClient and read them back. build creates one whole
 * project in a fixed order and blocks twice on Awaitility. The first wait is for the version to
 * gain its project-slug annotation. The second is for the doc node to be published at its
 * permalink. Each call to build needs its own prefix, because the store refuses a second extension
 * with the same name.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import run.halo.app.HostApplication;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * Runs the stand-in host with the plugin, its controllers and store, and builds projects in it.
 */
@SpringBootTest(classes = HostApplication.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class HostTestSupport {

    /**
     * Accepts unquoted field names and single quotes, so the literals in build can be written as
     * {metadata: {name: '@-v1'}} with no escaped double quotes.
     */
    private static final JsonMapper LENIENT = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES)
        .build();

    /**
     * A fragment that is spliced inside a metadata object; the label it adds marks a DocTree as a
     * language node, which TreeRulesTest shows counts only for a catalog with no parent.
     */
    static final String LANGUAGE = "labels: {'doc.halo.run/marked-as-language': 'true'}";

    @Autowired
    ExtensionClient client;

    /**
     * Creates the extension written in lenient JSON, with every "@" replaced by the prefix.
     */
    <E extends Extension> E create(Class<E> type, String prefix, String json) throws Exception {
        // The placeholder is replaced before parsing, so with prefix "p" the text '@-v1' becomes
        // the name 'p-v1'; a name already in the store makes client.create throw
        // DuplicateKeyException.
        return client.create(LENIENT.readValue(json.replace("@", prefix), type));
    }

    <E extends Extension> E fetch(Class<E> type, String name) {
        // Throws NoSuchElementException when nothing of that type has that name.
        return client.fetch(type, name).orElseThrow();
    }

    boolean absent(Class<? extends Extension> type, String name) {
        // An extension that is marked deleted but still holds finalizers stays in the store, so
        // this returns false until the last finalizer is removed.
        return client.fetch(type, name).isEmpty();
    }

    /**
     * Project p (slug p, language en) with its preferred version p-v1 (slug v1) holding the
     * language node p-en, the catalog p-basics and the doc node p-intro, whose published doc p-doc
     * has the text "p text".
     */
    void build(String p) throws Exception {
        // The version is written before the project that names it as preferredVersionRef.
        create(ProjectVersion.class, p,
            "{metadata: {name: '@-v1'}, spec: {projectName: '@', slug: 'v1', publish: true}}");
        create(Project.class, p, "{metadata: {name: '@'}, spec: {slug: '@',"
            + " preferredLanguage: 'en', preferredVersionRef: {name: '@-v1'}}}");
        // Waits for the version's doc.halo.run/project-slug annotation to equal p, which matches
        // the project's slug because the project's spec sets slug to '@'.
        await().until(() -> p.equals(fetch(ProjectVersion.class, p + "-v1").getMetadata()
            .getAnnotations().get("doc.halo.run/project-slug")));
        // One snapshot, with the content '<p>p text</p>', serves as both the head and the release
        // of the doc.
        create(Snapshot.class, p, "{metadata: {name: '@-s'}, spec: {content: '<p>@ text</p>'}}");
        // The doc names its tree node p-intro before that node exists.
        create(Doc.class, p, "{metadata: {name: '@-doc'}, spec: {headSnapshot: '@-s',"
            + " releaseSnapshot: '@-s', docTreeName: '@-intro', publish: true}}");
        // The nodes form the chain p-en, then p-basics, then p-intro, each naming the one before
        // it as parent.
        create(DocTree.class, p, "{metadata: {name: '@-en', " + LANGUAGE + "}, spec: {"
            + "projectVersionName: '@-v1', slug: 'en', title: 'English', type: 'CATALOG'}}");
        create(DocTree.class, p, "{metadata: {name: '@-basics'}, spec: {projectVersionName: '@-v1',"
            + " parent: '@-en', slug: 'basics', title: 'Basics', type: 'CATALOG'}}");
        create(DocTree.class, p, "{metadata: {name: '@-intro'}, spec: {projectVersionName: '@-v1',"
            + " parent: '@-basics', slug: 'intro', title: 'Introduction', type: 'DOC',"
            + " docName: '@-doc'}}");
        // The expected permalink "/docs/p/basics/intro" holds the project, catalog and doc slugs
        // but neither the language slug en nor the version slug v1.
        await().untilAsserted(() -> assertThat(fetch(DocTree.class, p + "-intro").getStatus())
            .returns("/docs/" + p + "/basics/intro", DocTree.Status::getPermalink)
            .returns(true, DocTree.Status::isPublished));
    }
}
