package oracle.mobile.cloud.internal;

import java.util.LinkedList;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * Runs scheduled tasks one at a time, in order, on its own thread. stop() ends the thread; a later
 * schedule() starts a new one.
 */
public class Scheduler {
    private final String threadName;
    /**
     * Guarded by this object's lock, as is thread.
     */
    private final LinkedList tasks = new LinkedList();
    private Thread thread;

    public Scheduler(String threadName) {
        this.threadName = threadName;
    }

    public synchronized void schedule(Runnable task) {
        tasks.addLast(task);
        // Only one thread at a time; a task added while it runs waits its turn.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    runTasks();
                }
            }, threadName);
            // A daemon thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    private void runTasks() {
        Thread self = Thread.currentThread();
        while (true) {
            Runnable task;
            synchronized (this) {
                // A thread that stop() has let go of ends, even when a new one already took over.
                while (thread == self && tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while idle ends this thread.
                        return;
                    }
                }
                // Reached when stop() released this thread; any tasks left stay queued.
                if (thread != self)
                    return;
                task = (Runnable) tasks.removeFirst();
            }
            // Only RuntimeException is caught and logged; the next task then runs.
            try {
                task.run();
            } catch (RuntimeException e) {
                if (Logger.isLoggable(2))
                    Logger.error(threadName, "Scheduled task failed", e);
            }
        }
    }

    /**
     * Ends the thread once its current task is done; tasks not started yet wait for the thread
     * that a later schedule() starts.
     */
    public void stop(boolean blocking) {
        Thread t;
        synchronized (this) {
            t = thread;
            if (t == null)
                return;
            // Clearing the field lets the next schedule() start a new thread. The old one sees
            // this and ends after its current task.
            thread = null;
            notifyAll();
        }
        // Not joined when called from a scheduled task, which would wait on its own thread
        // forever.
        if (blocking && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
