/*
 * Runs a point-of-sale satellite as one class that serves HTTP JSON requests and a WebSocket
 * endpoint, backed by a JDBC datasource and a PosCache. init builds the schema when the pos_db
 * schema has no tables. It then starts, in this order, a rating engine, a task scheduler for log
 * cleanup and Derby freeze backups, and a WebSocket manager registered as a transaction listener.
 * When pay-ws-uri is set, it also starts a pay thread that fetches results from a remote pay
 * service and applies them as transactions. createWSMessage turns selected committed transactions
 * into JSON notifications, and logins are checked against the users and employees tables, with a
 * separate agent account. destroy stops all four background parts that init started and clears
 * their fields.
 */
package net.mibetix.pos.satellite.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obj.db.task.BackupByDerbyFreezeTask;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.RestoreByXMLStructure;
import de.mibetix.esafe.beans.TPosBackupUpload;
import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.beans.EmployeeContract;
import de.mibetix.pos.cache.PosCache;
import de.mibetix.pos.client.JSONClient;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.CRSSettings;
import de.mibetix.pos.db.transactions.TCancelSalesInv;
import de.mibetix.pos.db.transactions.TCheckPermissions;
import de.mibetix.pos.db.transactions.TSalesPaymentProcess;
import de.mibetix.pos.db.transactions.TUpdateEcashTransaction;
import de.mibetix.pos.interfaces.ICRSSessionProvider;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.IServletProvider;
import de.mibetix.pos.rating.PosRatingEngine;
import de.mibetix.xml.client.XMLOnlineClient;
import de.mibetix.xml.client.XMLOnlineException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;
import net.taldatec.rest.client.JsonDate;
import net.taldatec.rest.client.RestClient;
import net.taldatec.service.HttpJsonObjCacheServlet;
import net.taldatec.service.LoginInfo;
import net.taldatec.task.AbstractTaskScheduler;
import net.taldatec.task.ITask;
import net.taldatec.task.ITaskProvider;
import net.taldatec.task.TaskInfo;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.ITrustProvider;
import net.taldatec.transaction.TDelete;
import net.taldatec.transaction.TInsert;
import net.taldatec.transaction.TUpdate;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.transaction.XMLData;
import net.taldatec.util.Utils;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IBackupScheduler;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.SessionHash;
import net.ixvavel.common.beans.ICheckRights;
import net.ixvavel.common.beans.PageConfig;
import net.mibetix.pos.satellite.service.client.IWebSocketClientListener;
import net.mibetix.pos.satellite.service.client.WebSocketClient;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Handles HTTP through the inherited servlet machinery and WebSocket traffic at the annotated
 * path. It also hands rating, trust signing, backup tasks and task scheduling to the responders
 * and tasks it creates.
 */
@ServerEndpoint(value = "/satellitews")
public class Servlet extends HttpJsonObjCacheServlet implements IServletProvider, ITrustProvider, ITaskProvider {

    public static final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final long serialVersionUID = 1L;

    /**
     * Created and started in init, shut down and set to null in destroy, so getRatingEngine
     * returns null outside that span.
     */
    private PosRatingEngine ratingEngine;

    /**
     * Set only between init and destroy; addTask throws while it is null.
     */
    private PosTaskScheduler posTaskScheduler = null;
    /**
     * Cached CRS session id. It is read and replaced inside the synchronized getCRSSessionString,
     * and also written by requestCRSLogin, which is called only from there.
     */
    private String crsSessionId = null;
    /**
     * Stays null unless pay-ws-uri held a non-blank value at init.
     */
    private PayThread payThread;

    /**
     * Periodic task source: on each call, createTasks compares the wall clock with the last start
     * times and queues a task only when its interval has passed.
     */
    private class PosTaskScheduler extends AbstractTaskScheduler {

        /**
         * Set at construction, so the first log cleanup waits a full interval after startup.
         */
        private long startLogFileDeletionTs = System.currentTimeMillis();
        /**
         * Zero makes the first createTasks call queue a freeze backup at once.
         */
        private long startFreezeBackupTs = 0;

        public PosTaskScheduler() {
        }

        public void createTasks() {
            long now = System.currentTimeMillis();
            // 10 * 1 * 60 * 60 * 1000 is 36,000,000 ms, which is ten hours and fits in an int. The
            // timestamp is advanced before queuing, so the next call does not queue a second
            // cleanup while the first is still pending.
            if (now > this.startLogFileDeletionTs + 10 * 1 * 60 * 60 * 1000) {
                this.startLogFileDeletionTs = now;
                // The cutoff is 30 days before now. The 30L forces long arithmetic, because 30 *
                // 24 * 60 * 60 * 1000 = 2,592,000,000 would overflow an int.
                this.addTask(new FileDeleteByTimestampFromDirectory(Servlet.this.getTomcatLogDirectory(),
                    new Date(now - 30L * 24 * 60 * 60 * 1000)));
            }
            // 24L * 60 * 60 * 1000 is 86,400,000 ms, so a freeze backup is queued at most once a
            // day.
            if (now > this.startFreezeBackupTs + 24L * 60 * 60 * 1000) {
                this.startFreezeBackupTs = now;
                this.addTask(Servlet.this.createBackupByDerbyFreezeTask());
            }
        }
    }

    /**
     * Shared entry point for queuing work. It throws before init has created the scheduler and
     * after destroy has cleared it, and the responder's addTask and scheduleXMLBackup pass that
     * failure on.
     */
    public void addTask(ITask t) throws Exception {
        if (this.posTaskScheduler != null) {
            this.posTaskScheduler.addTask(t);
        }
        else
            throw new Exception("no task scheduler");
    }

    public String getTomcatLogDirectory() {
        return (System.getProperty("catalina.base") + File.separator + "logs");
    }

    /**
     * Task that deletes regular files older than a cutoff from one directory. It does not recurse,
     * and subdirectories are kept whatever their age.
     */
    private class FileDeleteByTimestampFromDirectory implements ITask {

