/*
 * Runs one daemon worker thread that takes queued tasks first in, first out and executes them one
 * at a time. Between tasks it calls the subclass hook createTasks at most about once a second.
 * Producers call addTask from any thread, and the queue is the monitor both sides share, so each
 * add wakes a waiting worker. shutDown sets the flag and wakes the worker, which leaves its loop
 * at the next check without running what is still queued.
 */
package net.taldatec.task;

import java.util.LinkedList;

/**
 * A thread that executes the added tasks one after the other and calls createTasks() every second
 * until shutDown(). A failing task is printed, not fatal.
 */
public abstract class AbstractTaskScheduler extends Thread {

    private final LinkedList<ITask> queue = new LinkedList<ITask>();
    /**
     * Volatile so that a shutDown from another thread is seen by the loop even when no lock is
     * held.
     */
    private volatile boolean stop;

    protected AbstractTaskScheduler() {
        super("TaskScheduler");
        this.setDaemon(true);
    }

    protected abstract void createTasks();

    public void addTask(ITask t) {
        synchronized (this.queue) {
            this.queue.add(t);
            this.queue.notifyAll();
        }
    }

    public void shutDown() {
        this.stop = true;
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }

    @Override
    public void run() {
        long next = 0;
        while (!this.stop) {
            long now = System.currentTimeMillis();
            if (now >= next) {
                next = now + 1000;
                try {
                    this.createTasks();
                }
                catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
            ITask t;
            synchronized (this.queue) {
                if (this.queue.isEmpty()) {
                    try {
                        // Sleeps until the next createTasks is due or an add wakes it; max(1, ...)
                        // keeps the value positive, since wait(0) would block with no timeout.
                        this.queue.wait(Math.max(1, next - now));
                    }
                    catch (InterruptedException e) {
                    }
                    continue;
                }
                t = this.queue.removeFirst();
            }
            if (this.stop || t.isStop()) {
                continue;
            }
            try {
                t.execute();
            }
            catch (Exception | Error e) {
                System.err.println("Task " + t.getTaskIdentifier() + " failed");
                e.printStackTrace();
            }
        }
    }
}
