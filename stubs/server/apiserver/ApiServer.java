/*
 * Replacement for the shop's nmapi API server (https://www.shop.example/nmapi/...), which can't be
 * had: a small HTTP and HTTPS server of our own, not the real one. The app reaches it through the
 * JVM's proxy settings (http.proxyHost and https.proxyHost 127.0.0.1, their ports this server's
 * port): plain requests carry absolute URLs, and a CONNECT is tunnelled to the HTTPS side, which
 * shows the self-signed certificate for www.shop.example in apiserver.p12 beside the config file.
 * It answers the three paths the app calls, checks _at with the rule of the native checksum, and
 * answers in MessagePack, or in JSON when the request has _json=1.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static final String CONFIG_PATH = "/nmapi/system/v1/init/config";
    public static final String SAVE_CLIENT_PATH = "/nmapi/util/v1/util/saveclient";
    public static final String SAVE_REG_ID_PATH = "/nmapi/util/v1/util/saveregid";

    public static final int OK = 1001;
    /** _at does not match the other params. */
    public static final int BAD_SIGN = 4003;
    /** A required param is missing or empty. */
    public static final int MISSING_PARAM = 4004;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    /**
     * One request as it arrived: params are the query's and, for a form body, the body's.
     */
    public static class Hit {
        public final String method;
        public final URI uri;
        public final Headers headers;
        public final byte[] body;
        public final Map<String, String> params;
        /** True when it came over HTTPS. */
        public final boolean secure;

        Hit(String method, URI uri, Headers headers, byte[] body, Map<String, String> params,
                boolean secure) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
            this.params = params;
            this.secure = secure;
        }
    }

    private final HttpServer server;
    private final HttpsServer tlsServer;
    /** The proxy port: CONNECT goes to tlsServer, anything else to server. */
    private final ServerSocket front;
    private final JsonElement config;
    private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    private final Map<String, String> regIds = new ConcurrentHashMap<String, String>();
    private final List<Hit> hits = new ArrayList<Hit>();
    /** Answers queued by answerNext, each {path, httpStatus, code, msg}. */
    private final List<Object[]> nextAnswers = new LinkedList<Object[]>();
    /** Milliseconds each request waits before its answer. */
    private volatile long delay = 0;

    public ApiServer(int port, String configFile) throws IOException {
        InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(Paths.get(configFile)), UTF_8);
        try {
            config = JsonParser.parseReader(reader);
        } finally {
            reader.close();
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(
                sslContext(Paths.get(configFile).resolveSibling("apiserver.p12"))));
        tlsServer.createContext("/", handler);
        tlsServer.start();
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "ApiServer proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static SSLContext sslContext(Path keyStore) throws IOException {
        char[] password = "apiserver".toCharArray();
        InputStream in = Files.newInputStream(keyStore);
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private void accept() {
        while (true) {
            final Socket client;
            try {
                client = front.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    route(client);
                }
            }).start();
        }
    }

    /**
     * Answers a CONNECT itself and pipes the rest to the HTTPS side; pipes any other request, from
     * its first line on, to the HTTP side.
     */
    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            Socket back;
            if (line.startsWith("CONNECT ")) {
                while (readLine(in).trim().length() > 0) {
                }
                client.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN_1));
                back = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
            } else {
                back = new Socket("127.0.0.1", server.getAddress().getPort());
                back.getOutputStream().write(line.getBytes(LATIN_1));
            }
            pipe(back, client);
            pipe(client, back);
        } catch (IOException e) {
            close(client);
        }
    }

    /** One line as read, with its line end; what is left of the stream stays unread. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            line.write(c);
            if (c == '\n') {
                break;
            }
        }
        return new String(line.toByteArray(), LATIN_1);
    }

    /** Copies from's bytes to to on a thread of its own, and closes both when either ends. */
    private static void pipe(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // A closed end stops the copy.
                } finally {
                    close(from);
                    close(to);
                }
            }
        }).start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    public static ApiServer start(int port, String configFile) throws IOException {
        return new ApiServer(port, configFile);
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        close(front);
    }

    /** The Getui client id that saveclient kept for this _did, or null. */
    public String clientOf(String did) {
        return clients.get(did);
    }

    /** The Xiaomi regId that saveregid kept for this _did, or null. */
    public String regIdOf(String did) {
        return regIds.get(did);
    }

    /** Every request so far, oldest first. */
    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<Hit>(hits);
        }
    }

    /**
     * The next request on path gets this answer instead: an HTTP error when httpStatus is not
     * 200, else a body with the status code and msg and no result.
     */
    public void answerNext(String path, int httpStatus, int code, String msg) {
        synchronized (nextAnswers) {
            nextAnswers.add(new Object[] {path, httpStatus, code, msg});
        }
    }

    /** Each later request is answered this many milliseconds after it arrives; 0 answers at once. */
    public void setDelay(long ms) {
        delay = ms;
    }

    /**
     * The rule of the app's native checksum: lowercase hex MD5 of the params but _at, sorted by
     * key and written key=value joined with '&', in UTF-8.
     */
    public static String checksum(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!"_at".equals(entry.getKey())) {
                if (text.length() > 0) {
                    text.append('&');
                }
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        try {
            byte[] sum = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(UTF_8));
            return String.format("%032x", new BigInteger(1, sum));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> params = new HashMap<String, String>();
        parseForm(uri.getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, UTF_8), params);
        }
        synchronized (hits) {
            hits.add(new Hit(exchange.getRequestMethod(), uri, exchange.getRequestHeaders(), body,
                    params, exchange instanceof HttpsExchange));
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        Object[] forced = null;
        synchronized (nextAnswers) {
            for (Object[] next : nextAnswers) {
                if (next[0].equals(path)) {
                    forced = next;
                    nextAnswers.remove(next);
                    break;
                }
            }
        }
        if (forced != null && (Integer) forced[1] != 200) {
            send(exchange, (Integer) forced[1], "text/plain", "error".getBytes(UTF_8));
            return;
        }

        String required;
        Map<String, String> kept;
        if (CONFIG_PATH.equals(path)) {
            required = null;
            kept = null;
        } else if (SAVE_CLIENT_PATH.equals(path)) {
            required = "client";
            kept = clients;
        } else if (SAVE_REG_ID_PATH.equals(path)) {
            required = "regId";
            kept = regIds;
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }

        int code = OK;
        String msg = "ok";
        JsonElement result = null;
        if (forced != null) {
            code = (Integer) forced[2];
            msg = (String) forced[3];
        } else if (!checksum(params).equals(params.get("_at"))) {
            code = BAD_SIGN;
            msg = "bad _at";
        } else if (required != null && isEmpty(params.get(required))) {
            code = MISSING_PARAM;
            msg = "missing " + required;
        } else if (kept != null) {
            kept.put(params.get("_did"), params.get(required));
        } else {
            result = config;
        }

        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("msg", msg);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        answer.add("result", result);
        if ("1".equals(params.get("_json"))) {
            send(exchange, 200, "application/json; charset=UTF-8",
                    answer.toString().getBytes(UTF_8));
        } else {
            BufferPacker packer = new MessagePack().createBufferPacker();
            pack(packer, answer);
            send(exchange, 200, "application/x-msgpack", packer.toByteArray());
        }
    }

    private static void pack(BufferPacker packer, JsonElement element) throws IOException {
        if (element == null || element.isJsonNull()) {
            packer.writeNil();
        } else if (element.isJsonObject()) {
            packer.writeMapBegin(element.getAsJsonObject().size());
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                packer.write(entry.getKey());
                pack(packer, entry.getValue());
            }
            packer.writeMapEnd();
        } else if (element.isJsonArray()) {
            packer.writeArrayBegin(element.getAsJsonArray().size());
            for (JsonElement item : element.getAsJsonArray()) {
                pack(packer, item);
            }
            packer.writeArrayEnd();
        } else {
            JsonPrimitive value = element.getAsJsonPrimitive();
            if (value.isBoolean()) {
                packer.write(value.getAsBoolean());
            } else if (value.isString()) {
                packer.write(value.getAsString());
            } else if (value.getAsString().matches("-?\\d+")) {
                packer.write(value.getAsLong());
            } else {
                packer.write(value.getAsDouble());
            }
        }
    }

    /** Adds the pairs of a query or form text; a repeated key keeps its last value. */
    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The start command: java apiserver.ApiServer PORT CONFIG_FILE. Runs until the JVM ends.
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("API server replacement on 127.0.0.1:" + args[0]);
    }
}
