/*
 * Serializable holder of a single progress message; the fixed serialVersionUID keeps the
 * serialized form stable across recompiles.
 */
package net.taldatec.task;

import java.io.Serializable;

/**
 * What a task tells about its progress.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    public String getMessage() {
        return (this.message);
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
