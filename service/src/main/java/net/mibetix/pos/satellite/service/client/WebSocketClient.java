/*
 * Runs a thread that keeps one WebSocket client session to a fixed URI alive and passes the
 * container's callbacks on to registered listeners. run() waits on connectionOpen for up to 5 s at
 * a time and connects whenever that flag is false. onOpen and onClose set the flag and notify that
 * waiting loop, so a close leads straight to a reconnect attempt. shutdown() sets stop and wakes
 * the loop, which then closes the stored session on its own thread.
 */
package net.mibetix.pos.satellite.service.client;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class WebSocketClient extends Thread {

    /**
     * One container is created when the class loads and shared by every instance; only run() uses
     * it, to open connections.
     */
    private static WebSocketContainer container = ContainerProvider.getWebSocketContainer();

    protected String uriString;

    /**
     * Only run() writes this: after a successful connect, and again when it is cleared at exit. It
     * is volatile so that sendMessage on other threads sees the latest session.
     */
    protected volatile Session session;

    /**
     * Guarded by the set's own monitor: every mutator and every callback loop holds it, so
     * listener code runs while add and remove block. Adding an equal listener twice keeps one
     * entry.
     */
    protected Set<IWebSocketClientListener> listeners = new HashSet<IWebSocketClientListener>();

    private boolean stop;

    private AtomicBoolean connectionOpen = new AtomicBoolean(false);

    public WebSocketClient(String uriString) {
        this.uriString = uriString;
    }

    /**
     * Returns false without sending when no session has been stored yet or the message is null.
     * Otherwise the text goes out through the blocking basic remote. onClose does not clear the
     * session, so between a drop and a reconnect this may throw IOException instead of returning
     * false.
     */
    public boolean sendMessage(String message) throws IOException {
        if (this.session == null)
            return false;
        if (message == null)
            return false;
        this.session.getBasicRemote().sendText(message);
        return true;
    }

    @OnOpen
    public void onOpen(Session session) {
        System.out.println("OPEN " + session.getId());
        // The flag is set and notified under its own monitor, which wakes run() early; seeing
        // true, the loop simply waits again.
        synchronized (connectionOpen) {
            connectionOpen.set(true);
            connectionOpen.notifyAll();
        }
        synchronized (listeners) {
            for (IWebSocketClientListener listener : this.listeners) {
                listener.processOpen(session);
            }
        }
    }

    @OnMessage
    public void onMessage(Session session, String message) {
        System.out.println("MESSAGE");
        synchronized (listeners) {
            for (IWebSocketClientListener listener : this.listeners) {
                listener.processMessage(message);
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        System.out.println("ERROR");
        synchronized (listeners) {
            for (IWebSocketClientListener listener : this.listeners) {
                listener.processError(t);
            }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        synchronized (listeners) {
            for (IWebSocketClientListener listener : this.listeners) {
                listener.processClose(reason);
            }
        }
        // Listeners hear about the close first; then the flag is cleared and run() is woken, so it
        // tries to reconnect at once rather than up to 5 s later.
        synchronized (connectionOpen) {
            connectionOpen.set(false);
            connectionOpen.notifyAll();
        }
        System.out.println("CLOSE " + session.getId());
    }

    @Override
    public void run() {
        // Reconnect loop: wakes at least every 5 s and calls connectToServer whenever the
        // connectionOpen flag says not connected, so a dropped link is retried on the next wake-up. The first
        // attempt happens only after the first wait returns.
        for (;;) {
            boolean connected;
            if (this.stop) {
                break;
            }
            synchronized (connectionOpen) {
                try {
                    connectionOpen.wait(5000);
                } catch (InterruptedException ignore) {
                }
                connected = connectionOpen.get();
            }
            // Checking again after the wait means a shutdown() that lands during the wait exits
            // without one more connection attempt.
            if (this.stop) {
                break;
            }
            if (!connected) {
                Session session = null;
                Throwable cause = null;
                // connection failures are reported in the finally block, with their cause
                try {
                    // Passing this registers the object as the endpoint, so its annotated methods
                    // receive the new session's events. A malformed URI is caught by the Exception
                    // branch.
                    session = container.connectToServer(this, new URI(this.uriString));
                } catch (DeploymentException e) {
                    cause = e;
                } catch (IOException e) {
                    cause = e;
                } catch (Exception e) {
                    cause = e;
                } catch (Error e) {
                    cause = e;
                } finally {
                    // A failed attempt keeps the previous session. The message tells a first
                    // connection apart from a renewal by whether a session was ever stored.
                    if (session == null) {
                        if (this.session == null)
                            System.out.println("WebSocket can not connect to: " + this.uriString + " (" + cause + ")");
                        else
                            System.out.println("WebSocket connection can not renewed: " + this.uriString + " (" + cause + ")");
                    } else {
                        if (this.session == null)
                            System.out.println("Session (" + session.getId() + "): " + session);
                        else
                            System.out.println("Session renewed (" + session.getId() + "): " + session);
                        this.session = session;
                    }
                }
            }
        }
        // The session is nulled in finally even if close throws, so sendMessage returns false
        // afterwards.
        if (this.session != null) {
            try {
                this.session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "ClientEndpoint closed"));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                this.session = null;
            }
        }
    }

    public void addListener(IWebSocketClientListener listener) {
        synchronized (listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(IWebSocketClientListener listener) {
        synchronized (listeners) {
            this.listeners.remove(listener);
        }
    }

    public void clearListener() {
        synchronized (listeners) {
            this.listeners.clear();
        }
    }

    /**
     * This does not interrupt or join the thread; run() ends after its wait returns and then
     * closes the session itself.
     */
    public void shutdown() {
        this.stop = true;
        synchronized (connectionOpen) {
            connectionOpen.notifyAll();
        }
    }

}
