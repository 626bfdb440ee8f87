package oracle.mobile.cloud.internal;

import java.util.List;

/**
 * A single object resource, possibly a member of a collection.
 */
public abstract class ResourceObject extends SyncResource {

    /**
     * The links of the object to other resources (list of ResourceLink).
     */
    public abstract List getLinks();

    /**
     * True when the service reported the object as deleted.
     */
    public abstract boolean isTombstone();

    /**
     * Creates a writable copy of this object.
     */
    public abstract ResourceObject cloneForWrite() throws Exception;
}
