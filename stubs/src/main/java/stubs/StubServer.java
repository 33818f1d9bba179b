package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * Serves the stand-ins of the outside servers in one embedded Tomcat, each on its own path: port
 * 9980 (system property stubs.port), settings in stubs.properties.
 */
public class StubServer {

	private static final Properties SETTINGS = new Properties();
	private static Tomcat tomcat;

	static {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubs.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("stubs.port", 9980));
		if (setting("el-pay-dir") != null) {
			new CardTerminalStub(new java.io.File(setting("el-pay-dir"))).start();
		}
		tomcat.getServer().await();
	}

	/**
	 * A setting of the stand-ins: the system property of that name, else the one of stubs.properties.
	 */
	public static String setting(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	/**
	 * Starts the stand-ins on the port (0: a free one) and returns the port.
	 */
	public static synchronized int start(int port) throws Exception {
		Tomcat t = new Tomcat();
		t.setBaseDir(Files.createTempDirectory("stubs").toString());
		t.setPort(port);
		t.getConnector().setThrowOnFailure(true);
		Context ctx = t.addContext("", null);
		ctx.addServletContainerInitializer(new WsSci(), null);
		// every path mapped, so that WebSocket upgrades reach Tomcat's WebSocket filter
		servlet(ctx, "/", new DefaultServlet());

		// the stand-ins
		servlet(ctx, "/pay-service/rest/*", new PayServiceStub());
		endpoint(ctx, PayServiceStub.Socket.class);
		servlet(ctx, "/esafe", new EsafeStub());
		servlet(ctx, "/crs", new CrsStub());
		servlet(ctx, "/trust", new TrustStub());
		servlet(ctx, "/launcher-service/rest/mibetix/update/pos/check", new LauncherStub());

		t.start();
		tomcat = t;
		return t.getConnector().getLocalPort();
	}

	public static synchronized void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
	}

	private static void servlet(Context ctx, String path, HttpServlet servlet) {
		String name = servlet.getClass().getSimpleName();
		Tomcat.addServlet(ctx, name, servlet);
		ctx.addServletMappingDecoded(path, name);
	}

	// a WebSocket endpoint annotated with @ServerEndpoint
	private static void endpoint(Context ctx, Class<?> endpoint) {
		ctx.addServletContainerInitializer((classes, sc) -> {
			try {
				((ServerContainer) sc.getAttribute(ServerContainer.class.getName())).addEndpoint(endpoint);
			} catch (DeploymentException e) {
				throw new ServletException(e);
			}
		}, null);
	}
}
