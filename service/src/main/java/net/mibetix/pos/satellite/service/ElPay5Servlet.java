/*
 * Runs a small HTML page that drives a payment terminal through files in a shared directory. Each
 * request reads a `cmd` parameter and, for pay, cancel, ks or diag, builds a key:value request
 * text. `transact` writes that text as infile.001 into `dir`, then polls for outfile.001 once a
 * second for up to 180 seconds. `parse` splits the reply into customer note, dealer note and
 * protocol, and `service` renders all three above a form that posts back to the same servlet. The
 * directory comes from the JNDI entry el-pay-dir and is held in the one `dir` field shared by all
 * requests.
 */
package net.mibetix.pos.satellite.service;

import de.mibetix.pos.beans.PosPaymentNote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ElPay5Servlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Directory holding both the request and the answer file; null until `init` or the first
     * `service` call sets it.
     */
    String dir = null;

    @Override
    public void init() throws ServletException {
        super.init();
        dir = getProperty("el-pay-dir", "c:/Gini.POS/ginipay/inout");

    }

    /**
     * Looks the key up under java:comp/env and returns the bound value's `toString()`. The default
     * is returned when that context is not a `Context`, when the lookup yields null, or on any
     * `NamingException`, which includes a name that is not bound; in that last case the stack
     * trace is printed first.
     */
    public String getProperty(String key, String defaultValue) {
        try {
            InitialContext ctx = new InitialContext();
            Object envObj = ctx.lookup("java:comp/env");
            if (envObj instanceof Context) {
                Object value = ((Context) envObj).lookup(key);
                if (value == null) {
                    return defaultValue;
                } else {
                    return value.toString();
                }
            } else {
                return defaultValue;
            }
        } catch (NamingException ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Covers a request that arrives while `dir` is still null, so `transact` never builds a
        // `File` from a null path.
        if (dir == null) {
            dir = getProperty("el-pay-dir", "c:/Gini.POS/ginipay/inout");
        }

        // Card type is 0 unless the parameter equals "creditcard" ignoring case, so a missing
        // value or something like "visa" gives 0. The same value pre-checks the matching radio
        // button in the page below.
        int iCardType = 0;
        String cardType = request.getParameter("cardType");
        if (cardType == null)
            cardType = "girocard";
        if (cardType.equalsIgnoreCase("creditcard"))
            iCardType = 1;

        // Starts empty, so the message area stays blank when `cmd` is missing or unknown; for
        // example, the "reld" value sent by the reload button only redraws the form.
        String result = "";
        String cmd = request.getParameter("cmd");
        String err = "";
        if (cmd != null) {
            if (cmd.equals("pay")) {
                err = "<hr>";
                String amt = request.getParameter("amt");
                if (amt != null) {
                    try {
                        // The amount is in cent and is accepted only from 1 to 99999. "100000"
                        // gives "Betrag 100000 zu groß", "0" or "-5" give "Kein Zahlbetrag", and
                        // "12,50" throws `NumberFormatException`, which is caught below with the
                        // same text. An exception thrown inside `pay` or `parse` also ends in that
                        // catch.
                        int iamt = Integer.parseInt(amt);
                        if (iamt < 100000) {
                            if (iamt <= 0) {
                                result = "Kein Zahlbetrag";
                            } else {
                                result = pay(iamt, iCardType);
                                if (result != null) {
                                    // The three sections are joined in the order customer, dealer,
                                    // protocol. Each CRLF becomes `<br>`, and each section is
                                    // closed by `<hr>`.
                                    PosPaymentNote pn = parse(result);
                                    String html = pn.getCustomerNote().replaceAll("\r\n", "<br>");
                                    html += "<hr>";
                                    html += pn.getDealerNote().replaceAll("\r\n", "<br>");
                                    html += "<hr>";
                                    html += pn.getProtocol().replaceAll("\r\n", "<br>");
                                    html += "<hr>";
                                    result = html;
                                }
                            }
                        } else {
                            result = "Betrag " + iamt + " zu groß";
                        }
                    } catch (Exception ex) {
                        result = "Kein Zahlbetrag";
                    }
                } else {
                    result = "Kein Zahlbetrag";
                }

            } else if (cmd.equals("cancel")) {
                err = "<hr>";

                // Cancel uses its own fields: `camt` for the amount, with the same 1 to 99999
                // bounds, and `cblg` for the receipt number.
                String amt = request.getParameter("camt");
                if (amt != null) {
                    try {
                        int iamt = Integer.parseInt(amt);
                        if (iamt < 100000) {
                            if (iamt <= 0) {
                                result = "Kein Stornobetrag";
                            } else {
                                String noteText = request.getParameter("cblg");
                                if (noteText != null) {
                                    try {
                                        // The receipt number must lie from 1 to 999999999. For
                                        // example, cblg "42" with camt "500" calls `cancel(42,
                                        // 500, type)`. A non-numeric cblg is caught by the inner
                                        // catch, so it reports "Keine Belegnummer" and not the
                                        // amount message.
                                        int noteNo = Integer.parseInt(noteText);
                                        if (noteNo < 1000000000) {
                                            if (noteNo <= 0) {
                                                result = "Keine Belegnummer";
                                            } else {
                                                result = cancel(noteNo, iamt, iCardType);
                                                if (result != null) {
                                                    PosPaymentNote pn = parse(result);
                                                    String html = pn.getCustomerNote().replaceAll("\r\n", "<br>");
                                                    html += "<hr>";
                                                    html += pn.getDealerNote().replaceAll("\r\n", "<br>");
                                                    html += "<hr>";
                                                    html += pn.getProtocol().replaceAll("\r\n", "<br>");
                                                    html += "<hr>";
                                                    result = html;
                                                }
                                            }
                                        } else {
                                            result = "Belegnummer " + noteNo + " zu groß";
                                        }
                                    } catch (Exception ex) {
                                        result = "Keine Belegnummer";
                                    }
                                } else {
                                    result = "Keine Belegnummer";
                                }
                            }
                        } else {
                            result = "Betrag " + iamt + " zu groß";
                        }
                    } catch (Exception ex) {
                        result = "Kein Zahlbetrag";
                    }
                } else {
                    result = "Kein Zahlbetrag";
                }

            } else if (cmd.equals("ks")) {
                err = "";
                // Needs no input fields; the reply is rendered in the same three sections as a
                // payment.
                result = ks();
                if (result != null) {
                    PosPaymentNote pn = parse(result);
                    String html = pn.getCustomerNote().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    html += pn.getDealerNote().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    html += pn.getProtocol().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    result = html;
                }

            } else if (cmd.equals("diag")) {
                err = "";
                result = diag();
                if (result != null) {
                    PosPaymentNote pn = parse(result);
                    String html = pn.getCustomerNote().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    html += pn.getDealerNote().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    html += pn.getProtocol().replaceAll("\r\n", "<br>");
                    html += "<hr>";
                    result = html;
                }
            }

        }

        // The whole page is written on every request, with a no-cache header. Because `service`
        // itself is overridden, GET and POST are handled alike.
        response.setContentType("text/html");
        response.addHeader("cache-control", "no-cache");
        PrintWriter w = response.getWriter();
        w.println("<html>");
        w.println("<head>");
        // Each script function asks for confirmation, stores its command in the hidden `cmd` field
        // and submits the first form on the page. The form has no action, so it posts back to this
        // servlet.
        w.println("<script language=\"javascript\">");
        w.println("function pay() {");
        w.println(" if (confirm('Zahlung von ' + document.forms[0].amt.value + ' Cent?')) {");
        w.println("  document.forms[0].cmd.value='pay';");
        w.println("  document.forms[0].submit();");
        w.println(" }");
        w.println("}");
        w.println("function pay() {");
        w.println(" if (confirm('Zahlung von ' + document.forms[0].amt.value + ' Cent?')) {");
        w.println("  document.forms[0].cmd.value='pay';");
        w.println("  document.forms[0].submit();");
        w.println(" }");
        w.println("}");
        w.println("function cncl() {");
        w.println(" if (confirm('Storno von ' + document.forms[0].camt.value + ' Cent auf Beleg '+document.forms[0].cblg.value+'?')) {");
        w.println("  document.forms[0].cmd.value='cancel';");
        w.println("  document.forms[0].submit();");
        w.println(" }");
        w.println("}");
        w.println("function ks() {");
        w.println(" if (confirm('Kassenschnitt auslösen?')) {");
        w.println("  document.forms[0].cmd.value='ks';");
        w.println("  document.forms[0].submit();");
        w.println(" }");
        w.println("}");
        w.println("function diag() {");
        w.println(" if (confirm('Diagnose auslösen?')) {");
        w.println("  document.forms[0].cmd.value='diag';");
        w.println("  document.forms[0].submit();");
        w.println(" }");
        w.println("}");
        w.println("function relo() {");
        w.println("  document.forms[0].cmd.value='reld';");
        w.println("  document.forms[0].submit();");
        w.println("}");
        w.println("</script>");
        w.println("</head>");
        w.println("<body>");

        w.println("<hr/><div id=\"msg\">");
        if (!result.isEmpty()) {
            // The reply text is written into the page as it is, including the `<br>` and `<hr>`
            // tags built above.
            w.println(result);
        }
        w.println("</div><hr/>");

        w.println("<form method=\"post\">");
        w.println("<input type=\"hidden\" name=\"cmd\" value=\"\"/>");

        w.println("<table>");
        w.println("<tr>");
        w.println("<td>Kartentyp wählen:</td>");
        w.println("<td colspan=\"3\">");
        w.println("<div>");
        // Only the card type survives a round trip; the amount and receipt fields below are always
        // rendered empty.
        w.println("<input type=\"radio\" id=\"giro\" name=\"cardType\" value=\"girocard\"" + (iCardType == 0 ? " checked" : "") + "/><label for=\"giro\">Girocard / EC-Karte</label>&nbsp;");
        w.println("<input type=\"radio\" id=\"credit\" name=\"cardType\" value=\"creditcard\"" + (iCardType == 1 ? " checked" : "") + "/><label for=\"credit\">Kreditkarte</label>");
        w.println("</div>");
        w.println("</td>");
        w.println("</tr>");

        w.println("<tr>");
        w.println("<td>Zahlung</td>");
        w.println("<td>Betrag in <b>Eurocent</b> (100 = 1 Euro):</td>");
        w.println("<td><input type=\"text\" id=\"amt\" name=\"amt\"></td>");
        w.println("<td><input type=\"button\" onClick=\"pay();\" value=\"Zahlung auslösen\"/></td>");
        w.println("</tr>");

        w.println("<tr>");
        w.println("<td colspan=\"4\"/>&nbsp;");
        w.println("</tr>");
        w.println("<tr>");
        w.println("<td colspan=\"4\"/>&nbsp;");
        w.println("</tr>");

        w.println("<tr>");
        w.println("<td>Storno</td>");
        w.println("<td>Stornobetrag in <b>Eurocent</b> (100 = 1 Euro):</td>");
        w.println("<td><input type=\"text\" id=\"camt\" name=\"camt\"></td>");
        w.println("<td>&nbsp;</td>");
        w.println("</tr>");
        w.println("<tr>");
        w.println("<td>&nbsp;</td>");
        w.println("<td>Belegnummer der Zahlung:</td>");
        w.println("<td><input type=\"text\" id=\"cblg\" name=\"cblg\"></td>");
        w.println("<td><input type=\"button\" onClick=\"cncl();\" value=\"Zahlung stornieren\"/></td>");
        w.println("</tr>");

        w.println("<tr>");
        w.println("<td colspan=\"4\"/>&nbsp;");
        w.println("</tr>");
        w.println("<tr>");
        w.println("<td colspan=\"4\"/>&nbsp;");
        w.println("</tr>");

        w.println("<tr>");
        w.println("<td>Verwaltung</td>");
        w.println("<td colspan=\"3\"><input type=\"button\" onClick=\"ks();\" value=\"Kassenschnitt auslösen\"/></td>");
        w.println("</tr>");
        w.println("<tr>");
        w.println("<td>&nbsp;</td>");
        w.println("<td colspan=\"3\"><input type=\"button\" onClick=\"diag();\" value=\"Diagnose\"/></td>");
        w.println("</tr>");
        w.println("<tr>");
        w.println("<td>&nbsp;</td>");
        w.println("<td colspan=\"3\" ><input type=\"button\" onClick=\"relo()\" value=\"neu laden\"/></td>");
        w.println("</tr>");
        w.println("</table>");

        w.println("</form>");
        w.println("</body>");
        w.println("</html>");

    }

    private String ks() throws IOException {
        // The request lines are joined by CRLF, and the last line has no trailing line break.
        String content = "Funktion:99\r\n";
        content += "Softwarename:TG.Sat\r\n";
        content += "Softwareversion:1.0.0";
        return transact(content);
    }

    private String diag() throws IOException {
        String content = "Funktion:97\r\n";
        content += "Softwarename:TG.Sat\r\n";
        content += "Softwareversion:1.0.0";
        return transact(content);
    }

    /**
     * Creates the directory if needed. An existing file of the same name is moved aside to
     * name.<millis>.tmp. The content is first written to name.<millis>.new and then renamed onto
     * the final name, so that name only appears once the content is complete. If the final rename
     * reports failure, an `IOException` is thrown.
     */
    private void write(File dir, String name, String content) throws IOException {

        dir.mkdirs();

        File f = new File(dir, name);
        if (f.exists()) {
            File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
            f.renameTo(f2);
        }
        File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".new");
        PrintWriter w = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f2);
            w = new PrintWriter(out);
            w.print(content);
            w.flush();
            w.close();
            // Closing the `PrintWriter` also closes the stream. Clearing both references stops the
            // finally block from closing them again; they stay set only when an exception occurred
            // before this point.
            w = null;
            out = null;
            if (!f2.renameTo(f)) {
                throw new IOException("Umbenennen nach " + f + " fehlgeschlagen");
            }
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Exception ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns null when the file does not exist. Otherwise it returns the content with every line
     * ending in CRLF, whatever the file used, decoded with the platform default charset. With
     * `rename` true, the file is first moved to name.<millis>.tmp and read from there, so a later
     * poll no longer finds it under its own name.
     */
    public static String read(File dir, String name, boolean rename) throws IOException {
        File f = new File(dir, name);
        if (f.exists()) {
            File f2 = new File(dir, name + "." + System.currentTimeMillis() + ".tmp");
            if (rename) {
                f.renameTo(f2);
            }
            LineNumberReader rdr = null;
            FileInputStream in = null;
            try {
                if (rename) {
                    in = new FileInputStream(f2);
                } else {
                    in = new FileInputStream(f);
                }
                rdr = new LineNumberReader(new InputStreamReader(in));
                String line;
                StringBuffer buf = new StringBuffer();
                while ((line = rdr.readLine()) != null) {
                    buf.append(line);
                    buf.append("\r\n");
                }
                return buf.toString();
            } finally {
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (Exception ex) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Synchronized on the servlet instance, so concurrent requests queue up and only one
     * infile/outfile exchange is open at a time. The loop sleeps before each read and makes up to
     * 180 attempts, about three minutes in total. Failures come back as text, not exceptions. For
     * example, "Fehler:Zeitfehler" has a colon at position 6 and a name not starting with Druckz,
     * so `parse` puts it into the protocol section.
     */
    private synchronized String transact(String content) {

        int timeout = 180;
        try {
            write(new File(dir), "infile.001", content);
        } catch (Exception ex) {
            return "Fehler:Ausnahmefehler " + ex.getMessage();
        }
        // poll once per second for the terminal's answer file
        while (timeout > 0) {
            timeout--;
            try {
                Thread.sleep(1000);
                String result = read(new File(dir), "outfile.001", true);
                if (result != null) {
                    return result;
                }
            } catch (Exception ex) {
                return "Fehler:Ausnahmefehler " + ex.getMessage();
            }
        }
        return "Fehler:Zeitfehler";

    }

    /**
     * Payment type kk is sent for card type 1 and gc for anything else. For example, `pay(1250,
     * 0)` sends Funktion:00, Zahlart:gc, Betrag:1250, Valuta:2 and then the two software lines.
     */
    private String pay(int amt, int iCardType) {
        String content = "Funktion:00\r\n";
        if (iCardType == 1) {
            content += "Zahlart:kk\r\n";
        } else {
            content += "Zahlart:gc\r\n";
        }
        content += "Betrag:" + amt + "\r\n";
        content += "Valuta:2\r\n";
        content += "Softwarename:TG.Sat\r\n";
        content += "Softwareversion:1.0.0";
        return transact(content);
    }

    private String cancel(int noteNo, int amt, int iCardType) {
        String content = "Funktion:01\r\n";
        if (iCardType == 1) {
            content += "Zahlart:kk\r\n";
        } else {
            content += "Zahlart:gc\r\n";
        }
        content += "Betrag:" + amt + "\r\n";
        // The receipt line comes right after the amount; otherwise the request matches `pay`,
        // apart from the function code.
        content += "Beleg:" + noteNo + "\r\n";
        content += "Valuta:2\r\n";
        content += "Softwarename:TG.Sat\r\n";
        content += "Softwareversion:1.0.0";
        return transact(content);
    }

    /**
     * Splits on CR only; `trim` then strips the LF left at the start of the next line. A line is
     * dropped if it has no colon after its first character or its colon is the last character. A
     * line whose name does not begin with "Druckz" goes whole, name included, into the protocol.
     */
    public static PosPaymentNote parse(String response) {
        PosPaymentNote note = new PosPaymentNote();
        String[] lines = response.split("\r");
        StringBuffer prot = new StringBuffer();
        StringBuffer dlr = new StringBuffer();
        StringBuffer cus = new StringBuffer();
        boolean cust = false;
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty()) {
                int p = line.indexOf(':');
                if (p > 0) {
                    String nm = line.substring(0, p);
                    if (p < (line.length() - 1)) {
                        String v = line.substring(p + 1);
                        v = v.trim();
                        if (nm.startsWith("Druckz")) {
                            // A print value is split at its first semicolon. A prefix starting
                            // with "S" switches all following print lines to the customer note,
                            // and that line itself is not output. Other prefixes add the text
                            // after the semicolon to the current note; for example,
                            // "Druckz:A;Summe" before any S line goes to the dealer note. A value
                            // ending in a semicolon adds nothing.
                            int p2 = v.indexOf(';');
                            if (p2 > 0) {
                                String nm2 = v.substring(0, p2);
                                if (p2 < (v.length() - 1)) {
                                    String v2 = v.substring(p2 + 1);
                                    if (nm2.startsWith("S")) {
                                        cust = true;
                                    } else {
                                        if (cust) {
                                            cus.append(v2);
                                            cus.append("\r\n");
                                        } else {
                                            dlr.append(v2);
                                            dlr.append("\r\n");
                                        }
                                    }
                                }
                            } else {
                                // Runs when the value has no semicolon or starts with one; the
                                // whole trimmed value, semicolon included, goes to the current
                                // note.
                                if (cust) {
                                    cus.append(v);
                                    cus.append("\r\n");
                                } else {
                                    dlr.append(v);
                                    dlr.append("\r\n");
                                }
                            }
                        } else {
                            prot.append(line);
                            prot.append("\r\n");
                        }
                    }
                }
            }
        }
        note.setProtocol(prot.toString());
        note.setDealerNote(dlr.toString());
        note.setCustomerNote(cus.toString());
        return note;
    }
}
