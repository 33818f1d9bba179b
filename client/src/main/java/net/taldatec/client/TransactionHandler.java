/*
 * Runs a background thread that posts one HTTP request, reads Java-serialized objects from the
 * response body and turns them into ObjEvents for registered listeners. A received Cache replaces
 * the current one, and a received Transaction is applied to that cache under its lock, with type-5
 * events fired before and after it; a CompressedObjectBuffer is first unpacked into the objects it
 * holds. Listeners registered on the Swing event thread while useSwing is set are called later
 * through invokeLater, and all others are called directly on the reader thread. Callers can run
 * their own transactions through execute, which locks the same cache. shutdown sets stop, shuts
 * the monitored stream and aborts the request, after which run fires a type-2 event.
 */
package net.taldatec.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class TransactionHandler extends Thread {
	private Cache cache = null;
	private boolean stop = false;
	private MonitorInputStream in;
	private ObjectInputStream oin = null;
	private HttpClient client;
	private PostMethod method;
	private Vector<IObjEventListener> objEventListeners = new Vector<IObjEventListener>();
	/**
	 * Listeners in this list are notified only when useSwing is set, and always through
	 * invokeLater.
	 */
	private Vector<IObjEventListener> objEventListenersSwing = new Vector<IObjEventListener>();
	private boolean useSwing = false;
	private ICacheStore cacheStore;

	/**
	 * Unlike addObjEventListener, this does not check for duplicates, so adding the same listener
	 * twice makes it receive each event twice.
	 */
	public void addObjEventListenerSwing(IObjEventListener l) {
		synchronized (objEventListenersSwing) {
			objEventListenersSwing.add(l);
		}
	}

	public void addObjEventListener(IObjEventListener l) {
		// The list is chosen by the calling thread, so the same listener lands in the Swing list
		// only when it is registered from the event dispatch thread.
		if (useSwing && SwingUtilities.isEventDispatchThread()) {
			synchronized (objEventListenersSwing) {
				if (objEventListenersSwing.contains(l) == false) {
					objEventListenersSwing.add(l);
				}
			}
		} else {
			synchronized (objEventListeners) {
				if (objEventListeners.contains(l) == false) {
					objEventListeners.add(l);
				}
			}
		}
	}

	/**
	 * Removes from both lists because the caller cannot tell which list addObjEventListener put
	 * the listener in.
	 */
	public void removeObjEventListener(IObjEventListener l) {
		synchronized (objEventListeners) {
			objEventListeners.remove(l);
		}
		synchronized (objEventListenersSwing) {
			objEventListenersSwing.remove(l);
		}
	}

	private class ObjEventInvoker implements Runnable {
		private ObjEvent e;
		private IObjEventListener l;
		private long measure0;

		public ObjEventInvoker(long measure0, IObjEventListener l, ObjEvent e) {
			this.l = l;
			this.e = e;
			this.measure0 = measure0;
		}

		public void run() {
			l.processObjEvent(e);
		}
	}

	/**
	 * Plain listeners run synchronously on the calling thread while the list lock is held, so
	 * other threads' add and remove calls wait until every listener has returned.
	 */
	private void fireObjEvent(ObjEvent e) {
		synchronized (objEventListeners) {
			Iterator<IObjEventListener> i = objEventListeners.iterator();
			while (i.hasNext()) {
				IObjEventListener l = i.next();
				if (l.hasInterestIn(e)) {
					l.processObjEvent(e);
				}
			}
		}
		if (useSwing) {
			synchronized (objEventListenersSwing) {
				Iterator<IObjEventListener> i = objEventListenersSwing.iterator();
				while (i.hasNext()) {
					IObjEventListener l = i.next();
					if (l.hasInterestIn(e)) {
						// The same event object reaches the Swing listener after this method has
						// returned, possibly after later events have already been fired.
						SwingUtilities.invokeLater(new ObjEventInvoker(System.currentTimeMillis(), l, e));
					}
				}
			}
		}

		// persist the cache on selected event types
		if (cacheStore != null && cacheStore.isSaveCache()) {
			// Type 2 saves with true, types 4 and 6 save with false, and every other type saves
			// nothing.
			switch (e.getType()) {
			case 2: {
				cacheStore.saveCache(e.getCache(), true);
			}
				break;
			case 4:
			case 6: {
				cacheStore.saveCache(e.getCache(), false);
			}
				break;
			}
		}
	}

	public void clear() {
		synchronized (objEventListeners) {
			objEventListeners.clear();
		}
		if (useSwing) {
			synchronized (objEventListenersSwing) {
				objEventListenersSwing.clear();
			}
		}
	}

	public TransactionHandler(HttpClient client, PostMethod method, IObjEventListener l, ICacheStore cacheStore,
			boolean useSwing) {
		this.client = client;
		this.method = method;
		this.cacheStore = cacheStore;
		this.useSwing = useSwing;
		addObjEventListener(l);
	}

	public void setReadOnlyCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * Replays the start and cache events for a cache given to setReadOnlyCache without any network
	 * use; if setReadOnlyCache was not called first, the type-4 event carries null.
	 */
	public void initReadOnlyCache() {
		fireObjEvent(new ObjEvent(this, 1));
		fireObjEvent(new ObjEvent(this, 4, cache));
	}

	public void run() {
		try {
			long tsStart = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			// A non-200 status becomes TransactException code 15 with the status as text, which
			// the catch blocks below print before the thread winds down.
			if (statusCode != HttpStatus.SC_OK) {
				throw new TransactException(15, "" + statusCode);
			}
			in = new MonitorInputStream(method.getResponseBodyAsStream());
			oin = new ObjectInputStream(in);
			fireObjEvent(new ObjEvent(this, 1));
			Object o;
			long read1 = 0;
			while (stop == false) {
				// Blocks until the next object arrives, and stop is checked only between objects,
				// so shutdown depends on closing the stream to end this wait.
				o = oin.readUnshared();
				if (o != null) {
					// If the byte count goes from 100 to 250, the log shows 150 bytes for this
					// object.
					long read2 = in.getBytesRead();
					log("th read " + (read2 - read1) + " bytes " + o.getClass());
					read1 = read2;

					Vector<Serializable> vo = new Vector<Serializable>();
					if (o instanceof CompressedObjectBuffer) {
						((CompressedObjectBuffer) o).getObjects(vo);
					} else {
						vo.add((Serializable) o);
					}

					Iterator<Serializable> io = vo.iterator();
					while (io.hasNext()) {
						o = io.next();
						if (o instanceof Cache) {
							cache = (Cache) o;
							fireObjEvent(new ObjEvent(this, 4, cache));
						} else if (o instanceof Transaction) {
							log("th 0");
							fireObjEvent(new ObjEvent(this, 5, null, null));

							log("th 1");
							tsStart = System.currentTimeMillis();
							Transaction t = (Transaction) o;
							try {
								log("th 2");
								synchronized (cache) {
									t.executeCache(cache);
								}
								log("th 3");
								fireObjEvent(new ObjEvent(this, 6, cache, t));
							} catch (TransactException e) {
								e.printStackTrace();
							}
							fireObjEvent(new ObjEvent(this, 5, null, null));
						} else if (o instanceof Byte) {
							fireObjEvent(new ObjEvent(this, 5, null, null));
						} else {
							log(" unknown: " + o.getClass());
						}
					}
					log("th processed " + o.getClass());
				}
			}
		} catch (EOFException eofex) {
			System.err.println(new Date() + " " + eofex.getMessage());
		} catch (SocketException se) {
			System.err.println(new Date() + " " + se.getMessage());
		} catch (IOException e) {
			System.err.println(new Date() + " " + e.getMessage());
		} catch (ClassNotFoundException e) {
			System.err.println(new Date() + " " + e.getMessage());
		} catch (Exception e) {
			System.err.println(new Date() + " " + e.getMessage());
		} finally {
			if (oin != null) {
				try {
					oin.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			// Copied to a local because shutdown can set method to null from another thread at the
			// same time.
			PostMethod m = method;
			if (m != null) {
				m.abort();
				method = null;
			}
		}
		fireObjEvent(new ObjEvent(this, 2));
		log("th down");
	}

	public void execute(AsyncTransaction t, IAsyncResultListener l) throws TransactException {
		log("execAS " + t.getClass());
		// The local copy makes the lock and the execution use the same cache even if the reader
		// thread replaces the field meanwhile.
		Cache cache = this.cache;
		synchronized (cache) {
			log("execAS 0" + t.getClass());
			t.executeCache(cache, l);
			log("execAS 1" + t.getClass());
		}
	}

	public Serializable execute(Transaction t) throws TransactException {
		log("execT " + t.getClass());
		Serializable r = null;
		Cache cache = this.cache;
		synchronized (cache) {
			log("execT 0" + t.getClass());
			r = t.executeCache(cache);
			log("execT 1" + t.getClass());
		}
		return r;
	}

	public Cache getCache() {
		return cache;
	}

	public void shutdown() {
		log("th shutdown (");
		stop = true;
		// Shutting the monitored stream is what releases a reader blocked in readUnshared.
		if (in != null) {
			in.shutDown();
		}
		PostMethod m = method;
		if (m != null) {
			m.abort();
			method = null;
		}
		log(") th shutdown");
	}

	public void finalize() throws Throwable {
		super.finalize();
		log("--TransactionHandler");
	}

	private static SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss.SSS");

	public static void log(String msg) {
	}
}
