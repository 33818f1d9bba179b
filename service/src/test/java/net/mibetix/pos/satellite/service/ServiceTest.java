/*
 * Starts the webapp from src/main/webapp in embedded Tomcat on a free port with JNDI naming,
 * serving target/classes as WEB-INF/classes. It then seeds the Derby database under the temp base
 * directory and logs in once to get a session hash. The tests call the one service URL with each
 * job: login forms, JSON transactions addressed by class name with the session hash, XML reports
 * with typed parameters, the freeze copy made at start, an object stream client and a WebSocket
 * client. start and stop are static and package-visible, so ElPayTest and PayTest reuse the same
 * server.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.db.transactions.TUpdateEcashTransaction;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp in embedded Tomcat 9 with a fresh Derby database: each job through HTTP or WebSocket.
 */
public class ServiceTest {

    /**
     * Package prefix the transaction class name is appended to in cmd=json requests.
     */
    private static final String T = "net.ixvavel.pos.transactions.";
    private static final String R = "cmd=report&class=de.mibetix.pos.reporting.";

    private static File base;
    private static Tomcat tomcat;
    private static Context ctx;
    /**
     * Package-visible so that PayTest and ElPayTest can reach the running webapp and its database.
     */
    static String url;
    static String db;
    private static String hash;
    /**
     * Status code of the last http call, shared by all tests, so callers read it right after their
     * own request.
     */
    private static int status;

    @BeforeClass
    public static void start() throws Exception {
        base = Files.createTempDirectory("satellite").toFile();
        // Set before Derby boots, so that its log file lands in the temp base directory.
        System.setProperty("derby.stream.error.file", new File(base, "derby.log").getPath());
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the system choose a free port; the actual port is read back once Tomcat has
        // started.
        tomcat.setPort(0);
        // Tomcat 9 embedded creates its default connector only when getConnector is called.
        tomcat.getConnector();
        // Naming turns on JNDI, from which the webapp looks up its resources.
        tomcat.enableNaming();
        // The class path scan is switched off next, so that only the webapp's own jars are scanned
        // at start.
        ctx = tomcat.addWebapp("/satellite", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner)ctx.getJarScanner()).setScanClassPath(false);
        // one copy of every class: the webapp loader asks its parent first
        ((StandardContext)ctx).setDelegate(true);
        // target/classes is mounted as pre-resources at WEB-INF/classes, so the freshly compiled
        // classes take precedence over anything in the webapp directory.
        WebResourceRoot root = new StandardRoot(ctx);
        root.addPreResources(new DirResourceSet(root, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        ctx.setResources(root);
        tomcat.start();
        // Built after start, because the local port is known only once the connector is bound.
        url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/satellite/service";
        // The inserts below expect the started webapp to have already built the schema in
        // base/pos_db.
        db = "jdbc:derby:" + new File(base, "pos_db").getPath();
        sql("users (login_nm, password) values ('kasse', 'geheim')",
            "employees (employee_no, pincode, company_no) values (7, '1234', 1)",
            "contacts (tenant_no, contact_no, salutation, first_nm, contact_nm, street, postal_cd, city)"
                + " values (1, 100, 'Frau', 'Erika', 'Beispiel', 'Hauptstr. 12', '12345', 'Berlin')",
            "customer_groups values (1, 1, 1, 'Stammkunden')",
            "customer_roles (tenant_no, company_no, contact_no, customer_group_no, group_role, birthday, unselectable)"
                + " values (1, 1, 100, 1, 0, '1980-05-17', 0)",
            "sales_invs (tenant_no, pos_cd, sales_inv_id, company_no, sales_inv_type, sales_inv_ts, customer_no, total_gross_price,"
                + " canceled) values (1, 'P1', 1, 1, 1, '2024-03-01 10:00:00', 100, 25.0, 0)",
            "treatment_groups values (1, 1, 1, 'Haare', 1)", "treatment_group_fields values (1, 1, 1, 1, 'Farbe', 1)",
            "customer_treatments values (1, 1, 50, 100, '2024-03-01 10:00:00'), (1, 1, 51, 101, '2024-03-02 10:00:00')",
            "item_package_items values (1, 1, 'PK1', 1, 'I1', 2)", "price_list_instances values (1, 1, 1, 'Standard')",
            "item_package_prices values (1, 1, 'PK1', 1, 'I1', 9.5)");
        // The seeded user's password login yields the session hash that every tx call sends.
        hash = login("\"password\":\"geheim\"").get("sessionHash").getAsString();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
    }

    private static void sql(String... inserts) throws Exception {
        try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement()) {
            for (String q : inserts) {
                // Each argument is completed by "insert into", so it names the table, optional
                // columns and values.
                s.executeUpdate("insert into " + q);
            }
        }
    }

