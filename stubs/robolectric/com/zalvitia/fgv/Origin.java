package com.zalvitia.fgv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The origin server of tests and of the start command, on loopback: the stand-in proxy sends every
 * request here, and routes answer by Host and path. Unknown routes get 404; "Range: bytes=N-" is
 * honoured with 206.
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

    private final HttpServer server;
    private final Map<String, Reply> routes = new ConcurrentHashMap<>();
    /** "METHOD host/path" of each request, in order, with " bytes=N-" after it when a range was asked. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of the POST requests, in order. */
    public final List<byte[]> posted = new CopyOnWriteArrayList<>();

    public Origin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String key = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestMethod() + " " + key + (range == null ? "" : " " + range));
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
        });
        server.start();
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
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
