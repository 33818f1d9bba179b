/*
 * Checks that the XML backup task, with esafe settings present, keeps a backup file locally and
 * uploads it to StubServer started on a free port. The Servlet is subclassed so that it reads
 * settings from local Properties and connects to an in-memory Derby database holding one probe
 * row. The task runs directly. The test then polls EsafeStub for up to 10 s and checks the
 * upload's station, its context name, the local backup file and the probe value in the uploaded
 * file.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

import de.mibetix.esafe.beans.TPosBackupUpload;
import stubs.EsafeStub;
import stubs.StubServer;

/** The scheduled XML backup with esafe-url set ends up in the esafe stand-in. */
public class EsafeTest {

    @Test
    public void xmlBackupIsUploaded() throws Exception {
        File dir = Files.createTempDirectory("esafe-test").toFile();
        System.setProperty("esafe.dir", new File(dir, "esafe").getPath());
        Properties settings = new Properties();
        // start(0) lets the system pick a free port and returns it, so the url points wherever the
        // stub actually listens.
        settings.setProperty("esafe-url", "http://localhost:" + StubServer.start(0) + "/esafe");
        settings.setProperty("esafe-uid", "pos");
        settings.setProperty("esafe-pwd", "esafe-secret");
        settings.setProperty("esafe-station-cd", "STATION1");
        settings.setProperty("backup-dir", new File(dir, "backup").getPath());
        settings.setProperty("tenant-no", "1");
        settings.setProperty("pos-cd", "P1");
        Servlet servlet = new Servlet() {
            @Override
            public String getProperty(String name, String defaultValue) {
                return (settings.getProperty(name, defaultValue));
            }

            @Override
            public Connection getConnection(String datasourceName) throws SQLException {
                // Each call opens the same named in-memory database; create=true only builds it on
                // first use, so the probe table stays visible to the backup.
                return (DriverManager.getConnection("jdbc:derby:memory:esafe;create=true"));
            }
        };
        try (Connection c = servlet.getConnection(null); Statement s = c.createStatement()) {
            s.executeUpdate("create table probe (name varchar(20))");
            s.executeUpdate("insert into probe values ('esafe-probe')");
        }
        try {
            servlet.createBackupByXMLStructureTask().execute();
            // Polls at most 100 x 100 ms = 10 s, since the upload is awaited after execute
            // returns.
            for (int i = 0; i < 100 && EsafeStub.uploads().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, EsafeStub.uploads().size());
            EsafeStub.Upload u = EsafeStub.uploads().get(0);
            TPosBackupUpload t = (TPosBackupUpload)u.transaction();
            assertEquals("STATION1", t.getEsafeStation().getStationCd());
            // Tenant number 1 and pos code P1 from the settings are expected to form the context
            // name TG1-P1.
            assertEquals("TG1-P1", t.getEsafeContextNm());
            assertTrue(new File(dir, "backup/" + t.getFileName()).exists());
            // The probe row must appear as a column value in the uploaded XML, proving the file
            // holds the database content.
            assertTrue(Files.readString(u.file().toPath()).contains(">esafe-probe</column>"));
        }
        finally {
            StubServer.stop();
        }
    }
}
