/*
 * A single static call streams a file as the body of a POST to a fixed report address, naming the
 * file in the query, over the proxy that ProxyUtils supplies. Only a 200 answer gives true; any
 * exception, such as a missing file, a refused connection or a timeout, gives false.
 */
package com.zalvitia.fgv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends crash dumps to the report server through the local proxy. */
public final class Tun {
    private static final String REPORT_URL = "http://report.example/loc/dump";

    private Tun() {
    }

    /** Posts the file's bytes; true when the server answered 200. */
    public static boolean uploadDump(File file) {
        HttpURLConnection conn = null;
        try (InputStream is = new FileInputStream(file)) {
            conn = (HttpURLConnection)new URL(REPORT_URL + "?name=" + file.getName()).openConnection(ProxyUtils.getProxy());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Declaring the length up front from the file size lets the body stream in chunks
            // instead of being buffered whole before sending.
            conn.setFixedLengthStreamingMode(file.length());
            try (OutputStream os = conn.getOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // Copies 8 KB at a time until read reports the end of the file.
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            // The inner try has already closed the output stream, which completes the body before
            // the response code is read.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is released on success, failure or exception; conn is still null when
            // the failure came before openConnection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
