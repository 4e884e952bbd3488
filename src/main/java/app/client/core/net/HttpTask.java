package app.client.core.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Sends one bodiless DELETE. The request's pairs travel as request headers. The listener is called
 * once, on the executor's thread: with the status and the response text, or with code -1 and a
 * null text when no response was had.
 */
public class HttpTask {

    public static class Request {
        public URL url;
        public String auth;
        public HashMap<Object, Object> headers;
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

    private void send(Request request) {
        HttpURLConnection connection = null;
        boolean success = false;
        int code = -1;
        String response = null;
        try {
            connection = HttpConnection.open(request.url, "DELETE", request.auth);
            if (request.headers != null) {
                for (Map.Entry<Object, Object> entry : request.headers.entrySet()) {
                    connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            code = connection.getResponseCode();
            response = HttpConnection.readBody(connection);
            success = HttpConnection.isSuccess(code);
        } catch (IOException e) {
            response = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (listener != null) {
            listener.onResponse(success, code, response);
        }
    }
}
