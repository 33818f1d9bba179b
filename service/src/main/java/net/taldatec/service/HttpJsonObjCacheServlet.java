/*
 * Dispatches GET and POST by the cmd parameter to login, JSON transaction, XML report and
 * serialized object-stream handlers. They share static state: sessions keyed by a random hash, a
 * lazily built Cache, the JNDI environment and the transaction listeners. executeAgent runs a
 * Transaction in its own committed database transaction, then notifies every listener; this is how
 * object-stream clients and WSManager learn of changes. Settings and data sources come from JNDI,
 * with relative names under java:comp/env. Subclasses supply the cache, XML request handling and
 * backup tasks, and override authentication and createWSMessage.
 */
package net.taldatec.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.catalog.Catalog;
import de.mibetix.pos.db.beans.IReportTransaction;
import de.obj.db.task.BackupByDerbyFreezeTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.websocket.CloseReason;
import javax.xml.parsers.DocumentBuilderFactory;

import net.ixvavel.tools.Utils;
import net.rl.obj.json.transaction.AbstractJsonSqlTransaction;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.rl.obj.json.transaction.SessionHash;
import net.taldatec.rest.client.JsonDate;
import net.taldatec.task.ITask;
import net.taldatec.task.TaskInfo;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.transaction.XMLData;
import net.taldatec.transaction.XMLPrintWriter;

/**
 * Service of JSON transactions, reports, object streams and WebSocket notifications. Tomcat
 * makes a new instance for every WebSocket connection, so the state the handlers and
 * executeAgent reach is static.
 */
