/*
 * Gives two fixed lists of resource classes, object types and collection types, in the shape
 * StorageResourceHelper.init takes.
 */
package oracle.mobile.cloud.internal.storage;

import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;

/**
 * The resource classes that the store rebuilds by name.
 */
public final class ResourceContainer {

    private ResourceContainer() {
    }

    public static Class[] getResourceTypes() {
        // Each call returns a new array.
        return new Class[] { JsonResourceObject.class, ItemResource.class };
    }

    public static Class[] getResourceCollectionTypes() {
        return new Class[] { ResourceCollection.class };
    }
}