    private static int count(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(db); ResultSet r = c.createStatement().executeQuery(query)) {
            // Only the first column of the first row is read; with an empty result getInt throws.
            r.next();
            return (r.getInt(1));
        }
    }

    private static String http(String query, String body) throws Exception {
        // A null body sends a GET, anything else a POST with that body; the JSON content type is
        // sent with both.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "?" + query))
            .header("Content-Type", "application/json").method(body == null ? "GET" : "POST",
                body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
        status = r.statusCode();
        return (r.body());
    }

    private static JsonObject login(String body) throws Exception {
        // Every login names the seeded user; the body adds a password, optionally with terminal
        // and drawer, or an employee number and pin.
        return (JsonParser.parseString(http("cmd=login", "{\"user\":\"kasse\"," + body + "}")).getAsJsonObject());
    }

    private static String first(String cls, String requestData, String array, String field) throws Exception {
        // Returns the named field of the first element of the named array in the answer; an empty
        // array throws.
        return (tx(cls, requestData).getAsJsonArray(array).get(0).getAsJsonObject().get(field).getAsString());
    }

    /** A JSON transaction with the session; its answer must not be an error. */
    private static JsonObject tx(String cls, String requestData) throws Exception {
        // The class parameter is T plus the given name, e.g. T +
        // "itempackages.LoadItemsForPackageTransaction".
        JsonObject o = JsonParser.parseString(http("cmd=json&class=" + T + cls,
            "{\"sessionHash\":\"" + hash + "\",\"requestData\":" + requestData + "}")).getAsJsonObject();
        assertFalse(o.toString(), o.get("error").getAsBoolean());
        return (o);
    }

    /** Runs a card payment result through executeAgent of the Servlet. */
    private static void ecash(String id) throws Exception {
        PayTransaction p = new PayTransaction();
        p.setTransactionId(id);
        p.setTerminalCd("T1");
        p.setTransactionState("OK");
        TUpdateEcashTransaction t = new TUpdateEcashTransaction();
        t.setPayTransaction(p);
        // The servlet instance is taken from its Tomcat wrapper, so that executeAgent runs inside
        // the running webapp rather than on a new object.
        Wrapper w = (Wrapper)ctx.findChild("Servlet");
        Servlet s = (Servlet)w.allocate();
        w.deallocate(s);
        s.executeAgent(t);
    }

    @Test
    public void loginForms() throws Exception {
        // Three accepted forms: password, password with terminal and drawer, employee number with
        // pin.
        assertNotNull(login("\"password\":\"geheim\"").get("sessionHash"));
        assertNotNull(login("\"password\":\"geheim\",\"terminalCd\":\"T1\",\"drawerNo\":1").get("sessionHash"));
        assertNotNull(login("\"employeeNo\":7,\"pin\":\"1234\"").get("sessionHash"));
    }

    @Test
    public void loginRefused() throws Exception {
        // A wrong pin gives no sessionHash, while a wrong password is answered with this message.
        assertNull(login("\"employeeNo\":7,\"pin\":\"9999\"").get("sessionHash"));
        assertEquals("Login fehlgeschlagen", login("\"password\":\"falsch\"").get("message").getAsString());
    }

    @Test
    public void withoutSessionRefused() throws Exception {
        String answer = http("cmd=json&class=" + T + "customertreatments.read.ReadTreatmentGroupsTransaction",
            "{\"sessionHash\":\"falsch\",\"requestData\":{}}");
        assertEquals("Keine Sitzung", JsonParser.parseString(answer).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void readCustomerTreatments() throws Exception {
        // The seeded treatment 50 is expected as the first result for contact 100.
        assertEquals("50", first("customertreatments.read.ReadCustomerTreatmentsTransaction", "{\"contactNo\":100}",
            "jsCustomerTreatments", "customerTreatmentId"));
    }

    @Test
    public void readTreatmentGroups() throws Exception {
        assertEquals("Haare", first("customertreatments.read.ReadTreatmentGroupsTransaction", "{}",
            "treatmentGroups", "treatmentGroupNm"));
    }

    @Test
    public void readFieldsForTreatmentGroup() throws Exception {
        assertEquals("Farbe", first("customertreatments.read.ReadFieldsForTreatmentGroupTransaction", "{\"treatmentGroupNo\":1}",
            "treatmentGroupFields", "treatmentGroupFieldNm"));
    }

    @Test
    public void storeCustomerTreatment() throws Exception {
        JsonObject o = tx("customertreatments.modify.StoreCustomerTreatmentTransaction", "{\"jsCustomerTreatment\":{\"contactNo\":102,"
            + "\"treatmentTs\":\"2024-05-01 10:00:00\",\"jsCustomerTreatmentGroups\":[{\"treatmentGroupNo\":1,"
            + "\"jsCustomerTreatmentGroupFields\":[{\"treatmentGroupFieldNo\":1,\"treatmentGroupFieldValue\":\"rot\"}]}]}}");
        assertTrue(o.get("stored").getAsBoolean());
        // One stored field value "rot" shows that the nested group and field of the treatment were
        // written.
        assertEquals(1, count("select count(*) from customer_treatment_field_values where field_value = 'rot'"));
    }

    @Test
    public void deleteCustomerTreatment() throws Exception {
        tx("customertreatments.modify.DeleteCustomerTreatmentTransaction", "{\"customerTreatmentId\":51}");
        // Treatment 51 is seeded at start, so zero rows afterwards means the transaction deleted
        // it.
        assertEquals(0, count("select count(*) from customer_treatments where customer_treatment_id = 51"));
    }

    @Test
    public void loadItemsForPackage() throws Exception {
        assertEquals("I1", first("itempackages.LoadItemsForPackageTransaction", "{\"packageItemCd\":\"PK1\"}",
            "items", "itemCd"));
    }

    @Test
    public void loadPackageItemPrices() throws Exception {
        assertEquals("9.5", first("itempackages.LoadJSSalesPackageItemPriceListIntancesTransaction", "{\"packageItemCd\":\"PK1\"}",
            "prices", "price"));
    }

    @Test
    public void storeItemsForPackage() throws Exception {
        tx("itempackages.StoreItemsForPackageTransaction",
            "{\"packageItemCd\":\"PK2\",\"items\":[{\"itemCd\":\"I2\",\"amount\":3,\"positionOrder\":1}]}");
        // count reads the single amount column, so 3 shows the item row was stored with its
        // amount.
        assertEquals(3, count("select amount from item_package_items where package_item_cd = 'PK2' and item_cd = 'I2'"));
    }

    @Test
    public void storePackageItemPrices() throws Exception {
        tx("itempackages.StoreSalesPackageItemPricesTransaction",
            "{\"packageItemCd\":\"PK3\",\"prices\":[{\"priceListInstanceNo\":1,\"itemCd\":\"I3\",\"price\":4.0}]}");
        // The price is cast to integer so that count can read the stored 4.0 as 4.
        assertEquals(4, count("select cast(price as integer) from item_package_prices where package_item_cd = 'PK3'"));
    }

    private static String report(String query) throws Exception {
        String xml = http(R + query, null);
        // The body is the assertion message, so a failing status prints the server's answer.
        assertEquals(xml, 200, status);
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<data>"));
        return (xml);
    }

    @Test
    public void reportContactListAdresses() throws Exception {
        assertTrue(report("ContactListAdresses&@DATE=2024-03-01&@TODATE=2024-03-31").contains("Beispiel"));
    }

    @Test
    public void reportContactListBirthdayAdresses() throws Exception {
        assertTrue(report("ContactListBirthdayAdresses&@MONTH=5").contains("Beispiel"));
    }

    @Test
    public void reportContactData() throws Exception {
        assertTrue(report("ContactData&@CUSTOMER_NO=100").contains("</data>"));
    }

    @Test
    public void reportWrongParameterType() throws Exception {
        // A non-integer @CUSTOMER_NO gets this plain-text answer and status 400 instead of XML.
        assertEquals("CUSTOMER_NO not of Type Integer", http(R + "ContactData&@CUSTOMER_NO=x", null));
        assertEquals(400, status);
    }

    @Test
    public void freezeCopyAtStart() throws Exception {
        File[] copies = new File[0];
        // Waits at most 100 x 100 ms = 10 s for the first directory under backup to hold a copy; a
        // null listing means the backup directory does not exist yet.
        for (int i = 0; i < 100 && copies.length == 0; i++) {
            Thread.sleep(100);
            File[] months = new File(base, "backup").listFiles();
            copies = months == null ? copies : months[0].listFiles();
        }
        // The copy name is tenant and pos code, then digits and dashes, ending in _freeze.
        assertTrue(copies[0].getName(), copies[0].getName().matches("1_P1[-0-9]+_freeze"));
        // a write waits until the copy is done and the database unfrozen
        sql("price_list_instances values (1, 1, 2, 'Frost')");
        // Opening the copy as its own Derby database and reading users shows it is complete; it is
        // shut down afterwards to release its files.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + copies[0].getPath());
            ResultSet r = c.createStatement().executeQuery("select count(*) from users")) {
            assertTrue(r.next());
        }
        finally {
            BackupTest.shutDown(copies[0].getPath());
        }
    }

    @Test
    public void objectStream() throws Exception {
        BlockingQueue<ObjEvent> events = new LinkedBlockingQueue<ObjEvent>();
        IObjEventListener l = new IObjEventListener() {
            public boolean hasInterestIn(ObjEvent e) {
                return (true);
            }

            public void processObjEvent(ObjEvent e) {
                events.add(e);
            }
        };
        HttpObjClient client = new HttpObjClient();
        // The client logs in with tenant 1, the seeded user and a station name, and delivers every
        // event to the listener, since hasInterestIn always returns true.
        client.login(l, url, 1, "kasse", "geheim", "PC1");
        try {
            // Events are expected in order: type 1, then one carrying the cache, then a type 5
            // labelled keep-alive.
            assertEquals(1, events.poll(10, TimeUnit.SECONDS).getType());
            assertNotNull(events.poll(10, TimeUnit.SECONDS).getCache());
            assertEquals("keep-alive", 5, events.poll(10, TimeUnit.SECONDS).getType());
            ecash("OS1");
            ObjEvent e;
            // Until the type 6 event arrives, only type 5 events may come; a 10 s poll timeout
            // returns null and fails with an exception.
            while ((e = events.poll(10, TimeUnit.SECONDS)).getType() != 6) {
                assertEquals(5, e.getType());
            }
            // The type 6 event must carry the transaction sent through executeAgent, identified by
            // its id.
            assertEquals("OS1", ((TUpdateEcashTransaction)e.getTransaction()).getPayTransaction().getTransactionId());
        }
        finally {
            // logout runs even when an assertion fails.
            client.logout(url);
        }
    }

    @Test
    public void webSocket() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, messages::add);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create(url.replace("http:", "ws:").replace("/service", "/satellitews")));
        try {
            String m = null;
            // the server may see the connection a moment later
            for (int i = 0; i < 20 && m == null; i++) {
                // Each try sends a fresh id and waits 500 ms, so 20 tries give the server about 10
                // s to register the connection.
                ecash("WS" + i);
                m = messages.poll(500, TimeUnit.MILLISECONDS);
            }
            assertNotNull(m);
            // The message is expected to carry the pay-result type and the terminal code T1 set in
            // ecash.
            assertTrue(m, m.contains("ecash_transaction_pay_result") && m.contains("\"terminal-cd\": \"T1\""));
        }
        finally {
            ws.close();
        }
    }
}
