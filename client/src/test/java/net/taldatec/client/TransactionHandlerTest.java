/*
 * Runs TransactionHandler against an in-process HTTP server and from the Swing event thread. The
 * first test serves a CountCache, an Increment and a trailing Byte on one object stream. It checks
 * the events the listener records and the cache count, and checks that execute applies one more
 * Increment, which returns 2. The second test builds a handler with no client or request on the
 * event thread and checks that initReadOnlyCache alone yields events 1 and 4.
 */
package net.taldatec.client;

import static org.junit.Assert.assertEquals;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.Transaction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TransactionHandlerTest {

	public static class CountCache extends Cache {
		private static final long serialVersionUID = 1L;
		int count;
	}

	public static class Increment extends Transaction {
		private static final long serialVersionUID = 1L;

		@Override
		public Serializable executeCache(Cache cache) {
			// Pre-increment, so the first application returns 1 and the second returns 2.
			return ++((CountCache) cache).count;
		}
	}

	static IObjEventListener recorder(List<Integer> types) {
		return new IObjEventListener() {
			public boolean hasInterestIn(ObjEvent e) {
				return true;
			}

			public void processObjEvent(ObjEvent e) {
				types.add(e.getType());
			}
		};
	}

	@Test
	public void followsTheObjectStream() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/obj", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				out.writeUnshared(new CountCache());
				out.writeUnshared(new Increment());
				out.writeUnshared(Byte.valueOf((byte) 0));
			}
		});
		server.start();
		// A Vector, because the handler's thread adds the events while the test thread reads them.
		List<Integer> types = new Vector<Integer>();
		IObjEventListener l = recorder(types);
		try {
			TransactionHandler th = new TransactionHandler(new HttpClient(),
					new PostMethod("http://localhost:" + server.getAddress().getPort() + "/obj"), l, null, false);
			th.start();
			th.join(10000);
			assertEquals(List.of(1, 4, 5, 6, 5, 5, 2), types);
			assertEquals(1, ((CountCache) th.getCache()).count);
			assertEquals(2, th.execute(new Increment()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void listenerAddedOnTheEventThreadWithoutSwingGetsEvents() throws Exception {
		List<Integer> types = new Vector<Integer>();
		TransactionHandler[] th = new TransactionHandler[1];
		SwingUtilities.invokeAndWait(() -> th[0] = new TransactionHandler(null, null, recorder(types), null, false));
		th[0].initReadOnlyCache();
		assertEquals(List.of(1, 4), types);
	}
}
