/*
 * Drives the card-terminal page and the updateStatus command of the webapp started by ServiceTest
 * with plain HTTP GETs. A CardTerminalStub thread works on the elpay directory under
 * catalina.base, and StubServer on port 9980 supplies the launcher settings. One test runs a
 * payment, its cancellation by receipt number and an end-of-day, checking the German result texts.
 * Another checks an empty amount and an unreadable terminal answer. The third compares the
 * updateStatus JSON with the settings of the stub.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CardTerminalStub;
import stubs.StubServer;

/**
 * The card-terminal page of ServiceTest's webapp with the terminal stand-in on its el-pay-dir
 * (catalina.base/elpay), and updateStatus with the launcher stand-in (StubServer on 9980).
 */
public class ElPayTest {

    private static CardTerminalStub terminal;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // The stub server starts first, then the webapp; catalina.base is read only after
        // ServiceTest.start, where Tomcat's base directory is set.
        StubServer.start(9980);
        ServiceTest.start();
        // Strips the service path to reach the webapp root: ".../satellite/service" becomes
        // ".../satellite/", so queries can address both elpay and service.
        url = ServiceTest.url.replace("/service", "/");
        terminal = new CardTerminalStub(new File(System.getProperty("catalina.base"), "elpay"));
        terminal.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only interrupts the terminal thread and does not join it before Tomcat stops.
        terminal.interrupt();
        ServiceTest.stop();
        StubServer.stop();
    }

    private static String get(String query) throws Exception {
        try (InputStream in = new URL(url + query).openStream()) {
            return (new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void payCancelEndOfDay() throws Exception {
        String page = get("elpay?cmd=pay&amt=1234");
        // Captures the receipt number, so that the cancel below can send it as cblg.
        Matcher receipt = Pattern.compile("Beleg:(\\d+)").matcher(page);
        assertTrue(page, page.contains("Zahlung erfolgt") && receipt.find());
        // customer note first, then dealer note, then protocol
        assertTrue(page, page.indexOf("Kundenbeleg") < page.indexOf("Haendlerbeleg") && page.indexOf("Haendlerbeleg") < receipt.start());
        page = get("elpay?cmd=cancel&camt=1234&cblg=" + receipt.group(1));
        assertTrue(page, page.contains("Storno erfolgt"));
        page = get("elpay?cmd=ks");
        // The 1234 sent with pay is expected back as "12,34 EUR" in the end-of-day, with one
        // payment and one cancellation counted.
        assertTrue(page, page.contains("Kassenschnitt erfolgt") && page.contains("Zahlungen 1 12,34 EUR") && page.contains("Stornos 1"));
    }

    @Test
    public void emptyAmountAndTerminalErrorsAreShown() throws Exception {
        assertTrue(get("elpay?cmd=pay&amt=").contains("Kein Zahlbetrag"));
        File answer = new File(System.getProperty("catalina.base"), "elpay/outfile.001");
        // Making outfile.001 a directory means the diag answer cannot be read as a file, and the
        // page is expected to show that as an error.
        answer.mkdirs(); // unreadable answer
        assertTrue(get("elpay?cmd=diag").contains("Fehler:Ausnahmefehler"));
    }

    @Test
    public void updateStatusFromLauncher() throws Exception {
        JsonObject o = JsonParser.parseString(get("service?cmd=updateStatus")).getAsJsonObject();
        assertEquals(StubServer.setting("launcher.installed"), o.get("installed").getAsString());
        assertEquals(StubServer.setting("launcher.available"), o.get("available").getAsString());
        assertTrue(o.get("updateAvailable").getAsBoolean());
    }
}
