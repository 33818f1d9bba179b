/*
 * Accepts a task for execution; addTask may throw.
 */
package net.taldatec.task;

public interface ITaskProvider {

    void addTask(ITask t) throws Exception;
}
