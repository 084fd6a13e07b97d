/*
 * Fetches a URL with a blocking GET and returns its body as text, so the calling thread waits for
 * the whole transfer.
 */
package com.briveria.ej3ing197.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpUtil {

    private HttpUtil() {
    }

    /** GETs the URL and returns the body as UTF-8 text; any failure, an error status too, throws. */
    public static String getJson(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows ten seconds to connect and ten seconds between reads; a timeout surfaces as
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the stream has closed, on success and on failure alike.
            connection.disconnect();
        }
    }
}
