// Stands in for the launcher update service (GET /launcher-service/rest/mibetix/update/pos/check):
// answers JSON from the installed and available versions it is given (launcher.installed, launcher.available).
package stubs;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonObject;

public class LauncherStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String installed = StubServer.setting("launcher.installed");
		String available = StubServer.setting("launcher.available");
		JsonObject o = new JsonObject();
		o.addProperty("installed", installed);
		o.addProperty("available", available);
		o.addProperty("updateAvailable", newer(available, installed));
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(o);
	}

	// whether version a is above b (dotted numbers)
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return (d > 0);
			}
		}
		return (false);
	}
}
