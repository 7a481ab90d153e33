package run.halo.doc.utils;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import run.halo.app.extension.Metadata;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.doc.extensions.DocTree;

public final class DocTreeUtils {

    private DocTreeUtils() {
    }

    /**
     * Gives /docs/{projectSlug}/{versionSlug}/{docTreePath}, leaving out absent or blank parts.
     */
    public static String buildRoutePathWithGivenVariables(Map<String, String> variables) {
        return Stream.concat(Stream.of("docs"),
                Stream.of("projectSlug", "versionSlug", "docTreePath").map(variables::get))
            .filter(StringUtils::isNotBlank)
            .collect(joining("/", "/", ""));
    }

    /**
     * Copies the trees into the version under new names, with parents pointed at the copies. A
     * copy keeps the labels and spec, and starts with an empty status.
     */
    public static List<DocTree> copyDocTreeList(String versionName, List<DocTree> trees) {
        Map<String, String> newNames = trees.stream()
            .collect(toMap(tree -> tree.getMetadata().getName(),
                tree -> UUID.randomUUID().toString()));
        return trees.stream()
            .map(tree -> {
                var copy = JsonUtils.deepCopy(tree);
                var metadata = new Metadata();
                metadata.setName(newNames.get(tree.getMetadata().getName()));
                metadata.setLabels(copy.getMetadata().getLabels());
                copy.setMetadata(metadata);
                copy.setStatus(new DocTree.Status());
                copy.getSpec().setProjectVersionName(versionName);
                copy.getSpec().setParent(newNames.get(tree.getSpec().getParent()));
                return copy;
            })
            .toList();
    }
}
