package com.zalvitia.fgv;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The origin server of tests and of the start command, on loopback: the stand-in proxy sends every
 * request here, and routes answer by Host and path. Unknown routes get 404; "Range: bytes=N-" is
 * honoured with 206. A connection that opens with a TLS handshake (an https request tunnelled by
 * CONNECT) is served over TLS with a certificate made here for the app's *.example hosts, which
 * this JVM's https connections are set to trust.
 */
public final class Origin implements AutoCloseable {
    /** One answer: status, body and header name/value pairs. */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String[] headers;
        /** Pause after each KB of the body, 0 to send it at once. */
        int pauseMs;

        public Reply(int status, byte[] body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public Reply slow(int pauseMs) {
            this.pauseMs = pauseMs;
            return this;
        }
    }

    private static javax.net.ssl.SSLContext s_tls;
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket front;
    private final Map<String, Reply> routes = new ConcurrentHashMap<>();
    /** "METHOD host/path" of each request, in order, with " bytes=N-" after it when a range was asked. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of the POST requests, in order. */
    public final List<byte[]> posted = new CopyOnWriteArrayList<>();
    /** The entries of requests that came over TLS. */
    public final List<String> secure = new CopyOnWriteArrayList<>();
    /** The Cookie header last sent to each host/path. */
    public final Map<String, String> cookies = new ConcurrentHashMap<>();

    public Origin() throws Exception {
        HttpHandler handler = ex -> {
            String key = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            String request = ex.getRequestMethod() + " " + key + (range == null ? "" : " " + range);
            requests.add(request);
            if (ex instanceof HttpsExchange) {
                secure.add(request);
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                cookies.put(key, cookie);
            }
            try (InputStream in = ex.getRequestBody()) {
                byte[] body = in.readAllBytes();
                if ("POST".equals(ex.getRequestMethod())) {
                    posted.add(body);
                }
            }
            Reply r = routes.getOrDefault(key, new Reply(404, new byte[0]));
            for (int i = 0; i + 1 < r.headers.length; i += 2) {
                ex.getResponseHeaders().add(r.headers[i], r.headers[i + 1]);
            }
            byte[] body = r.body;
            int status = r.status;
            if (range != null && status == 200 && range.startsWith("bytes=")) {
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                body = java.util.Arrays.copyOfRange(body, from, body.length);
                status = 206;
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                for (int i = 0; i < body.length; i += r.pauseMs > 0 ? 1024 : body.length) {
                    os.write(body, i, Math.min(body.length - i, r.pauseMs > 0 ? 1024 : body.length));
                    os.flush();
                    sleep(r.pauseMs);
                }
            } catch (IOException e) {
                // the client went away
            }
        };
        InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
        server = HttpServer.create(loopback, 0);
        server.createContext("/", handler);
        server.start();
        tls = HttpsServer.create(loopback, 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/", handler);
        tls.start();
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> forward(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
    }

    /** Hands a connection to the TLS server when its first byte starts a handshake (22), else to the plain one. */
    private void forward(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream()) {
            int first = in.read();
            int port = (first == 22 ? tls : server).getAddress().getPort();
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), port)) {
                back.getOutputStream().write(first);
                Thread up = new Thread(() -> {
                    try {
                        in.transferTo(back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException e) {
                        // either side went away
                    }
                });
                up.start();
                back.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (IOException e) {
            // either side went away
        }
    }

    /**
     * A key and self-signed certificate for the app's hosts, made once with the JDK's keytool; the
     * JVM's default TLS context trusts it from then on, as a test device would with its CA added.
     */
    private static synchronized javax.net.ssl.SSLContext tlsContext() throws Exception {
        if (s_tls == null) {
            File file = File.createTempFile("origin", ".p12");
            file.delete();
            char[] pass = "origin".toCharArray();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(),
                    "-storepass", "origin", "-keyalg", "RSA", "-dname", "CN=origin", "-validity", "2",
                    "-ext", "SAN=dns:update-host.example,dns:files.example").start().waitFor();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, pass);
            }
            file.delete();
            javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            s_tls = javax.net.ssl.SSLContext.getInstance("TLS");
            s_tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            javax.net.ssl.SSLContext.setDefault(s_tls);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(s_tls.getSocketFactory());
        }
        return s_tls;
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Origin on(String hostAndPath, Reply reply) {
        routes.put(hostAndPath, reply);
        return this;
    }

    public Origin on(String hostAndPath, String text) {
        return on(hostAndPath, new Reply(200, text.getBytes(), "Content-Type", "text/html"));
    }

    /** "127.0.0.1:port", the value of the fg.origin setting. */
    public String address() {
        return "127.0.0.1:" + front.getLocalPort();
    }

    @Override
    public void close() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        tls.stop(0);
    }
}
