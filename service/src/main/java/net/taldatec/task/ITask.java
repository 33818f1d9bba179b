/*
 * A unit of work the scheduler runs, with an identifier, a stop flag and progress info.
 */
package net.taldatec.task;

public interface ITask {

    int getKind();

    void execute() throws Exception;

    String getTaskIdentifier();

    void setStop(boolean stop);

    boolean isStop();

    TaskInfo getTaskInfo();
}
