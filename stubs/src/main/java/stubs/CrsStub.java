// Stands in for the CRS XML-online service: POST <request cmd="login_pos"> (saloon_no, user_id, password
// checked against crs.users) answers a new session id, <request cmd="pos_check_login"> answers ok while
// the session lives (crs.session-seconds after the login, or until endSessions()); else <error>.
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class CrsStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// session id -> end of its life (ms)
	private static final Map<String, Long> SESSIONS = new ConcurrentHashMap<String, Long>();

	// ends every session (tests)
	public static void endSessions() {
		SESSIONS.clear();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element r = f.newDocumentBuilder().parse(req.getInputStream()).getDocumentElement();
			String cmd = r.getAttribute("cmd");
			if (cmd.equals("login_pos")) {
				String user = text(r, "saloon_no") + ":" + text(r, "user_id") + ":" + text(r, "password");
				answer = "<error>Anmeldung abgelehnt</error>";
				for (String u : StubServer.setting("crs.users").split(",")) {
					if (u.trim().equals(user)) {
						String id = UUID.randomUUID().toString();
						SESSIONS.put(id, System.currentTimeMillis() + 1000L * Long.parseLong(StubServer.setting("crs.session-seconds")));
						answer = "<session><session_id>" + id + "</session_id></session>";
					}
				}
			} else if (cmd.equals("pos_check_login")) {
				Long end = SESSIONS.get(text(r, "session_id"));
				answer = "<pos_check_login>" + (end != null && end > System.currentTimeMillis() ? "ok" : "expired") + "</pos_check_login>";
			} else {
				answer = "<error>Unbekannter Befehl</error>";
			}
		} catch (Exception e) {
			answer = "<error>Fehlerhafte Anfrage</error>";
		}
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>");
	}

	private static String text(Element r, String tag) {
		return (r.getElementsByTagName(tag).getLength() == 0 ? "" : r.getElementsByTagName(tag).item(0).getTextContent().trim());
	}
}
