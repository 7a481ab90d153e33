/*
 * Wraps a list of versions and hands back a sorted copy, leaving the wrapped list as it was.
 */
package run.halo.doc.model;

import java.util.Comparator;
import java.util.List;

import run.halo.doc.extensions.ProjectVersion;

public record ProjectVersionSorter(List<ProjectVersion> versions) {

    public static ProjectVersionSorter of(List<ProjectVersion> versions) {
        return new ProjectVersionSorter(versions);
    }

    /**
     * Newest first; versions created in the same instant are ordered by name, also descending.
     */
    public List<ProjectVersion> sortedVersions() {
        // reversed() applies to the whole chained comparator, so both keys descend: of versions a
        // and b created in the same instant, b comes first. toList() returns an unmodifiable list.
        return versions.stream()
            .sorted(Comparator.comparing(
                    (ProjectVersion version) -> version.getMetadata().getCreationTimestamp())
                .thenComparing(version -> version.getMetadata().getName())
                .reversed())
            .toList();
    }
}
