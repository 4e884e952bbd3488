/*
 * A caller fills a Request, sets a listener and calls executeOnExecutor; on the executor's thread
 * send turns params into UTF-8 JSON bytes with toJson, opens the connection through
 * HttpConnection, writes the body with a fixed length and then reads the status and text before
 * reporting.
 */
package app.client.core.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Sends one PUT whose body is the request's params as a JSON object (numbers and booleans keep
 * their JSON type, everything else goes as its text). The listener is called once, on the
 * executor's thread: with the status and the response text, or with code -1 and a null text when
 * no response was had.
 */
public class BodyTask {

    public static class Request {
        public URL url;
        public String auth;
        public HashMap<Object, Object> params;
    }

    public interface Listener {
        void onResponse(boolean success, int code, String response);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void executeOnExecutor(Executor executor, final Request request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        });
    }

    /**
     * A null map gives {}. Keys go as their String.valueOf text and a null value as the string
     * "null"; for example {n=3, on=true, tag=x} becomes {"n":3,"on":true,"tag":"x"}.
     */
    static JSONObject toJson(Map<Object, Object> params) throws JSONException {
        JSONObject json = new JSONObject();
        if (params == null) return json;
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof Number) && !(value instanceof Boolean)) {
                value = String.valueOf(value);
            }
            json.put(String.valueOf(entry.getKey()), value);
        }
        return json;
    }

    private void send(Request request) {
        HttpURLConnection connection = null;
        boolean success = false;
        int code = -1;
        String response = null;
        try {
            // The body is built before the connection opens, so a JSONException leaves connection
            // null and nothing is sent.
            byte[] body = toJson(request.params).toString().getBytes(StandardCharsets.UTF_8);
            connection = HttpConnection.open(request.url, "PUT", request.auth);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is counted in bytes, not chars: "é" is one char but two UTF-8 bytes.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            code = connection.getResponseCode();
            response = HttpConnection.readBody(connection);
            success = HttpConnection.isSuccess(code);
        } catch (IOException | JSONException e) {
            response = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // With no listener set, the outcome is dropped.
        if (listener != null) {
            listener.onResponse(success, code, response);
        }
    }
}
