/*
 * Integer codes for what a cache entry holds, which EvictionProcessor uses to choose how a URI is
 * removed; 0 means the kind is not known.
 */
package oracle.mobile.cloud.internal.processor;

/**
 * The kinds of cached resource.
 */
public final class ResourceKind {
    public static final int ResourceKindUnknown = 0;
    public static final int ResourceKindObject = 1;
    public static final int ResourceKindCollection = 2;
    public static final int ResourceKindFile = 3;

    private ResourceKind() {
    }
}