        private String directoryPath;
        private Date deleteBeforeTs;

        public FileDeleteByTimestampFromDirectory(String directoryPath, Date deleteBeforeTs) {
            this.deleteBeforeTs = deleteBeforeTs;
            this.directoryPath = directoryPath;
        }

        /**
         * A null path or a path that is not a directory does nothing. Any exception, including the
         * loop failing when listFiles yields null, is printed and swallowed, so execute never
         * fails because of the deletion.
         */
        private void deleteFiles() {
            try {
                if (this.directoryPath == null) {
                }
                else {
                    File f = new File(this.directoryPath);
                    if (!f.isDirectory()) {
                    }
                    else {
                        for (File file : f.listFiles()) {
                            // The comparison is strict, so a file modified exactly at the cutoff
                            // is kept. A file that cannot be deleted stays, and the next cleanup
                            // run tries it again.
                            if (file.lastModified() < this.deleteBeforeTs.getTime()) {
                                if (file.isFile()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getKind() {
            return (120);
        }

        public void execute() throws Exception {
            this.deleteFiles();
        }

        public String getTaskIdentifier() {
            return ("FileDeleteByTimestampFromDirectory");
        }

        /**
         * Stop requests are ignored: isStop always reports false and getTaskInfo returns null, so
         * the deletion always runs to the end.
         */
        public void setStop(boolean stop) {
        }

        public boolean isStop() {
            return (false);
        }

        public TaskInfo getTaskInfo() {
            return (null);
        }
    }

    /**
     * The cache must be a PosCache, because createTables and createKeys cast getCache() to
     * PosCache to reach its catalog.
     */
    @Override
    protected Cache createCache() throws TransactException {
        return (new PosCache());
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init runs first so that properties and connections are available to the steps
        // below.
        super.init(config);
        Connection con = null;
        try {
            con = this.getConnection(this.getProperty("datasource-name"));
            // Loads the JDBC catalog of the pos_db schema. Only when it lists no tables are
            // tables, then indices and foreign keys, created from the PosCache catalog, with the
            // DDL echoed to stdout through an autoflushing writer. If even one table exists,
            // creation is skipped entirely.
            if (JdbcCatalog.load(con, Connection.TRANSACTION_READ_COMMITTED, "pos_db").getTableNames().isEmpty()) {
                PrintWriter w = new PrintWriter(System.out, true);
                this.createTables(con, w);
                this.createKeys(con, w);
            }
        }
        catch (Exception e) {
            // A failed schema check or creation is printed and init continues, so the rest of the
            // services still start.
            e.printStackTrace();
        }
        finally {
            // Returns the connection even when loading the catalog threw.
            this.closeConnection(con);
        }
        // The numeric properties default to 0 when missing, while pos-cd stays null if unset.
        this.ratingEngine =
            new PosRatingEngine(this, new Integer(this.getIntProperty("tenant-no", 0)), this.getProperty("pos-cd"),
                new Integer(this.getIntProperty("company-no", 0)), new Integer(this.getIntProperty("department-no", 0)),
                new Integer(this.getIntProperty("businessunit-no", 0)));
        this.ratingEngine.start();

        this.posTaskScheduler = new PosTaskScheduler();
        this.posTaskScheduler.start();

        // The manager is added as a transaction listener here and removed in destroy before its
        // shutdown.
        this.wsManager = new WSManager(this);
        super.addTransactionListener(this.wsManager);

        // The pay thread starts only when pay-ws-uri is present and not blank after trimming.
        if (this.getProperty("pay-ws-uri") != null && !this.getProperty("pay-ws-uri").trim().isEmpty() && !this
            .getProperty("pay-ws-uri").isEmpty()) {
            this.payThread = new PayThread(this.getProperty("pay-ws-uri"));
            this.payThread.start();
        }

        Properties slp = System.getProperties();
        for (Enumeration enuProp = slp.propertyNames(); enuProp.hasMoreElements();) {
            String s = (String)enuProp.nextElement();
            String v = slp.getProperty(s);
        }
    }

    /**
     * Each WebSocket callback forwards to wsManager; while wsManager is null, before init or after
     * destroy, the event is dropped.
     */
    @OnOpen
    public void onOpen(Session client) {
        if (this.wsManager != null) {
            this.wsManager.openWSInstance(client);
        }
    }

    @OnMessage
    public void onMessage(Session client, String message) {
        if (this.wsManager != null) {
            this.wsManager.messageWSInstance(client, message);
        }
    }

    @OnError
    public void onError(Session client, Throwable t) {
        if (this.wsManager != null) {
            this.wsManager.errorWSInstance(client, t);
        }
    }

    @OnClose
    public void onClose(Session client, CloseReason reason) {
        if (this.wsManager != null) {
            this.wsManager.closeWSInstance(client, reason);
        }
    }

    /**
     * Background consumer for pay results. The WebSocket client to pay-ws-uri serves only as a
     * wake-up signal, while the transactions themselves come over REST. The queue object is both
     * the list and the monitor for wait and notify.
     */
    public class PayThread extends Thread implements IWebSocketClientListener {

        private WebSocketClient client;
        /**
         * Set by shutdown; the run loop checks it after each wait and again before storing.
         */
        private boolean stop;
        /**
         * In the code shown, only run adds to the queue, and it removes the entry in the same
         * pass, so between passes the queue holds at most one entry.
         */
        private Vector<PayTransaction> queue = new Vector<PayTransaction>();

        public PayThread(String uriString) {
            // The client is started before this thread is added as listener, so an open or message
            // that arrives in between wakes nobody; the 60 s timeout in run still catches up.
            this.client = new WebSocketClient(uriString);
            this.client.start();
            this.client.addListener(this);
        }

        @Override
        public void run() {
            // Each pass waits up to 60,000 ms (one minute) unless processOpen, processMessage or
            // shutdown notifies. If the queue is then still empty and stop is unset, the next
            // transaction is fetched. So the pay service is polled about once a minute even with
            // no notifications.
            while (!this.stop) {
                PayTransaction payTransaction = null;
                synchronized (this.queue) {
                    if (this.queue.isEmpty()) {
                        try {
                            this.queue.wait(60000);
                        }
                        catch (InterruptedException e1) {
                        }
                        // loadTransaction may return null. That null is queued and removed at
                        // once, and the null check below then skips storing.
                        if (!this.stop && this.queue.isEmpty())
                            this.queue.add(this.loadTransaction());
                    }
                    // The entry is taken inside the lock, but storing happens outside it, so
                    // notifications are not blocked during slow REST or database work.
                    if (this.queue.size() > 0)
                        payTransaction = this.queue.remove(0);
                }
                // Rechecked after leaving the lock, so a shutdown during the wait does not go on
                // to store a fetched transaction.
                if (this.stop) break;
                if (payTransaction != null) {
                    // Exceptions and Errors from one transaction are printed, so the thread
                    // survives and continues with the next pass.
                    try {
                        this.storeTransaction(payTransaction);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    catch (java.lang.Error ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Posts a PayTransaction that carries only tenant-no and pos-cd to pay-service-next-path.
         * The response map is keyed by HTTP status code, and only a body under 200 is parsed, by
         * Gson with a JsonDate adapter for Date fields. A failed post, a non-200 status or invalid
         * JSON all yield null.
         */
        private PayTransaction loadTransaction() {
            LinkedHashMap<Integer, String> response = null;
            try {
                PayTransaction ptx = new PayTransaction();
                ptx.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
                ptx.setPosCd(Servlet.this.getProperty("pos-cd"));
                // The port defaults to 8080 when pay-service-port is missing, and the credentials
                // come from pay-service-user and pay-service-password.
                RestClient client1 =
                    new RestClient(Servlet.this.getProperty("pay-service-protocol"), Servlet.this.getProperty(
                        "pay-service-host"), Servlet.this.getIntProperty("pay-service-port", 8080), Servlet.this
                            .getProperty("pay-service-user"), Servlet.this.getProperty("pay-service-password"));
                response = client1.post(Servlet.this.getProperty("pay-service-next-path"), ptx);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            catch (java.lang.Error ex) {
                ex.printStackTrace();
            }
            finally {
                // The return inside finally runs after the catch blocks. A failed post leaves
                // response null, which falls through to the final return null.
                System.out.println("loadtransaction = " + response);
                if (response != null && response.containsKey(new Integer(HttpStatus.SC_OK))) {
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
                    PayTransaction payResponse = null;
                    try {
                        payResponse = gson.fromJson(response.get(new Integer(HttpStatus.SC_OK)), PayTransaction.class);
                    }
                    catch (JsonSyntaxException jsex) {
                        jsex.printStackTrace();
                    }
                    return payResponse;
                }
            }
            return null;
        }

        /**
         * Applies a fetched result by running TUpdateEcashTransaction through executeAgent; a
         * TransactException there is printed and does not stop the archive step. The archive
         * request carries tenant-no, pos-cd and the transaction id, and goes to
         * pay-service-archive-path.
         */
        private void storeTransaction(PayTransaction payTransaction) {
            TUpdateEcashTransaction uet = new TUpdateEcashTransaction();
            uet.setPayTransaction(payTransaction);
            LinkedHashMap<Integer, String> response = null;

            try {
                Servlet.this.executeAgent(uet);
            }
            catch (TransactException tex) {
                tex.printStackTrace();
            }
            finally {
                // the transaction is archived at the pay service in any case
                try {
                    PayTransaction ptx = new PayTransaction();
                    ptx.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
                    ptx.setPosCd(Servlet.this.getProperty("pos-cd"));
                    ptx.setTransactionId(payTransaction.getTransactionId());
                    RestClient client1 =
                        new RestClient(Servlet.this.getProperty("pay-service-protocol"), Servlet.this.getProperty(
                            "pay-service-host"), Servlet.this.getIntProperty("pay-service-port", 8080), Servlet.this
                                .getProperty("pay-service-user"), Servlet.this.getProperty("pay-service-password"));
                    response = client1.post(Servlet.this.getProperty("pay-service-archive-path"), ptx);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                catch (java.lang.Error ex) {
                    ex.printStackTrace();
                }
                finally {
                    // The archive outcome is only logged. A 200 whose body parses prints FINISHED
                    // with the returned id, and any other result prints just the raw map. Nothing
                    // is retried.
                    System.out.println("storetransaction = " + response);
                    if (response != null && response.containsKey(new Integer(HttpStatus.SC_OK))) {
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
                        PayTransaction payResponse = null;
                        try {
                            payResponse = gson.fromJson(response.get(new Integer(HttpStatus.SC_OK)), PayTransaction.class);
                        }
                        catch (JsonSyntaxException jsex) {
                            jsex.printStackTrace();
                        }
                        if (payResponse != null) {
                            System.out.println("Pay (" + payResponse.getTransactionId() + ") FINISHED!");
                        }
                    }
                }
            }
        }

        /**
         * Opening the socket wakes the run loop, so the first poll happens right away instead of
         * after up to a minute.
         */
        @Override
        public void processOpen(Session session) {
            synchronized (this.queue) {
                this.queue.notifyAll();
            }
        }

        /**
         * Only the exact text results-available wakes the loop, which then polls the pay service;
         * any other message is ignored.
         */
        @Override
        public void processMessage(String message) {
            synchronized (this.queue) {
                if (message.equals("results-available"))
                    this.queue.notifyAll();
            }
        }

        @Override
        public void processError(Throwable t) {
        }

        @Override
        public void processClose(CloseReason closeReason) {
        }

        /**
         * stop is set before the wake-up, so the woken loop exits instead of polling. The client
         * is detached and shut down, then notifyAll ends a wait in progress.
         */
        public void shutdown() {
            this.stop = true;
            if (this.client != null) {
                this.client.removeListener(this);
                this.client.shutdown();
                this.client = null;
            }
            synchronized (this.queue) {
                this.queue.notifyAll();
            }
        }
    }

    /**
     * Maps selected transactions to JSON notification strings. Anything else, and any matched type
     * whose inner condition fails, falls through to the inherited createWSMessage. For example, a
     * TSalesPaymentProcess at level 3 yields revenue_changed, while level 2 or a null level goes
     * to super. RepStoreVRSalesInv is tested first and is the only case that adds a scope.
     */
    @Override
    public String createWSMessage(Serializable t) {
        if (t != null) {
            if (t instanceof Transaction) {
                if (t instanceof RepStoreVRSalesInv) {
                    RepStoreVRSalesInv vr = (RepStoreVRSalesInv)t;
                    // The scope is the sales invoice timestamp rendered by Date.toString, so it
                    // uses the JVM default format and time zone, placed inside quotes.
                    Date d = vr.getVrSalesInv().getSalesInv().getSalesInvTs();
                    return (
                        "{\"notify\": \"revenue_changed\", \"scope\": \"" + d + "\"}");
                }
                else
                    if (t instanceof TSalesPaymentProcess) {
                        TSalesPaymentProcess vr = (TSalesPaymentProcess)t;
                        if (vr.getLevel() != null && vr.getLevel().intValue() == 3) {
                            return ("{\"notify\": \"revenue_changed\"}");
                        }
                    }
                    else
                        if (t instanceof TUpdateEcashTransaction) {
                            TUpdateEcashTransaction tr = (TUpdateEcashTransaction)t;
                            // Built by string concatenation. transaction-type is written unquoted,
                            // while the ids and the state are quoted. A missing sales invoice id
                            // or d-sales invoice id becomes -1 through coalesce, so a payment
                            // without an invoice sends "sales_inv_id": "-1".
                            return ("{" + "\"notify\": \"ecash_transaction_pay_result\"" + ", " + "\"transaction-id\": \""
                                + tr.getPayTransaction().getTransactionId() + "\"" + " , " + "\"terminal-cd\": \""
                                + tr.getPayTransaction().getTerminalCd() + "\"" + "  , " + "\"transaction-type\": "
                                + tr.getPayTransaction().getTransactionType() + ", " + "\"sales_inv_id\": \""
                                + Utils.coalesce(tr.getSalesInvId(), new Integer(-1)) + "\"" + " , "
                                + "\"d_sales_inv_id\": \"" + Utils.coalesce(tr.getDSalesInvId(), new Integer(-1)) + "\"" + "  , "
                                + "\"transaction_state\": \"" + tr.getPayTransaction().getTransactionState() + "\" " + "}");
                        }
                        else
                            if (t instanceof TCancelSalesInv) {
                                return ("{\"notify\": \"revenue_changed\"}");
                            }
                            else
                                if (t instanceof TInsert) {
                                    TInsert vr = (TInsert)t;
                                    // Inserts and updates are tested on their row, and deletes
                                    // below on their key. Only EmployeeContract changes trigger
                                    // revenue_changed; other rows go to super.
                                    if (vr.getRow() instanceof EmployeeContract) {
                                        return ("{\"notify\": \"revenue_changed\"}");
                                    }
                                }
                                else
                                    if (t instanceof TUpdate) {
                                        TUpdate vr = (TUpdate)t;
                                        if (vr.getRow() instanceof EmployeeContract) {
                                            return ("{\"notify\": \"revenue_changed\"}");
                                        }
                                    }
                                    else
                                        if (t instanceof TDelete) {
                                            TDelete vr = (TDelete)t;
                                            if (vr.getKey() instanceof EmployeeContract) {
                                                return ("{\"notify\": \"revenue_changed\"}");
                                            }
                                        }

            }
            else
                if (t instanceof Byte) {
                    byte b = ((Byte)t).byteValue();
                }
        }
        return (super.createWSMessage(t));
    }

    /**
     * Creates the tables of the PosCache catalog at READ_COMMITTED, with the DDL echoed to w. A
     * SQLException is printed and swallowed, so createKeys still runs after it in init.
     */
    private void createTables(Connection con, PrintWriter w) {

        Catalog sl = ((PosCache)this.getCache()).getCatalog();
        try {
            sl.createTables(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indices are created before foreign keys, and both come after the tables. An exception while
     * creating indices skips the foreign keys as well.
     */
    private void createKeys(Connection con, PrintWriter w) {

        Catalog sl = ((PosCache)this.getCache()).getCatalog();
        try {
            sl.createIndices(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
            sl.createForeignKeys(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void dropDatabaseContent(Connection con, PrintWriter w) {
        JdbcCatalog xslc = new JdbcCatalog();
        Catalog cat;
        try {
            cat = xslc.load(con, Connection.TRANSACTION_READ_COMMITTED, "pos_db");
            cat.dropViews(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
            cat.dropIndices(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
            cat.dropForeignKeys(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
            cat.dropTables(con, Connection.TRANSACTION_READ_COMMITTED, false, w);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Supplies the base Derby freeze backup with its connection, target directory, file name, log
     * writer and database location. The date is fixed when the task is built, so the month
     * directory and the file name always describe the same instant.
     */
    public class PosBackupByDerbyFreezeTask extends BackupByDerbyFreezeTask {

        private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        private SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
        private Date date = new Date();

        @Override
        protected Connection getConnection() throws Exception {
            return (Servlet.this.getConnection(Servlet.this.getProperty("datasource-name")));
        }

        protected void closeConnection(Connection con) {
            Servlet.this.closeConnection(con);
        }

        protected String getBackupDir() {
            // Backups are grouped into one yyyy-MM subdirectory per month below backup-dir.
            return (Servlet.this.getProperty("backup-dir") + "/" + this.monthDirectory.format(this.date));
        }

        @Override
        protected String getFileName() {
            // The name is tenant-no (0 when unset), an underscore, pos-cd, the timestamp down to
            // milliseconds, then _freeze. Tenant 5 and pos-cd K1 give 5_K1 immediately followed by
            // the timestamp digits and _freeze.
            return (Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd") + this.fileNameFormat
                .format(this.date) + "_" + "freeze");
        }

        @Override
        protected PrintWriter getPrintWriter() {
            // The backup log goes to System.err.
            return (new PrintWriter(System.err));
        }

        @Override
        protected void closePrintWriter(PrintWriter out) {
            // Only flushes, because closing this writer would also close System.err for the whole
            // JVM.
            if (out != null)
                out.flush();
        }

        @Override
        protected String getDataBaseLocation() {
            // Read with the camel-case key databaseLocation, unlike the hyphenated keys used
            // elsewhere.
            return (Servlet.this.getProperty("databaseLocation"));
        }
    }

    /**
     * XML structure backup that prefixes the base file name with tenant-no and pos-cd, reads its
     * catalog from the pos_db schema, and can upload a finished file through transferBackup.
     */
    public class PosBackupByXMLStructureTask extends BackupByXMLStructureTask {

        public PosBackupByXMLStructureTask() {
            super();
        }

        protected String getFileName() {
            return (Servlet.this.getIntProperty("tenant-no", 0) + "_"
                + Servlet.this.getProperty("pos-cd") + super.getFileName());
        }

        /**
         * Returns null when loading the catalog fails; the exception is printed.
         */
        protected Catalog getCatalog(Connection con) {
            JdbcCatalog xslc = new JdbcCatalog();
            try {
                return (xslc.load(con, Connection.TRANSACTION_READ_COMMITTED, "pos_db"));
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            return (null);
        }

        /**
         * Login-then-upload sequence: start only logs in. The upload happens in processObjEvent
         * when the client reports an event of type 1, and logout always follows the upload
         * attempt.
         */
        private class Transfer implements IObjEventListener {

            private HttpObjClient c = new HttpObjClient();
            private File file;
            private String url;
            private String uid;
            private String pwd;
            private String cn;

            public Transfer(File file, String url, String uid, String pwd, String cn) {
                this.url = Servlet.this.getProperty("esafe-url");
                this.file = file;
                this.url = url;
                this.uid = uid;
                this.pwd = pwd;
                this.cn = cn;
            }

            public void start() {
                try {
                    this.c.login(this, this.url, new Integer(1), this.uid, this.pwd, this.cn);
                }
                catch (TransactException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Accepts every event; processObjEvent then filters by type.
             */
            public boolean hasInterestIn(ObjEvent e) {
                return (true);
            }

            public void processObjEvent(ObjEvent e) {
                if (e.getType() == 1) {
                    try {
                        TPosBackupUpload t = new TPosBackupUpload();
                        // The station tenant is fixed at 1, independent of tenant-no, and the
                        // owner, site and station codes come from esafe-* properties. The context
                        // name joins TG, tenant-no, a dash and pos-cd, so tenant 5 and pos-cd K1
                        // give TG5-K1.
                        t.getEsafeStation().setTenantNo(new Integer(1));
                        t.getEsafeStation().setOwnerCd(Servlet.this.getProperty("esafe-owner-cd"));
                        t.getEsafeStation().setSiteCd(Servlet.this.getProperty("esafe-site-cd"));
                        t.getEsafeStation().setStationCd(Servlet.this.getProperty("esafe-station-cd"));
                        t.setEsafeContextCd("pos-backup");
                        t.setEsafeContextNm("TG" + Servlet.this.getProperty("tenant-no") + "-" + Servlet.this.getProperty("pos-cd"));
                        // File code and file name are both the plain file name, and the file
                        // timestamp is its last-modified time.
                        t.setFileCd(this.file.getName());
                        t.setFileName(this.file.getName());
                        t.setFileTs(new Date(this.file.lastModified()));
                        this.c.executeUpload(this.url, t, this.file);
                    }
                    catch (TransactException ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        this.c.logout(this.url);
                    }
                }
            }
        }

        /**
         * Skipped when esafe-url is missing or blank. The credentials come from esafe-uid and
         * esafe-pwd, and the station code is passed as the last login argument.
         */
        protected void transferBackup(File f) {
            String url = Servlet.this.getProperty("esafe-url");
            if (url == null || url.trim().isEmpty())
                return;
            Transfer transfer =
                new Transfer(f, url, Servlet.this.getProperty("esafe-uid"), Servlet.this
                    .getProperty("esafe-pwd"), Servlet.this.getProperty("esafe-station-cd"));
            transfer.start();
        }
    }

    /**
     * Immediate variant that writes to the caller's writer and file name; it only overrides where
     * the catalog comes from.
     */
    public class PosImmediateBackupByXMLStructureTask extends ImmediateBackupByXMLStructureTask {

        public PosImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
            super(w, fileName);
        }

        @Override
        protected Catalog getCatalog(Connection con) {
            JdbcCatalog xslc = new JdbcCatalog();
            try {
                return (xslc.load(con, Connection.TRANSACTION_READ_COMMITTED, "pos_db"));
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            return (null);
        }
    }

    /**
     * Called by the responder's scheduleXMLBackup to queue an XML backup.
     */
    @Override
    public BackupByXMLStructureTask createBackupByXMLStructureTask() {
        return (new PosBackupByXMLStructureTask());
    }

    @Override
    public ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
        return (new PosImmediateBackupByXMLStructureTask(w, fileName));
    }

    /**
     * Called once a day by PosTaskScheduler.createTasks.
     */
    @Override
    public BackupByDerbyFreezeTask createBackupByDerbyFreezeTask() {
        return (new PosBackupByDerbyFreezeTask());
    }

    /**
     * The user name agent is checked against the agent-password property and gets user id 0. Any
     * other name must match a users row on login_nm and password, which gives user id 1 and the
     * stored login_nm. No match returns null. userName and password must be non-null, since equals
     * is called on them.
     */
    @Override
    protected LoginInfo authenticate(
        Integer userType,
        String userName,
        String password,
        String computerName) throws TransactException {
        if (userName.equals("agent")) {
            if (password.equals(this.getProperty("agent-password"))) {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserId(new Integer(0));
                loginInfo.setUserNm("agent");
                return (loginInfo);
            }
            else
                return (null);
        }
        else {
            Connection c = null;
            PreparedStatement ps = null;
            ResultSet r = null;
            try {
                c = this.getConnection(this.getProperty("datasource-name"));
                ps = c.prepareStatement("select login_nm from users where login_nm=? and password=?");
                ps.setString(1, userName);
                ps.setString(2, password);
                r = ps.executeQuery();
                if (!r.next()) {
                    return (null);
                }
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserId(new Integer(1));
                loginInfo.setUserNm(r.getString(1));
                return (loginInfo);
            }
            catch (SQLException ex) {
                // SQL and naming failures are wrapped in TransactException. The finally block
                // closes the result set, the statement and then the connection.
                throw new TransactException(ex);
            }
            catch (NamingException ex) {
                throw new TransactException(ex);
            }
            finally {
                this.close(r);
                this.close(ps);
                this.closeConnection(c);
            }
        }
    }

    protected LoginInfo Xauthenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(1));
        loginInfo.setUserNm("DEV");
        return (loginInfo);
    }

    protected void execSQL(Connection c, String sql) throws SQLException {
        Statement s = null;
        try {
            s = c.createStatement();
            s.execute(sql);
        }
        finally {
            this.close(s);
        }
    }

    @Override
    protected void processXMLRequest(
        HttpServletRequest request,
        XMLData xml,
        HttpServletResponse response) throws IOException {
    }

    /**
     * Lock that serializes backups requested over HTTP, so two backup requests never run at the
     * same time.
     */
    private Object backupRestoreSemaphore = new Object();

    /**
     * Dispatches GET and POST by parameters. reset=backup or reset=restore are handled first, then
     * cmd=updateStatus. Everything else, including any other reset value, goes first to
     * serviceXMLRequest and then, if that declines, to the inherited service.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String cmd = request.getParameter("cmd");
        String rc = request.getParameter("reset");
        if (rc != null) {
            // A backup needs a name parameter; the writer and that name are passed to
            // backupDatabase under the lock. Without a name the request returns with an empty
            // response.
            if (rc.equals("backup")) {
                String fn = request.getParameter("name");
                if (fn != null) {
                    synchronized (this.backupRestoreSemaphore) {
                        Connection c = null;
                        try {
                            this.backupDatabase(response.getWriter(), fn);
                        }
                        finally {
                            this.closeConnection(c);
                        }
                    }
                }
                return;
            }
            else
                if (rc.equals("restore")) {
                    PrintWriter w = response.getWriter();
                    w.println("Online restore not possible anymore. Please use db-tool without active Tomcat Server.");
                    w.flush();
                    return;
                }
        }
        if (cmd != null) {
            // Relays the update check of the local launcher service. It asks for JSON with the
            // connection closed and caching off, decodes the body as ISO-8859-1 and writes it to
            // the response unchanged. A non-200 status or a missing entity throws IOException to
            // the container.
            if (cmd.equals("updateStatus")) {
                HttpClientBuilder builder = HttpClientBuilder.create();
                HttpGet method = new HttpGet("http://localhost:9980/launcher-service/rest/mibetix/update/pos/check");
                method.addHeader("Connection", "close");
                method.addHeader("Cache-Control", "no-cache");
                method.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());

                CloseableHttpClient client = null;
                CloseableHttpResponse httpResponse = null;
                try {
                    client = builder.build();
                    httpResponse = client.execute(method);

                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("status-code > " + String.valueOf(httpResponse.getStatusLine().getStatusCode()));
                    }

                    HttpEntity entity = httpResponse.getEntity();
                    if (entity == null) {
                        throw new IOException("entity is null");
                    }
                    String json = EntityUtils.toString(entity, StandardCharsets.ISO_8859_1);
                    EntityUtils.consumeQuietly(entity);
                    PrintWriter w = response.getWriter();
                    w.println(json);
                    w.flush();

                }
                finally {

                    // The response and the client are closed in separate try blocks, so a failure
                    // closing one still closes the other.
                    try {
                        if (httpResponse != null)
                            httpResponse.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (client != null)
                            client.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else
                if (this.serviceXMLRequest(request, response)) {
                }
                else {
                    super.service(request, response);
                }
        }
        else {
            if (this.serviceXMLRequest(request, response)) {
            }
            else {
                super.service(request, response);
            }
        }

    }

    private void addRestoreKeys(RestoreByXMLStructure restoreByXMLStructure) {
        restoreByXMLStructure.addKeyReplacement("tenant_no", new Integer(this.getIntProperty("tenant-no", 1)));
        restoreByXMLStructure.addKeyReplacement("pos_cd", this.getProperty("pos-cd", "1"));
        restoreByXMLStructure.addKeyReplacement("company_no", new Integer(this.getIntProperty("company-no", 1)));
        restoreByXMLStructure.addKeyReplacement("department_no", new Integer(this.getIntProperty("department-no", 1)));
        restoreByXMLStructure.addKeyReplacement("businessunit_no", new Integer(this.getIntProperty("businessunit-no", 1)));
    }

    /**
     * Releases in order the scheduler, the rating engine, the WebSocket manager and the pay
     * thread, then calls super.destroy last. The manager is removed as a listener before its
     * shutdown so no transaction reaches a closed manager. Each field is cleared, so addTask and
     * the socket callbacks treat the service as gone.
     */
    @Override
    public void destroy() {
        if (this.posTaskScheduler != null) {
            this.posTaskScheduler.shutDown();
            this.posTaskScheduler = null;
        }
        if (this.ratingEngine != null) {
            this.ratingEngine.shutDown();
            this.ratingEngine = null;
        }
        if (this.wsManager != null) {
            super.removeTransactionListener(this.wsManager);
            this.wsManager.shutdown();
            this.wsManager = null;
        }
        if (this.payThread != null) {
            this.payThread.shutdown();
            this.payThread = null;
        }

        super.destroy();
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * A new responder is created for each response; its calls delegate to this servlet.
     */
    @Override
    public AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response) {
        return (new HttpObjJsonServletResponder(response));
    }

    /**
     * Per-response adapter that gives JSON transactions access to the servlet's cache, rating
     * engine, rights checks, task queue, XML backup scheduling and CRS session.
     */
    protected class HttpObjJsonServletResponder extends AbstractHttpObjJsonServletResponder implements IRatingEngineProvider, ICheckRights,
        ITaskProvider, IBackupScheduler, ICRSSessionProvider {

        public HttpObjJsonServletResponder(HttpServletResponse response) {
            super(response);
        }

        @Override
        public Cache getCache() {
            return (Servlet.this.getCache());
        }

        public PosRatingEngine getRatingEngine() {
            return (Servlet.this.getRatingEngine());
        }

        /**
         * Runs TCheckPermissions through executeAgent with the session, page and configured
         * tenant-no, company-no and pos-cd, and returns the PageConfig it produces.
         */
        public PageConfig checkRights(String pageName, PageConfig pc, net.rl.obj.json.transaction.Session js)
            throws TransactException {
            TCheckPermissions tCheckPermissions = new TCheckPermissions();
            tCheckPermissions.setJsSession(js);
            tCheckPermissions.setPageConfig(pc);
            tCheckPermissions.setPageName(pageName);
            tCheckPermissions.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
            tCheckPermissions.setCompanyNo(Servlet.this.getIntProperty("company-no", 0));
            tCheckPermissions.setPosCd(Servlet.this.getProperty("pos-cd"));
            return ((PageConfig)Servlet.this.executeAgent(tCheckPermissions));
        }

        public void addTask(ITask t) throws Exception {
            Servlet.this.addTask(t);
        }

        /**
         * Throws if the scheduler is not running, through Servlet.addTask.
         */
        public void scheduleXMLBackup() throws Exception {
            this.addTask(Servlet.this.createBackupByXMLStructureTask());
        }

        public String getCRSSession() {
            return Servlet.this.getCRSSessionString(this);
        }

    }

    /**
     * Matches a users row on login_nm and password and returns null when none matches. The session
     * holds login_nm twice and the stored password, and the WebSocket URI comes from webSocketUri,
     * defaulting to an empty string.
     */
    @Override
    protected net.rl.obj.json.transaction.Session authenticate(String userName, String password) throws Exception {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            c = this.getConnection(this.getProperty("datasource-name"));
            ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
            ps.setString(1, userName);
            ps.setString(2, password);
            r = ps.executeQuery();
            if (!r.next()) {
                return (null);
            }
            net.rl.obj.json.transaction.Session session =
                new net.rl.obj.json.transaction.Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
            session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
            return (session);
        }
        catch (SQLException ex) {
            throw new TransactException(ex);
        }
        catch (NamingException ex) {
            throw new TransactException(ex);
        }
        finally {
            this.close(r);
            this.close(ps);
            this.closeConnection(c);
        }
    }

    /**
     * Synchronized so that concurrent callers share one CRS login. The first call logs in; later
     * calls check the cached id with xmlPosCheckLogin and log in again unless the answer is
     * exactly ok. Exceptions during the check keep the cached id unchanged.
     */
    public synchronized String getCRSSessionString(IResponder response) {
        CRSSettings crsSettings = new CRSSettings();

        if (this.crsSessionId == null) {
            try {
                // A failed login answers the responder with an error and returns null, so the
                // field stays null and the next call tries again.
                this.crsSessionId = this.requestCRSLogin(response, crsSettings);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                crsSettings.getSettings(response);
                LinkedHashMap<String, Object> x =
                    XMLOnlineClient.xmlPosCheckLogin(crsSettings.getURL(), this.crsSessionId);
                if (x.get("pos_check_login") != null && ((String)x.get("pos_check_login")).equals("ok")) {
                }
                else {
                    this.crsSessionId = null;
                    this.crsSessionId = this.requestCRSLogin(response, crsSettings);
                }
            }
            catch (XMLOnlineException e) {
                e.printStackTrace();
            }
            catch (TransactException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (this.crsSessionId);
    }

    /**
     * Authenticates against planet-url with planet-user and planet-password on every call, with no
     * caching. It returns the session hash, or null when planet-url is unset, the call fails, or
     * the result is not a SessionHash.
     */
    public String getPlanetSessionString(IResponder response) {
        String planetSessionId = null;
        JSONClient client = new JSONClient();
        Object x = null;
        if (this.getProperty("planet-url") != null) try {
            x = client.authenticate(this.getProperty("planet-url"), this.getProperty("planet-user"), this.getProperty("planet-password"),
                SessionHash.class.getName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (x != null && x instanceof SessionHash) {
            SessionHash sessionHash = (SessionHash)x;
            planetSessionId = sessionHash.getSessionHash();
        }

        return planetSessionId;
    }

    /**
     * Reads CRS settings through the responder, then logs in with the saloon number as text and
     * stores session.session_id. Bad configuration and a failed login each send an ErrorMessage to
     * the responder and return null. A successful login writes the id into the field as well as
     * returning it.
     */
    private String requestCRSLogin(IResponder response, CRSSettings crsSettings) throws IOException {

        try {
            crsSettings.getSettings(response);
        }
        catch (TransactException e) {
            e.printStackTrace();
            ErrorMessage errMsg = new ErrorMessage();
            errMsg.setMessage("Falsche CRS Konfiguration");
            response.respond(errMsg);
            return (null);
        }

        try {
            LinkedHashMap<String, Object> x =
                XMLOnlineClient.xmlLoginPos(crsSettings.getURL(), crsSettings.getSaloonNo() + "", crsSettings
                    .getUser_id(), crsSettings.getPassword(), "1.2.3.4");
            this.crsSessionId = (String)x.get("session.session_id");
        }
        catch (Exception e) {
            e.printStackTrace();
            ErrorMessage errMsg = new ErrorMessage();
            errMsg.setMessage("CRS Login nicht möglich");
            response.respond(errMsg);
            return (null);
        }
        return (this.crsSessionId);
    }

    public PosRatingEngine getRatingEngine() {
        return ratingEngine;
    }

    /**
     * Same users check as the two-argument authenticate, with terminal code and drawer number
     * added to the session.
     */
    @Override
    protected net.rl.obj.json.transaction.Session authenticate(String userName, String password, String terminalCd, Integer drawerNo)
        throws Exception {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            c = this.getConnection(this.getProperty("datasource-name"));
            ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
            ps.setString(1, userName);
            ps.setString(2, password);
            r = ps.executeQuery();
            if (!r.next()) {
                return (null);
            }
            net.rl.obj.json.transaction.Session session =
                new net.rl.obj.json.transaction.Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
            session.setTerminalCd(terminalCd);
            session.setDrawerNo(drawerNo);
            session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
            return (session);
        }
        catch (SQLException ex) {
            throw new TransactException(ex);
        }
        catch (NamingException ex) {
            throw new TransactException(ex);
        }
        finally {
            this.close(r);
            this.close(ps);
            this.closeConnection(c);
        }
    }

    /**
     * Matches an employees row on employee number and PIN. userName and password are carried into
     * the session as given. The company number comes from the employee row. id must be non-null,
     * because setInt unboxes it.
     */
    @Override
    protected net.rl.obj.json.transaction.Session authenticate(
        String userName,
        String password,
        Integer id,
        String pin,
        String terminalCd,
        Integer drawerNo) throws Exception {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            c = this.getConnection(this.getProperty("datasource-name"));
            ps =
                c.prepareStatement("select employee_no, pincode, company_no, employee_nm ,employee_nick_nm from employees where employee_no=? and pincode=? ");
            ps.setInt(1, id);
            ps.setString(2, pin);
            r = ps.executeQuery();
            if (!r.next()) {
                return (null);
            }
            net.rl.obj.json.transaction.Session session =
                new net.rl.obj.json.transaction.Session(new Integer(1), userName, userName, password, new Integer(r.getInt(1)), r.getString(2));
            String name = r.getString(5);
            // The nickname is preferred. A null or blank nickname, such as one made only of
            // spaces, falls back to employee_nm.
            if (name == null || name.trim().isEmpty()) name = r.getString(4);
            session.setCompanyNo(new Integer(r.getInt(3)));
            session.setEmployeeNm(name);
            session.setTerminalCd(terminalCd);
            session.setDrawerNo(drawerNo);
            session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
            return (session);
        }
        catch (SQLException ex) {
            throw new TransactException(ex);
        }
        catch (NamingException ex) {
            throw new TransactException(ex);
        }
        finally {
            this.close(r);
            this.close(ps);
            this.closeConnection(c);
        }
    }

    @Override
    public String getAesKey() {
        return (this.getProperty("aes-key"));
    }

    /**
     * Asks trust-url with cmd=sign and the URL-encoded data. The retry handler with count 0 makes
     * a single attempt. A non-200 status returns null; otherwise the body is returned trimmed.
     */
    @Override
    public String getTrustSignature(String data) throws HttpException, IOException {
        HttpClient client = new HttpClient();
        GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=sign&value=" + URLEncoder.encode(data, "UTF-8"));
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        int statusCode = client.executeMethod(method);
        if (statusCode != HttpStatus.SC_OK) {
            return (null);
        }
        String s = method.getResponseBodyAsString();
        if (s != null)
            s = s.trim();
        return (s);
    }

    /**
     * Asks trust-url with cmd=serial. A non-200 status falls back to the cert-serial property;
     * otherwise the trimmed body is Base64-decoded and read as UTF-8 text.
     */
    public String getTrustCertSerialHex() throws HttpException, IOException {
        HttpClient client = new HttpClient();
        GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=serial");
        this.log(method.getPath());
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        int statusCode = client.executeMethod(method);
        if (statusCode != HttpStatus.SC_OK) {
            return (this.getProperty("cert-serial", "00000000"));
        }
        String encoded = method.getResponseBodyAsString();
        this.log("SERIAL " + encoded);
        return (new String(Base64.getDecoder().decode(encoded.trim()), "UTF-8"));

    }

    /**
     * Wraps getTrustCertSerialHex; an HttpException or IOException falls back to the same
     * cert-serial property default.
     */
    public String getCertSerialHex() {
        try {
            return (this.getTrustCertSerialHex());
        }
        catch (HttpException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return (this.getProperty("cert-serial", "00000000"));
    }

    /**
     * Signs the machine code through getTrustSignature and returns null when the request fails.
     */
    public String getJWSSignature(String machineCode) {
        try {
            return (this.getTrustSignature(machineCode));
        }
        catch (HttpException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * An empty at-pos-cd is treated like a missing one and returns null.
     */
    @Override
    public String getPosNm() {
        String s = this.getProperty("at-pos-cd", null);
        if (s == null || s.isEmpty())
            return (null);
        else
            return (s);
    }

    /**
     * An empty at-alg-sig returns null, just as a missing one does.
     */
    @Override
    public String getAlgSig() {
        String s = this.getProperty("at-alg-sig", null);
        if (s == null || s.isEmpty())
            return (null);
        else
            return (s);
    }
}
