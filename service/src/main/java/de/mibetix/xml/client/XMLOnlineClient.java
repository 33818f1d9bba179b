/*
 * Sends commands to the CRS as XML over HTTP and returns the answer as a flat map of strings. Each
 * public method builds a request element and hands it to post. post writes the request as UTF-8,
 * requires status 200 and parses the reply. It then flattens the reply through flatten and turns a
 * top-level error element into an XMLOnlineException.
 */
package de.mibetix.xml.client;

import static net.ixvavel.tools.Utils.quoteXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// XML over HTTP to the CRS: POSTs <request cmd="..">, flattens the <response> to dotted keys
public class XMLOnlineClient {

    public static LinkedHashMap<String, Object> xmlLoginPos(String url, String saloonNo, String userId, String password,
        String ip) throws XMLOnlineException, IOException {
        // Every value passes through quoteXML before it goes between tags.
        return (post(url, "<request cmd=\"login_pos\"><saloon_no>" + quoteXML(saloonNo) + "</saloon_no><user_id>"
            + quoteXML(userId) + "</user_id><password>" + quoteXML(password) + "</password><ip>" + quoteXML(ip)
            + "</ip></request>"));
    }

    public static LinkedHashMap<String, Object> xmlPosCheckLogin(String url, String sessionId)
        throws XMLOnlineException, IOException {
        return (post(url, "<request cmd=\"pos_check_login\"><session_id>" + quoteXML(sessionId)
            + "</session_id></request>"));
    }

    private static LinkedHashMap<String, Object> post(String url, String xml) throws XMLOnlineException, IOException {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        try {
            con.setDoOutput(true);
            // A CRS that does not connect within 10 s or answer within 30 s makes the call fail
            // with a SocketTimeoutException, an IOException.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 ends the call before the body is read.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("CRS status " + con.getResponseCode());
            }
            Element root;
            try (InputStream in = con.getInputStream()) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setExpandEntityReferences(false);
                // With DOCTYPE declarations refused and entity references not expanded, a reply
                // carrying a DTD fails to parse; parser errors reach the caller wrapped in an
                // IOException.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = f.newDocumentBuilder().parse(in).getDocumentElement();
            }
            catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException ex) {
                throw new IOException(ex);
            }
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            flatten(root, "", map);
            // Only a direct child of the root yields the key "error": <response><error>bad
            // login</error></response> throws with message 'bad login', while a nested
            // <result><error> becomes "result.error" and is returned.
            if (map.containsKey("error")) {
                throw new XMLOnlineException((String)map.get("error"));
            }
            return (map);
        }
        finally {
            con.disconnect();
        }
    }

    // child elements of e become "path.child"; leaves map to their text
    private static void flatten(Element e, String path, LinkedHashMap<String, Object> map) {
        // The root's own name and all attributes are left out; a repeated element name overwrites
        // the earlier value but keeps its first place in the map.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String p = path.isEmpty() ? n.getNodeName() : path + "." + n.getNodeName();
                // Any descendant element makes n a branch and drops its own text;
                // <session><id>42</id></session> under the root gives "session.id" = "42", and an
                // empty leaf maps to "".
                if (((Element)n).getElementsByTagName("*").getLength() > 0) {
                    flatten((Element)n, p, map);
                }
                else {
                    map.put(p, n.getTextContent().trim());
                }
            }
        }
    }
}
