/*
 * Makes a file-level copy of a Derby database while Derby's system procedures hold it frozen.
 * execute gets the source and target paths from the subclass and logs to the subclass's
 * PrintWriter. It then freezes through a connection from getConnection, copies the directory tree
 * with copy, and unfreezes in a finally block, so a failed copy still releases the database. Any
 * exception is printed to the same writer and rethrown. In every case the connection goes back
 * through closeConnection and the writer through closePrintWriter.
 */
package de.obj.db.task;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import net.taldatec.task.ITask;
import net.taldatec.task.TaskInfo;

/**
 * Freezes the Derby database, copies its directory getDataBaseLocation() into
 * getBackupDir()/getFileName() and unfreezes it again.
 */
public abstract class BackupByDerbyFreezeTask implements ITask {

    private boolean stop;

    protected abstract Connection getConnection() throws Exception;

    protected abstract void closeConnection(Connection con);

    protected abstract String getBackupDir();

    protected abstract String getFileName();

    protected abstract PrintWriter getPrintWriter();

    protected abstract void closePrintWriter(PrintWriter out);

    protected abstract String getDataBaseLocation();

    public void execute() throws Exception {
        PrintWriter out = this.getPrintWriter();
        Connection con = null;
        try {
            Path source = new File(this.getDataBaseLocation()).toPath();
            // The database directory itself is recreated under this path, so getFileName names a
            // directory, not a single file.
            Path target = new File(this.getBackupDir(), this.getFileName()).toPath();
            out.println("Derby backup " + source + " -> " + target);
            out.flush();
            con = this.getConnection();
            // Freezing first keeps Derby from writing to its files while they are copied, so the
            // copy is consistent on disk.
            call(con, "CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
            try {
                copy(source, target);
            }
            finally {
                // Unfreezing sits in a finally block so the database accepts writes again even
                // when the copy throws.
                call(con, "CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
            }
            out.println("Derby backup done: " + target);
        }
        catch (Exception e) {
            // The stack trace goes to the task's own log before the exception is rethrown
            // unchanged to the caller.
            e.printStackTrace(out);
            throw e;
        }
        finally {
            // con is still null when getConnection itself failed.
            if (con != null) {
                this.closeConnection(con);
            }
            out.flush();
            this.closePrintWriter(out);
        }
    }

    private static void call(Connection con, String sql) throws SQLException {
        try (Statement s = con.createStatement()) {
            s.execute(sql);
        }
        // With autocommit off, the procedure call would stay inside an open transaction, so it is
        // committed here.
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        // Files.walk yields the source first and each directory before its contents, so every
        // directory is created before files are copied into it. The try-with-resources closes the
        // directory stream.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>)files::iterator) {
                // Example: source /db and p /db/seg0/f.dat give seg0/f.dat, so t is
                // target/seg0/f.dat. For the source itself the relative path is empty and t is
                // target.
                Path t = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                }
                else {
                    // Files.copy with no options throws FileAlreadyExistsException when t exists,
                    // so a second run into the same target fails at its first file.
                    Files.copy(p, t);
                }
            }
        }
    }

    public int getKind() {
        return (110);
    }

    public String getTaskIdentifier() {
        return ("BackupByDerbyFreezeTask");
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean isStop() {
        return (this.stop);
    }

    public TaskInfo getTaskInfo() {
        return (null);
    }
}
