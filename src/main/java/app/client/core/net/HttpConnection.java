package app.client.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the request tasks share: opening a connection with the bearer value and reading the
 * response text. An HTTPS URL gives an HttpsURLConnection checked against the JVM's default trust
 * store.
 */
class HttpConnection {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 60000;

    static HttpURLConnection open(URL url, String method, String auth) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        return connection;
    }

    /**
     * Reads the body whatever the status: an error status has its body in the error stream. A
     * response with no body at all gives "".
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }
}
