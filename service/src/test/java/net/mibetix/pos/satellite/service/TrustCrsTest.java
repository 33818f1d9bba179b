/*
 * Runs the Servlet in an embedded Tomcat next to the StubServer, both on free ports, and checks
 * its signing, certificate serial, CRS session, planet login and page rights against them. start()
 * gives the servlet an anonymous subclass whose getProperty reads the shared settings live and
 * whose getConnection opens an in-memory Derby database, so a test can change a setting mid-run
 * and sql() can seed the rows the servlet reads. The responder writes all its output into one
 * StringWriter, where tests look for error texts. Settings, rows, answer and CRS sessions are
 * shared by every test.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.ixvavel.common.beans.PageConfig;
import net.rl.obj.json.transaction.Session;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CrsStub;
import stubs.StubServer;
import stubs.TrustStub;

/** Servlet (settings here, numbers 0, in-memory db) with the stand-ins; its JSON login is the planet. */
public class TrustCrsTest {

    /**
     * Read on each getProperty call, so a test's change takes effect on the servlet's next call.
     */
    private static final Properties settings = new Properties();
    /**
     * Never cleared, so it gathers all responder output of the run and checks use contains.
     */
    private static final StringWriter answer = new StringWriter();
    private static String stub;
    private static Tomcat tomcat;
    private static Servlet servlet;
    private static Servlet.HttpObjJsonServletResponder responder; // answers into answer

    @BeforeClass
    public static void start() throws Exception {
        stub = "http://localhost:" + StubServer.start(0);
        settings.load(new StringReader("cert-serial=0A0B\ndatasource-name=pos\npos-cd=P1\nplanet-user=planet-user\nplanet-password=<planet-password>"));
        settings.setProperty("trust-url", stub + "/trust");
        servlet = new Servlet() {
            @Override
            public String getProperty(String name, String defaultValue) {
                return (settings.getProperty(name, defaultValue));
            }

            @Override
            public Connection getConnection(String datasourceName) throws SQLException {
                // Each call opens a new connection to one named memory database, whatever name is
                // passed; create=true makes the first call create it, and later calls see the same
                // data.
                return (DriverManager.getConnection("jdbc:derby:memory:trustcrs;create=true"));
            }
        };
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("trustcrs").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context ctx = tomcat.addContext("/satellite", null);
        Tomcat.addServlet(ctx, "Servlet", servlet).setLoadOnStartup(1);
        ctx.addServletMappingDecoded("/service", "Servlet");
        tomcat.start();
        // Points the planet login at this servlet itself, so getPlanetSessionString logs in
        // through its own service.
        settings.setProperty("planet-url", "http://localhost:" + tomcat.getConnector().getLocalPort() + "/satellite/service");
        // Runs after tomcat.start(), which has already loaded the servlet because of
        // setLoadOnStartup(1).
        sql("insert into users values ('planet-user', '<planet-password>')");
        sql("insert into permissions values (0, 0, 'kasse', 'kunden', 1, 0)");
        // The proxy answers only getWriter, with a new PrintWriter over answer each time; every
        // other response method returns null.
        responder = servlet.new HttpObjJsonServletResponder((HttpServletResponse)Proxy.newProxyInstance(Servlet.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(answer) : null));
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        StubServer.stop();
    }

    private static void sql(String q, Object... values) throws Exception {
        try (Connection c = servlet.getConnection(null); PreparedStatement s = c.prepareStatement(q)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }

    @Test
    public void signatureVerifies() throws Exception {
        // The signature verifies only if the value reaches the signer unchanged as UTF-8; the ä, &
        // and + would alter it if the query were not encoded.
        String value = "_R1-AT0_K1_4711_12,50 ä&+";
        Signature s = Signature.getInstance(TrustStub.ALGORITHM);
        s.initVerify(TrustStub.publicKey());
        s.update(value.getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getUrlDecoder().decode(servlet.getJWSSignature(value))));
    }

    @Test
    public void certSerialElseSetting() throws Exception {
        assertEquals(StubServer.setting("trust.cert-serial"), servlet.getCertSerialHex());
        // Binding and closing a socket leaves a port nobody listens on, so that URL fails with a
        // refused connection.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            // /unknown is answered by the stub server's default servlet, not the trust service;
            // both failures must yield the setting 0A0B.
            for (String url : new String[] { stub + "/unknown", "http://localhost:" + closed.getLocalPort() + "/trust" }) {
                settings.setProperty("trust-url", url);
                assertEquals("0A0B", servlet.getCertSerialHex());
            }
        }
        finally {
            // Restored so that other tests signing through trust-url still reach the stub.
            settings.setProperty("trust-url", stub + "/trust");
        }
    }

    @Test
    public void crsSession() throws Exception {
        assertNull(responder.getCRSSession());
        assertTrue(answer.toString().contains("Falsche CRS Konfiguration"));
        // crs.users holds comma-separated saloon:user:password entries; the first one's saloon and
        // user go into the row, with a wrong password at first.
        String[] user = StubServer.setting("crs.users").split(",")[0].split(":");
        sql("insert into crs_settings values (0, 'P1', ?, ?, ?, 'falsch')", stub + "/crs", Integer.valueOf(user[0]), user[1]);
        assertNull(responder.getCRSSession());
        assertTrue(answer.toString().contains("CRS Login nicht möglich"));
        sql("update crs_settings set password = ?", user[2]);
        String id = responder.getCRSSession();
        assertTrue(id != null && id.equals(responder.getCRSSession()));
        // Ends the session the servlet holds, so the next call must give a fresh id.
        CrsStub.endSessions();
        String next = responder.getCRSSession();
        assertTrue(next, next != null && !next.equals(id));
    }

    @Test
    public void planetSession() throws Exception {
        assertTrue(servlet.getPlanetSessionString(responder).matches("\\w{16,}"));
    }

    @Test
    public void pageRights() throws Exception {
        Session s = new Session(1, "kasse", "kasse", "");
        PageConfig pc = responder.checkRights("kunden", null, s);
        // From the permissions row of start() the test expects 'kunden' readable but not writable,
        // and 'kasse', which has no row, not readable.
        assertTrue(pc.isReadable());
        assertFalse(pc.isWritable());
        assertFalse(responder.checkRights("kasse", null, s).isReadable());
    }
}
