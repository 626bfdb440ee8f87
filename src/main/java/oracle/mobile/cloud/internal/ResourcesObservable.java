/*
 * Fans out create, update and delete events to the registered ResourceObservers, copying the list
 * under the lock and calling the observers outside it.
 */
package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.maf.ResourceObserver;

/**
 * Keeps the registered ResourceObservers and tells each of them of a change.
 */
public class ResourcesObservable {
    private final List observers = new ArrayList();

    public synchronized void addObserver(ResourceObserver observer) {
        // Null is ignored, and so is an observer already registered (compared by equals), so each
        // observer is notified once per event.
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public synchronized void deleteObserver(ResourceObserver observer) {
        observers.remove(observer);
    }

    /**
     * Observers run on this array copy, so an observer that registers or removes observers while
     * being notified changes only later notifications.
     */
    private synchronized ResourceObserver[] snapshot() {
        return (ResourceObserver[]) observers.toArray(new ResourceObserver[0]);
    }

    public void notifyOnCreate(SyncResource resource) {
        ResourceObserver[] list = snapshot();
        for (int i = 0; i < list.length; i++)
            list[i].onCreate(resource);
    }

    public void notifyOnUpdate(SyncResource resource) {
        ResourceObserver[] list = snapshot();
        for (int i = 0; i < list.length; i++)
            list[i].onUpdate(resource);
    }

    public void notifyOnDelete(String uri) {
        ResourceObserver[] list = snapshot();
        for (int i = 0; i < list.length; i++)
            list[i].onDelete(uri);
    }
}
