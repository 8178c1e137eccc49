// Stand-in for the app's server (the real one can't be had): this class holds the transports.
// TCP "message" (8888) and "notify" (8080) links with the "sz" framing, HTTP (80) and HTTPS (443)
// form posts, the packet codec (Base64(AES/ECB/PKCS5Padding(JSON))) and the pushes. State.java
// keeps the data, Commands.java answers each command. Everything listens on 127.0.0.1 only.
package com.lannozo.superapp4doctor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int PORT_MESSAGE = 8888;   // TcpAgent.TCP_MESSAGE_PORT
    public static final int PORT_NOTIFY = 8080;    // TcpAgent.TCP_NOTIFY_PORT
    public static final int PORT_HTTP = 80;
    public static final int PORT_HTTPS = 443;

    /** PacketHelper.init (PacketHelper.java:705): the key that decrypts every reply before login. */
    public static final String KEY_PACKET = "AES_KEY_16_BYTES";
    /** BaseAgent's default (BaseAgent.java:32): Protocol-class requests before login. */
    public static final String KEY_PROTOCOL = "YOUR_DEFAULT_KEY";
    /** How long each answer takes on its way back, as over a network. */
    public static final long LATENCY_MS = 50;

    /** Keystore of the self-signed certificate for the .example names (keytool, see README). */
    public static final String KEYSTORE = System.getProperty("stubserver.keystore", "stubs/server/server.p12");
    public static final String KEYSTORE_PASSWORD = "stubserver";

    /** One request as the stand-in received it, kept for tests to look at. */
    public static class Request {
        public final String transport;  // "tcp:8888", "tcp:8080", "http" or "https"
        public final String cmd;
        public final long id;           // "|s"
        public final long uin;          // "|u_u"
        public final JSONObject json;   // "|d" decoded, null when it could not be decoded
        public final boolean sessionKey;    // encrypted with the account's a_k

        Request(String transport, String cmd, long id, long uin, JSONObject json, boolean sessionKey) {
            this.transport = transport;
            this.cmd = cmd;
            this.id = id;
            this.uin = uin;
            this.json = json;
            this.sessionKey = sessionKey;
        }
    }

    /** One TCP connection. mUin is learnt from the session-key packets it carries (heartbeats). */
    private class Link {
        final Socket mSocket;
        final int mPort;
        volatile long mUin;

        Link(Socket socket, int port) {
            mSocket = socket;
            mPort = port;
        }

        synchronized void send(String packet) throws IOException {
            OutputStream out = mSocket.getOutputStream();
            out.write(packet.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private final State mState;
    private final Commands mCommands;
    private final List<ServerSocket> mTcpServers = new ArrayList<ServerSocket>();
    private final List<Link> mLinks = new CopyOnWriteArrayList<Link>();
    private final List<Request> mRequests = new CopyOnWriteArrayList<Request>();
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private ExecutorService mHttpPool;
    private volatile boolean mRunning;
    private volatile boolean mVerbose;
    private FileServer mFiles;

    private StubServer(State state) {
        mState = state;
        mCommands = new Commands(state, this);
    }

    /** Starts the stand-in on 127.0.0.1 (8888, 8080, 80, 443) with the state read from seedJson. */
    public static StubServer start(String seedJson) throws IOException {
        StubServer server;
        try {
            server = new StubServer(new State(new JSONObject(seedJson)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("stand-in seed: " + e.getMessage(), e);
        }
        try {
            server.listen();
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** java ... StubServer stubs/server/seed.json */
    public static void main(String[] args) throws Exception {
        String seedPath = args.length > 0 ? args[0] : "stubs/server/seed.json";
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        StubServer server = start(seed);
        server.mVerbose = true;
        log("stand-in for the app's server, seed " + seedPath + ": tcp " + PORT_MESSAGE + "/" + PORT_NOTIFY
                + ", http " + PORT_HTTP + ", https " + PORT_HTTPS + " on 127.0.0.1");
        synchronized (server) {
            while (server.mRunning) {
                server.wait();
            }
        }
    }

    public synchronized void stop() {
        mRunning = false;
        for (ServerSocket ss : mTcpServers) {
            closeQuietly(ss);
        }
        mTcpServers.clear();
        for (Link link : mLinks) {
            closeQuietly(link.mSocket);
        }
        mLinks.clear();
        if (mHttp != null) {
            mHttp.stop(0);
            mHttp = null;
        }
        if (mHttps != null) {
            mHttps.stop(0);
            mHttps = null;
        }
        if (mFiles != null) {
            mFiles.stop();
            mFiles = null;
        }
        if (mHttpPool != null) {
            mHttpPool.shutdownNow();
            mHttpPool = null;
        }
        notifyAll();
    }

    public State state() {
        return mState;
    }

    /** The last SMS code the stand-in "sent" to phone, or null. */
    public String smsCode(String phone) {
        return mState.smsCode(phone);
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<Request>(mRequests);
    }

    /** The requests received for one command, oldest first. */
    public List<Request> requests(String cmd) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : mRequests) {
            if (r.cmd.equals(cmd)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Keeps a request that came by another way than the packet form (the file socket). */
    void record(Request request) {
        mRequests.add(request);
    }

    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    /**
     * Sends a server push (e.g. "g_m_p", "o_m_p") to uin on the notify links that uin's heartbeats
     * came from, with "|s=0", encrypted with uin's session key. Returns the number of links reached.
     */
    public int push(long uin, String cmd, JSONObject json) {
        String key = mState.sessionKey(uin);
        if (key == null) {
            return 0;
        }
        String packet = tcpPacket(0, uin, cmd, encode(key, json));
        int sent = 0;
        for (Link link : mLinks) {
            if (link.mPort == PORT_NOTIFY && link.mUin == uin) {
                try {
                    link.send(packet);
                    sent++;
                } catch (IOException e) {
                    closeLink(link);
                }
            }
        }
        if (mVerbose) {
            log("push " + cmd + " to " + uin + " on " + sent + " link(s)");
        }
        return sent;
    }

    void sms(String phone, String code) {
        log("SMS to " + phone + ": code " + code);
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    // ---------------------------------------------------------------- packets

    /** The reply: "c" (echo), "s" (echo), "z", "d" = Base64(AES(JSON)), "ret_code". */
    private static class Reply {
        String cmd;
        long id;
        long uin;
        String data;
        int retCode;
    }

    /**
     * Decodes "|d" with the key the client used (the account's a_k after login, else one of the
     * built-in keys), lets Commands answer, and encrypts the answer with the key the client
     * decrypts with: a_k when the request came under a_k, else AES_KEY_16_BYTES (PacketHelper's).
     */
    private Reply handle(String transport, Map<String, String> fields, Link link) {
        Reply reply = new Reply();
        reply.cmd = value(fields, "|c", "");
        reply.id = parseLong(value(fields, "|s", "0"));
        reply.uin = parseLong(value(fields, "|u_u", "0"));
        boolean encrypted = !"0".equals(value(fields, "|a_t", "1"));
        byte[] raw = decodeBase64(value(fields, "|d", ""));

        String sessionKey = mState.sessionKey(reply.uin);
        String usedKey = null;
        JSONObject json = null;
        if (raw != null) {
            if (!encrypted) {
                json = parseJson(raw);
            } else {
                String[] keys = {sessionKey, KEY_PACKET, KEY_PROTOCOL};
                for (String key : keys) {
                    JSONObject decoded = key == null ? null : parseJson(aes(Cipher.DECRYPT_MODE, key, raw));
                    if (decoded != null) {
                        json = decoded;
                        usedKey = key;
                        break;
                    }
                }
            }
        }
        boolean underSession = sessionKey != null && (json == null || !encrypted || sessionKey.equals(usedKey));
        String replyKey = underSession ? sessionKey : KEY_PACKET;
        if (link != null && underSession && json != null) {
            link.mUin = reply.uin;
        }
        mRequests.add(new Request(transport, reply.cmd, reply.id, reply.uin, json, underSession && json != null));

        JSONObject answer;
        if (json == null) {
            reply.retCode = -4;
            answer = Commands.result(-4);
        } else if (!mCommands.has(reply.cmd)) {
            reply.retCode = -1;
            answer = Commands.result(-1);
            log("no handler for command " + reply.cmd + " (" + transport + ")");
        } else {
            answer = mCommands.dispatch(reply.cmd, reply.uin, json);
        }
        if (mVerbose) {
            log(transport + " " + reply.cmd + " |s=" + reply.id + " |u_u=" + reply.uin + " " + json + " -> " + answer);
        }
        reply.data = encode(replyKey, answer);
        // a network's delay: the app files a request away only after sending it (HttpAgent.invoke,
        // NetManager.invoke), so an answer that came back sooner would find nothing waiting for it
        try {
            Thread.sleep(LATENCY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply;
    }

    static String encode(String key, JSONObject json) {
        byte[] plain = json.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, plain));
    }

    /** AES/ECB/PKCS5Padding with key.getBytes(), as CommEncrypt.encrypt/decrypt (CommEncrypt.java:94-116). */
    static byte[] aes(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] decodeBase64(String s) {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject parseJson(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(Map<String, String> fields, String key, String def) {
        String v = fields.get(key);
        return v == null ? def : v;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- TCP

    /**
     * "sz" + 9-digit total length (header and trailing "&" included) + "&" + fields + "&", as
     * TcpAgent.requestTcpPacket (TcpAgent.java:554-565) builds it and SocketAdapter reads it.
     */
    static String tcpPacket(long id, long uin, String cmd, String data) {
        String body = "|z=0&|s=" + id + "&|a_t=1&|u_u=" + uin + "&|c=" + cmd + "&|d=" + data + "&";
        String len = "000000000" + (body.length() + 12);
        return "sz" + len.substring(len.length() - 9) + "&" + body;
    }

    private void listenTcp(final int port) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mTcpServers.add(ss);
        Thread accept = new Thread("stub-server-accept-" + port) {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        final Link link = new Link(ss.accept(), port);
                        link.mSocket.setTcpNoDelay(true);
                        mLinks.add(link);
                        Thread reader = new Thread("stub-server-link-" + port) {
                            @Override
                            public void run() {
                                serveLink(link);
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    private void serveLink(Link link) {
        String transport = "tcp:" + link.mPort;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[32 * 1024];
        try {
            InputStream in = link.mSocket.getInputStream();
            int n;
            while ((n = in.read(chunk)) > 0) {
                pending.write(chunk, 0, n);
                byte[] data = pending.toByteArray();
                int offset = 0;
                while (data.length - offset >= 12) {
                    if (data[offset] != 's' || data[offset + 1] != 'z') {
                        throw new IOException("packet does not start with sz");
                    }
                    int total = Integer.parseInt(new String(data, offset + 2, 9, StandardCharsets.ISO_8859_1));
                    if (total < 12) {
                        throw new IOException("bad packet length " + total);
                    }
                    if (data.length - offset < total) {
                        break;
                    }
                    String packet = new String(data, offset + 12, total - 12, StandardCharsets.ISO_8859_1);
                    offset += total;
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    for (String field : packet.split("&")) {
                        int eq = field.indexOf('=');
                        if (eq > 0) {
                            fields.put(field.substring(0, eq), field.substring(eq + 1));
                        }
                    }
                    Reply reply = handle(transport, fields, link);
                    link.send(tcpPacket(reply.id, reply.uin, reply.cmd, reply.data));
                }
                pending.reset();
                pending.write(data, offset, data.length - offset);
            }
        } catch (Exception e) {
            if (mRunning && mVerbose) {
                log(transport + " link closed: " + e);
            }
        } finally {
            closeLink(link);
        }
    }

    private void closeLink(Link link) {
        mLinks.remove(link);
        closeQuietly(link.mSocket);
    }

    // ---------------------------------------------------------------- HTTP(S)

    private final HttpHandler mHttpHandler = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                serveHttp(exchange);
            } catch (Exception e) {
                log("http error: " + e);
                respond(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        }
    };

    private void serveHttp(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String transport = (exchange instanceof com.sun.net.httpserver.HttpsExchange) ? "https" : "http";
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/mp/application/Upgrade/")) {
            // VersionChecker (VersionChecker.java:378-421): plain JSON, no packet form.
            JSONObject version = mCommands.version();
            mRequests.add(new Request(transport, "version", 0, 0, null, false));
            respond(exchange, 200, "application/json", version.toString());
            return;
        }
        byte[] image = "GET".equals(exchange.getRequestMethod())
                ? mCommands.teamQrcodeImage(exchange.getRequestURI().getPath()) : null;
        if (image != null) {
            // WechatQrcode.QrcodeDownloader: a team's MPQRCodeURL, fetched by HttpAgent.downloadFile.
            mRequests.add(new Request(transport, "qrcode", 0, 0, null, false));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.getResponseBody().close();
            return;
        }
        // POST form (HttpAgent, ClientSmsRequest) or GET query (ClientHttpRequest's bind calls).
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            fields.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        if (!fields.containsKey("|c")) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        Reply reply = handle(transport, fields, null);
        // "s" and "z" go out as strings: HttpAgent's byte scan of big replies (PacketHelper
        // getLong/getInt) finds only quoted values; JSONObject.getLong/getInt accept them too.
        JSONObject body = new JSONObject();
        body.put("c", reply.cmd);
        body.put("s", String.valueOf(reply.id));
        body.put("z", "0");
        body.put("d", reply.data);
        body.put("ret_code", reply.retCode);
        respond(exchange, 200, "application/json", body.toString());
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (form == null) {
            return fields;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private SSLContext sslContext() throws IOException {
        File file = new File(KEYSTORE);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(file);
            try {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new IOException("stand-in keystore " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("stand-in keystore " + file.getAbsolutePath() + ": " + e, e);
        }
    }

    private void listen() throws IOException {
        mRunning = true;
        listenTcp(PORT_MESSAGE);
        listenTcp(PORT_NOTIFY);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        mHttpPool = Executors.newCachedThreadPool();
        mHttp = HttpServer.create(new InetSocketAddress(local, PORT_HTTP), 64);
        mHttp.createContext("/", mHttpHandler);
        mHttp.setExecutor(mHttpPool);
        mHttp.start();
        mHttps = HttpsServer.create(new InetSocketAddress(local, PORT_HTTPS), 64);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttps.createContext("/", mHttpHandler);
        mHttps.setExecutor(mHttpPool);
        mHttps.start();
        mFiles = new FileServer(mState, this);
        mFiles.start();
        mHttp.createContext("/files/", mFiles);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    // ---- groups and discussions ----

    /** Runs a command as the client uin would send it (another user's act, e.g. a join request). */
    public JSONObject command(String cmd, long uin, JSONObject json) {
        return mCommands.dispatch(cmd, uin, json);
    }

}
