/*
 * Runs the pay chain end to end against the webapp of ServiceTest and StubServer on port 9980. A
 * PayTransaction is posted to the pay-service REST path of the stub. The test then waits on a
 * WebSocket client of the webapp's satellitews endpoint for the message that carries that
 * transaction id. It checks the row written to ecash_transactions and waits for the stub to report
 * the transaction archived. Then it drops the stub's connected clients and waits for a
 * reconnection. A second payment confirms the chain still works after the drop.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.mibetix.pay.beans.PayTransaction;
import net.taldatec.rest.client.RestClient;
import stubs.PayServiceStub;
import stubs.StubServer;

/**
 * The pay chain: a result posted to the pay-service stand-in (on 9980, where context.xml points)
 * -> PayThread -> ecash_transactions and /satellitews -> archived at the stand-in.
 */
public class PayTest {

    @BeforeClass
    public static void start() throws Exception {
        StubServer.start(9980);
        ServiceTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ServiceTest.stop();
        StubServer.stop();
    }

    /**
     * Polls at most 300 x 100 ms = 30 s, then checks once more, so a timeout fails the test with
     * the condition still false.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String pay(BlockingQueue<String> messages, String id, int salesInvId) throws Exception {
        PayTransaction p = new PayTransaction();
        p.setTenantNo(1);
        p.setPosCd("P1");
        p.setTransactionId(id);
        p.setTerminalCd("T1");
        p.setTransactionType(1);
        p.setTransactionState("OK");
        // The amount 2500 is what the test later reads back from ecash_transactions.
        p.setAmount(2500);
        p.setSalesInvId(salesInvId);
        p.setTransactionTs(new java.util.Date());
        // The REST client returns a map keyed by status code, so containsKey(200) means the post
        // was accepted.
        assertTrue(new RestClient("http", "localhost", 9980, "pos", "pos-secret").post("/pay-service/rest/results", p).containsKey(200));
        // Messages for other transactions are skipped; each poll waits at most 30 s, and a null
        // ends the loop and fails.
        for (String m; (m = messages.poll(30, TimeUnit.SECONDS)) != null;) {
            if (m.contains("\"transaction-id\": \"" + id + "\"")) {
                return (m);
            }
        }
        throw new AssertionError("no message for " + id);
    }

    @Test
    public void resultReachesPosAndWebSocketAndIsArchived() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        messages.add(message);
                    }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create(ServiceTest.url.replace("http:", "ws:").replace("/service", "/satellitews")));
        try {
            String m = pay(messages, "PAY1", 1);
            // sales_inv_id set on the posted result must come back in the WebSocket message.
            assertTrue(m, m.contains("ecash_transaction_pay_result") && m.contains("\"sales_inv_id\": \"1\""));
            try (Connection c = DriverManager.getConnection(ServiceTest.db); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("select sales_inv_id, amount from ecash_transactions where transaction_id = 'PAY1'")) {
                assertTrue(r.next());
                assertEquals(1, r.getInt(1));
                assertEquals(2500, r.getInt(2));
            }
            await(() -> PayServiceStub.isArchived("PAY1"));

            // the stand-in drops the satellite's WebSocket: WebSocketClient connects again
            await(() -> PayServiceStub.clients() == 1);
            PayServiceStub.dropClients();
            await(() -> PayServiceStub.clients() == 1);
            // A second payment with a new id and invoice proves messages flow again over the new
            // connection.
            assertTrue(pay(messages, "PAY2", 2).contains("\"sales_inv_id\": \"2\""));
            await(() -> PayServiceStub.isArchived("PAY2"));
        }
        finally {
            ws.close();
        }
    }
}
