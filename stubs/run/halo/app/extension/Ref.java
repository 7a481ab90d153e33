package run.halo.app.extension;

import lombok.Data;

/**
 * Stands in for the Halo host: a reference to an extension by kind and name.
 */
@Data
public class Ref {

    private String group;

    private String version;

    private String kind;

    private String name;

    public static Ref of(Extension extension) {
        var gvk = extension.getClass().getAnnotation(GVK.class);
        var ref = new Ref();
        ref.setGroup(gvk.group());
        ref.setVersion(gvk.version());
        ref.setKind(gvk.kind());
        ref.setName(extension.getMetadata().getName());
        return ref;
    }
}
