package oracle.mobile.cloud.internal;

/**
 * A named link from a resource to another one, resolved when the link is expanded.
 */
public class ResourceLink {
    private String name;
    private String uri;
    /**
     * Null until the link is expanded.
     */
    private SyncResource resolvedResource;

    /**
     * The name and URI are fixed; only the resolved resource changes afterwards.
     */
    public ResourceLink(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public SyncResource getResolvedResource() {
        return resolvedResource;
    }

    public void setResolvedResource(SyncResource resolvedResource) {
        this.resolvedResource = resolvedResource;
    }
}
