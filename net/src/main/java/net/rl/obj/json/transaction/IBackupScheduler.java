/*
 * Single operation that schedules an XML backup and may throw any exception.
 */
package net.rl.obj.json.transaction;

public interface IBackupScheduler {

	public void scheduleXMLBackup() throws Exception;
}