public abstract class HttpJsonObjCacheServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String SERIALIZED_OBJECT = "application/x-java-serialized-object";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Gson is thread-safe, so one instance serves every request: it reads JSON transactions and
     * writes every responder's answers, with dates in JsonDate's format.
     */
    protected static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();

    protected static WSManager wsManager;

    /**
     * Filled by login and read by json; entries are only removed by destroy, which clears them
     * all.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /**
     * Copy-on-write lets executeAgent iterate over a snapshot while object streams add and remove
     * themselves on other threads.
     */
    private static final List<ITransactionListener> transactionListeners = new CopyOnWriteArrayList<ITransactionListener>();
    /**
     * Guarded by the class lock in getCache; null until the first successful createCache and again
     * after destroy.
     */
    private static Cache cache;
    /**
     * Stays null when init could not resolve java:comp/env; lookup then builds full names itself.
     */
    private static Context env;
    /**
     * Volatile because object-stream loops on request threads read it to know when to stop.
     */
    private static volatile boolean running;

    /**
     * Gets every transaction that executeAgent ran.
     */
    public interface ITransactionListener {
        void transactionExecuted(Transaction t);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        try {
            env = (Context)new InitialContext().lookup("java:comp/env");
        }
        catch (NamingException e) {
            this.log("no java:comp/env", e);
        }
        // Set only after env is resolved; object-stream loops run while this is true.
        running = true;
    }

    @Override
    public void destroy() {
        // Cleared first so each open object-stream loop ends after its current poll of at most 5
        // seconds.
        running = false;
        sessions.clear();
        transactionListeners.clear();
        cache = null;
        env = null;
        super.destroy();
    }

    // settings

    private static Object lookup(String name) throws NamingException {
        // Names starting with java: are absolute and bypass the cached environment context.
        if (name.startsWith("java:")) {
            return (new InitialContext().lookup(name));
        }
        if (env != null) {
            return (env.lookup(name));
        }
        // Fallback when init found no environment context. Example: "datasource-name" is looked up
        // as java:comp/env/datasource-name.
        return (new InitialContext().lookup("java:comp/env/" + name));
    }

    private static Object lookupQuietly(String name) {
        try {
            return (lookup(name));
        }
        catch (NamingException e) {
            // Any missing or failing binding reads as absent, so property getters fall back to
            // their defaults.
            return (null);
        }
    }

    public String getProperty(String name) {
        return (this.getProperty(name, null));
    }

    public String getProperty(String name, String defaultValue) {
        Object v = lookupQuietly(name);
        return (v == null ? defaultValue : v.toString());
    }

    public int getIntProperty(String name, int defaultValue) {
        Object v = lookupQuietly(name);
        // An env-entry bound as a Number is used directly; other values are parsed as text.
        if (v instanceof Number) {
            return (((Number)v).intValue());
        }
        try {
            // Text is trimmed first: " 42 " gives 42, while "4x" or an empty value gives
            // defaultValue.
            return (v == null ? defaultValue : Integer.parseInt(v.toString().trim()));
        }
        catch (NumberFormatException e) {
            return (defaultValue);
        }
    }

    // database

    public Connection getConnection(String datasourceName) throws SQLException, NamingException {
        // Turns an unset datasource-name setting into a NamingException instead of a failure
        // inside lookup.
        if (datasourceName == null) {
            throw new NamingException("no datasource-name");
        }
        return (((DataSource)lookup(datasourceName)).getConnection());
    }

    /**
     * Closes c (null allowed), rolling back what a transaction left open.
     */
    public void closeConnection(Connection c) {
        if (c == null) {
            return;
        }
        try {
            // Only a connection with autocommit off can hold uncommitted work, so only then is it
            // rolled back. A rollback error is printed and the close is still attempted.
            if (!c.getAutoCommit()) {
                c.rollback();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            c.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void close(ResultSet r) {
        try {
            if (r != null) {
                r.close();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void close(Statement s) {
        try {
            if (s != null) {
                s.close();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // cache and transactions

    protected abstract Cache createCache() throws TransactException;

    public Cache getCache() {
        // The class lock is needed because cache is static and Tomcat makes more than one
        // instance. When createCache fails the field stays null, so the next call tries again and
        // callers must handle null.
        synchronized (HttpJsonObjCacheServlet.class) {
            if (cache == null) {
                try {
                    cache = this.createCache();
                }
                catch (TransactException e) {
                    e.printStackTrace();
                }
            }
            return (cache);
        }
    }

    /**
     * Runs t.executeSql in a database transaction of its own, then hands t to every transaction
     * listener.
     */
    public Serializable executeAgent(Transaction t) throws TransactException {
        Connection c = null;
        Serializable result;
        try {
            c = this.getConnection(this.getProperty("datasource-name"));
            // With autocommit off, all of executeSql's statements commit together. If executeSql
            // throws, commit is skipped and closeConnection rolls the work back.
            c.setAutoCommit(false);
            result = t.executeSql(c);
            c.commit();
        }
        catch (TransactException e) {
            // TransactException passes through unchanged; any other failure, including a missing
            // datasource, is wrapped in one.
            throw e;
        }
        catch (Exception e) {
            throw new TransactException(e);
        }
        finally {
            this.closeConnection(c);
        }
        // Listeners run only after the commit succeeded and the connection is closed, on the
        // calling thread. A listener's RuntimeException is printed and neither stops the others
        // nor changes the result.
        for (ITransactionListener l : transactionListeners) {
            try {
                l.transactionExecuted(t);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return (result);
    }

    public void addTransactionListener(ITransactionListener l) {
        transactionListeners.add(l);
    }

    public void removeTransactionListener(ITransactionListener l) {
        transactionListeners.remove(l);
    }

    /**
     * The text every WebSocket client gets for a transaction that ran; null: nothing to send.
     */
    public String createWSMessage(Serializable t) {
        // The default null makes WSManager skip every transaction until a subclass builds a
        // message.
        return (null);
    }

    // authentication (null: refused)

    protected Session authenticate(String userName, String password) throws Exception {
        return (null);
    }

    protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
        return (null);
    }

    protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo)
        throws Exception {
        return (null);
    }

    /**
     * Used by the object stream; the overloads above serve login, and all four refuse by default.
     */
    protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName)
        throws TransactException {
        return (null);
    }

    // backups

    public abstract BackupByXMLStructureTask createBackupByXMLStructureTask();

    public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName);

    public abstract BackupByDerbyFreezeTask createBackupByDerbyFreezeTask();

    public void backupDatabase(PrintWriter w, String fileName) {
        try {
            // The task writes the XML backup to fileName and reports each table on w.
            this.createImmediateBackupByXMLStructureTask(w, fileName).execute();
        }
        catch (Exception e) {
            // Failures are not rethrown: the trace goes to standard error and a message to w, and
            // w is flushed either way.
            e.printStackTrace();
            w.println("Fehler bei der Sicherung: " + e);
        }
        w.flush();
    }

    // XML requests

    /**
     * Handles a request whose body is XML (text/xml, application/xml) by processXMLRequest;
     * false for any other request.
     */
    protected boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String ct = request.getContentType();
        // Compared by lowercase prefix, so "Text/XML; charset=UTF-8" matches too.
        if (ct == null || !(ct.toLowerCase().startsWith("text/xml") || ct.toLowerCase().startsWith("application/xml"))) {
            return (false);
        }
        XMLData xml;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Parsing fails on any DOCTYPE declaration, so no document type or entity declarations
            // are read from the body.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xml = new XMLData(f.newDocumentBuilder().parse(request.getInputStream()));
        }
        catch (Exception e) {
            // A body that does not parse gets 400 with the parser's message, and true still tells
            // the caller the request was handled.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return (true);
        }
        this.processXMLRequest(request, xml, response);
        return (true);
    }

    protected abstract void processXMLRequest(HttpServletRequest request, XMLData xml, HttpServletResponse response)
        throws IOException;

    // HTTP

    public AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response) {
        // The anonymous subclass ties the responder's cache to the servlet's shared static cache.
        return (new AbstractHttpObjJsonServletResponder(response) {
            @Override
            public Cache getCache() {
                return (HttpJsonObjCacheServlet.this.getCache());
            }
        });
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.serve(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.serve(request, response);
    }

    private void serve(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // cmd comes from the query string or a form body. A missing cmd falls through to 400 like
        // an unknown one.
        String cmd = request.getParameter("cmd");
        if ("login".equals(cmd)) {
            this.login(request, response);
        }
        else if ("json".equals(cmd)) {
            this.json(request, response);
        }
        else if ("report".equals(cmd)) {
            this.report(request, response);
        }
        else if ("objLogin".equals(cmd)) {
            this.objectStream(request, response);
        }
        else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unbekanntes Kommando: " + cmd);
        }
    }

    private static JsonObject readJson(HttpServletRequest request) throws IOException {
        // The fallback encoding must be set before getReader is called; a charset sent by the
        // client is kept.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        JsonElement e = JsonParser.parseReader(request.getReader());
        // An empty body parses to JsonNull, which like an array or primitive becomes an empty
        // object, so every field lookup then yields null.
        return (e.isJsonObject() ? e.getAsJsonObject() : new JsonObject());
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Absent fields and JSON null both give null; a number is returned as its text.
        return (e == null || e.isJsonNull() ? null : e.getAsString());
    }

    private static Integer integer(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // getAsInt throws on non-numeric text; the callers catch that in their own try blocks.
        return (e == null || e.isJsonNull() ? null : Integer.valueOf(e.getAsInt()));
    }

    private static void respondError(IResponder r, String message) throws IOException {
        ErrorMessage m = new ErrorMessage();
        m.setMessage(message);
        r.respond(m);
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        AbstractHttpObjJsonServletResponder r = this.getServletResponder(response);
        Session s = null;
        try {
            JsonObject o = readJson(request);
            String user = string(o, "user");
            String password = string(o, "password");
            // The overload is chosen by which fields are present. With employeeNo the six-argument
            // form is used; else terminalCd or drawerNo select the four-argument form; else user
            // and password alone. Example: {"user":"a","password":"b","drawerNo":3} calls the
            // four-argument form with terminalCd null and drawerNo 3.
            if (o.has("employeeNo")) {
                s = this.authenticate(user, password, integer(o, "employeeNo"), string(o, "pin"), string(o, "terminalCd"),
                    integer(o, "drawerNo"));
            }
            else if (o.has("terminalCd") || o.has("drawerNo")) {
                s = this.authenticate(user, password, string(o, "terminalCd"), integer(o, "drawerNo"));
            }
            else {
                s = this.authenticate(user, password);
            }
        }
        catch (Exception e) {
            // Exceptions are only logged: s stays null, so the client gets the same failure answer
            // as for refused credentials.
            this.log("login", e);
        }
        if (s == null) {
            respondError(r, "Login fehlgeschlagen");
            return;
        }
        // A random UUID without dashes gives 32 hex characters. The client sends it back as
        // sessionHash in later json requests.
        String hash = UUID.randomUUID().toString().replace("-", "");
        sessions.put(hash, s);
        r.respond(new SessionHash(hash));
    }

    private void json(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        AbstractHttpObjJsonServletResponder r = this.getServletResponder(response);
        AbstractJsonSqlTransaction t;
        Session s;
        try {
            // The class named by the class parameter is loaded without running its static
            // initializers. asSubclass rejects anything that is not an AbstractJsonSqlTransaction;
            // that and a missing parameter are caught below.
            Class<?> cls = Class.forName(request.getParameter("class"), false, this.getClass().getClassLoader());
            JsonObject o = readJson(request);
            // The whole body becomes the transaction's fields, and the session hash is read from
            // the same body.
            t = GSON.fromJson(o, cls.asSubclass(AbstractJsonSqlTransaction.class));
            String hash = string(o, "sessionHash");
            // An unknown or missing hash leaves s null; only transactions that require a session
            // are refused for that.
            s = hash == null ? null : sessions.get(hash);
        }
        catch (Exception e) {
            this.log("json", e);
            respondError(r, "Unbekannte Transaktion: " + e.getMessage());
            return;
        }
        if (s == null && t.requiresSession()) {
            respondError(r, "Keine Sitzung");
            return;
        }
        Connection c = null;
        try {
            // The responder's connection has autocommit on, so each statement the transaction runs
            // is committed by itself.
            c = r.openConnection();
            t.executeSql(s, r, c);
        }
        catch (Exception e) {
            this.log("json " + t.getClass().getName(), e);
            // An error answer can only replace the buffer while nothing has been sent. Once
            // respond has flushed, the response is committed and the partial answer stands.
            if (!response.isCommitted()) {
                response.resetBuffer();
                respondError(r, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        finally {
            this.closeConnection(c);
        }
    }

    /**
     * A report parameter: digits (with an optional leading -) are an Integer, yyyy-MM-dd a Date,
     * anything else a String.
     */
    private static Object reportParameter(String v) {
        // Example: "42" gives Integer 42 and "-7" gives -7. "99999999999" matches but overflows an
        // int, so it stays a String. Leading zeros are dropped: "007" gives 7.
        if (v.matches("-?\\d+")) {
            try {
                return (Integer.valueOf(v));
            }
            catch (NumberFormatException e) {
                return (v);
            }
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing is strict: a value of the right shape with an impossible month or day stays
            // a String instead of rolling over.
            f.setLenient(false);
            try {
                return (f.parse(v));
            }
            catch (ParseException e) {
                return (v);
            }
        }
        return (v);
    }

    private void report(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            // Only parameters whose names start with @ reach the report, keyed by their full names
            // including the @.
            if (name.startsWith("@")) {
                parameters.put(name, reportParameter(request.getParameter(name)));
            }
        }
        StringWriter out = new StringWriter();
        try {
            Class<?> cls = Class.forName(request.getParameter("class"), false, this.getClass().getClassLoader());
            // The report class must implement IReportTransaction and have a public no-argument
            // constructor; a new instance is made for each request.
            IReportTransaction report = cls.asSubclass(IReportTransaction.class).getConstructor().newInstance();
            IResponder r = this.getServletResponder(response);
            String xml = report.createXml(r, parameters);
            // createXml may return the finished XML. When it returns null, the report prints into
            // a StringWriter through XMLPrintWriter instead.
            if (xml == null) {
                report.printXml(r, new XMLPrintWriter(out), parameters);
                xml = out.toString();
            }
            response.setContentType("text/xml;charset=UTF-8");
            // XML_HEADER is prepended here, so report XML must not carry its own declaration.
            response.getWriter().print(XML_HEADER + xml);
        }
        catch (Exception e) {
            this.log("report", e);
            // Any failure, including an unknown class, gives 400 with plain text: a
            // TransactException's message, otherwise the exception's toString.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().print(e instanceof TransactException ? e.getMessage() : e.toString());
        }
    }

    /**
     * A client of the object stream: what executeAgent ran waits here until the stream writes it.
     */
    private static class ObjStreamClient implements ITransactionListener {
        /**
         * The queue is unbounded, so transactionExecuted never blocks executeAgent, however slow
         * the stream's client reads.
         */
        private final BlockingQueue<Transaction> queue = new LinkedBlockingQueue<Transaction>();

        @Override
        public void transactionExecuted(Transaction t) {
            this.queue.add(t);
        }
    }

    private void objectStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LoginInfo info = null;
        try {
            String userType = request.getParameter("userType");
            // Only one to nine digits with an optional minus are parsed, so Integer.valueOf cannot
            // overflow. Ten digits or any other text pass null as the user type.
            info = this.authenticate(userType == null || !userType.matches("-?\\d{1,9}") ? null : Integer.valueOf(userType),
                request.getParameter("user"), request.getParameter("password"), request.getParameter("computerName"));
        }
        catch (TransactException | RuntimeException e) {
            this.log("objLogin", e);
        }
        if (info == null) {
            // Refused logins and exceptions caught above both end here with 403 and no body.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.setContentType(SERIALIZED_OBJECT);
        ObjStreamClient client = new ObjStreamClient();
        // The listener is registered before the cache is written, so transactions that run during
        // the write wait in the queue.
        this.addTransactionListener(client);
        try {
            ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
            Cache c = this.getCache();
            // The cache's monitor is held while it is serialized, so code that changes the cache
            // under the same lock cannot change it mid-write. Without a cache, an empty Cache is
            // sent.
            synchronized (c == null ? this : c) {
                out.writeUnshared(c == null ? new Cache() : c);
            }
            while (running) {
                out.flush();
                // reset clears the stream's table of objects already written, so each later
                // transaction is sent in full and written objects are not kept reachable by the
                // stream.
                out.reset();
                // After 5 seconds without a transaction, a Byte 0 is written instead; a client
                // that has gone away then shows up as an IOException on the next write.
                Transaction t = client.queue.poll(5, TimeUnit.SECONDS);
                out.writeUnshared(t == null ? Byte.valueOf((byte)0) : t);
            }
        }
        catch (IOException | InterruptedException e) {
            // the client went away
        }
        finally {
            // Runs on every exit, so executeAgent stops queueing for a stream that has ended.
            this.removeTransactionListener(client);
        }
    }

    /**
     * An IResponder over one HTTP response.
     */
    public abstract class AbstractHttpObjJsonServletResponder implements IResponder {

        protected final HttpServletResponse response;

        public AbstractHttpObjJsonServletResponder(HttpServletResponse response) {
            this.response = response;
        }

        @Override
        public abstract Cache getCache();

        @Override
        public void respond(Object o) throws IOException {
            // A content type set earlier, as login and json do, is kept.
            if (this.response.getContentType() == null) {
                this.response.setContentType("application/json;charset=UTF-8");
            }
            PrintWriter w = this.response.getWriter();
            w.print(GSON.toJson(o));
            // Flushing commits the response, which is why json's error path checks isCommitted.
            w.flush();
        }

        @Override
        public String getProperty(String name) {
            return (HttpJsonObjCacheServlet.this.getProperty(name));
        }

        @Override
        public Boolean getProperty(String name, Boolean defaultValue) {
            String v = HttpJsonObjCacheServlet.this.getProperty(name);
            // Blank or absent gives defaultValue. Otherwise only "true", in any case, is true, so
            // "yes" or "1" give false.
            return (v == null || v.trim().isEmpty() ? defaultValue : Boolean.valueOf(v.trim()));
        }

        @Override
        public int getIntProperty(String name, int defaultValue) {
            return (HttpJsonObjCacheServlet.this.getIntProperty(name, defaultValue));
        }

        @Override
        public Connection openConnection() throws SQLException, NamingException {
            Connection c = HttpJsonObjCacheServlet.this.getConnection(HttpJsonObjCacheServlet.this.getProperty("datasource-name"));
            // closeConnection rolls back only when autocommit is off, so with it on the statements
            // a JSON transaction runs stay committed.
            c.setAutoCommit(true);
            return (c);
        }

        @Override
        public Serializable executeAgent(Transaction t) throws TransactException {
            return (HttpJsonObjCacheServlet.this.executeAgent(t));
        }
    }

    /**
     * Sends createWSMessage of every transaction that runs to every open WebSocket session.
     */
    public static class WSManager implements ITransactionListener {

        private final HttpJsonObjCacheServlet servlet;
        /**
         * A concurrent set lets transactionExecuted remove sessions while iterating and lets
         * sessions open and close on other threads.
         */
        private final Set<javax.websocket.Session> clients = ConcurrentHashMap.newKeySet();

        public WSManager(HttpJsonObjCacheServlet servlet) {
            this.servlet = servlet;
        }

        public void openWSInstance(javax.websocket.Session client) {
            this.clients.add(client);
        }

        /**
         * Incoming client messages are ignored; sessions only receive.
         */
        public void messageWSInstance(javax.websocket.Session client, String message) {
        }

        public void errorWSInstance(javax.websocket.Session client, Throwable t) {
            this.clients.remove(client);
        }

        public void closeWSInstance(javax.websocket.Session client, CloseReason reason) {
            this.clients.remove(client);
        }

        @Override
        public void transactionExecuted(Transaction t) {
            // Runs on the thread that called executeAgent, after its commit; one message is built
            // per transaction for all sessions.
            String message = this.servlet.createWSMessage(t);
            if (message == null) {
                return;
            }
            for (javax.websocket.Session client : this.clients) {
                try {
                    if (client.isOpen()) {
                        // The basic remote cannot send from two threads at once on one session, so
                        // sends to the same session are serialized on it.
                        synchronized (client) {
                            client.getBasicRemote().sendText(message);
                        }
                    }
                    else {
                        this.clients.remove(client);
                    }
                }
                catch (IOException | IllegalStateException e) {
                    // A session whose send fails is dropped without affecting sends to the others.
                    this.clients.remove(client);
                }
            }
        }

        public void shutdown() {
            for (javax.websocket.Session client : this.clients) {
                try {
                    client.close();
                }
                catch (IOException e) {
                    // already gone
                }
            }
            // Sessions whose close threw are dropped as well.
            this.clients.clear();
        }
    }

    /**
     * Writes every table of getCatalog(con) with its rows as XML to getFileName() in backup-dir,
     * then hands the file to transferBackup. Format: &lt;database&gt;&lt;table name=".."&gt;&lt;row&gt;
     * &lt;column name=".."&gt;value&lt;/column&gt;... (null columns left out; binary data Base64).
     */
    public abstract class BackupByXMLStructureTask implements ITask {

        /**
         * Checked between tables by writeBackup; setting it has no effect in the middle of a
         * table.
         */
        private boolean stop;

        protected abstract Catalog getCatalog(Connection con);

        protected String getFileName() {
            // Example: a timestamp to the millisecond such as yyyy-MM-dd-HH-mm-ss-SSS.xml, so runs
            // more than a millisecond apart get distinct names.
            return (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()) + ".xml");
        }

        protected File getFile() {
            // backup-dir defaults to "backup", resolved against the process's working directory.
            return (new File(HttpJsonObjCacheServlet.this.getProperty("backup-dir", "backup"), this.getFileName()));
        }

        protected void transferBackup(File f) {
        }

        @Override
        public void execute() throws Exception {
            // Scheduled runs write without a log and then pass the file to transferBackup, which
            // does nothing unless overridden.
            this.transferBackup(this.writeBackup(null));
        }

        /**
         * Writes the backup file, reporting each table on log (null allowed).
         */
        protected File writeBackup(PrintWriter log) throws Exception {
            // Made absolute so getParentFile is not null for a bare file name.
            File f = this.getFile().getAbsoluteFile();
            f.getParentFile().mkdirs();
            Connection c = null;
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
                c = HttpJsonObjCacheServlet.this.getConnection(HttpJsonObjCacheServlet.this.getProperty("datasource-name"));
                // With autocommit off, all tables are read inside one transaction; closeConnection
                // rolls it back at the end.
                c.setAutoCommit(false);
                Catalog catalog = this.getCatalog(c);
                if (catalog == null) {
                    throw new TransactException(14, "Kein Katalog der Datenbank");
                }
                out.write(XML_HEADER + "\n<database>\n");
                for (String table : catalog.getTableNames()) {
                    // Stopping aborts with a TransactException before the next table is read.
                    if (this.stop) {
                        throw new TransactException(14, "Sicherung abgebrochen");
                    }
                    int rows = this.writeTable(c, table, out);
                    if (log != null) {
                        log.println(table + ": " + rows);
                    }
                }
                out.write("</database>\n");
            }
            finally {
                // Runs after the writer has already been closed by the try-with-resources.
                HttpJsonObjCacheServlet.this.closeConnection(c);
            }
            return (f);
        }

        private int writeTable(Connection c, String table, Writer out) throws SQLException, IOException {
            int rows = 0;
            // The table name is XML-escaped in the attribute but used as written in the query
            // below.
            out.write("<table name=\"" + Utils.quoteXML(table) + "\">\n");
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("select * from " + table)) {
                ResultSetMetaData md = r.getMetaData();
                while (r.next()) {
                    out.write("<row>");
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = r.getObject(i);
                        if (v instanceof Blob) {
                            // Blob and Clob contents are read whole; their lengths are cast to
                            // int.
                            v = ((Blob)v).getBytes(1, (int)((Blob)v).length());
                        }
                        else if (v instanceof Clob) {
                            v = ((Clob)v).getSubString(1, (int)((Clob)v).length());
                        }
                        // Null columns are left out, so a reader can tell SQL null from an empty
                        // string.
                        if (v != null) {
                            // Byte arrays, from Blobs or binary columns, are written as Base64.
                            // Everything else uses its toString, so the text of dates and numbers
                            // depends on the driver's types.
                            String text = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[])v) : v.toString();
                            out.write("<column name=\"" + Utils.quoteXML(md.getColumnName(i)) + "\">" + Utils.quoteXML(text)
                                + "</column>");
                        }
                    }
                    out.write("</row>\n");
                    rows++;
                }
            }
            out.write("</table>\n");
            return (rows);
        }

        @Override
        public int getKind() {
            return (110);
        }

        @Override
        public String getTaskIdentifier() {
            return (this.getClass().getSimpleName());
        }

        @Override
        public void setStop(boolean stop) {
            this.stop = stop;
        }

        @Override
        public boolean isStop() {
            return (this.stop);
        }

        @Override
        public TaskInfo getTaskInfo() {
            return (null);
        }
    }

    /**
     * A backup at once to the given file (relative names under backup-dir), reported on w; no
     * transfer.
     */
    public abstract class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {

        private final PrintWriter w;
        private final String fileName;

        /**
         * Both are kept for execute and getFileName; w must not be null, since execute writes to
         * it.
         */
        public ImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
            this.w = w;
            this.fileName = fileName;
        }

        @Override
        protected String getFileName() {
            return (this.fileName);
        }

        @Override
        protected File getFile() {
            // An absolute name is used as it is. A relative one goes through the parent, which
            // calls this getFileName: "x.xml" becomes backup-dir/x.xml.
            File f = new File(this.getFileName());
            return (f.isAbsolute() ? f : super.getFile());
        }

        @Override
        public void execute() throws Exception {
            // Writes with a count for each table on w and skips transferBackup. The length is read
            // after the writer is closed, so it is the final size.
            File f = this.writeBackup(this.w);
            this.w.println("Sicherung geschrieben: " + f.getPath() + " (" + f.length() + " Bytes)");
            this.w.flush();
        }
    }
}
