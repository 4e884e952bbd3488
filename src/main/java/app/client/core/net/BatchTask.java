package app.client.core.net;

import org.json.JSONArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Sends the GET requests of a RequestBatch one after another and calls the listener once, on the
 * executor's thread. A batch of one gives that response's text; a longer batch gives a JSON array
 * of the texts in order. success is true when every request had a 2xx status. The text is null
 * when a request had no response at all (or the URL could not be parsed).
 */
public class BatchTask {

    public interface Listener {
        void onResponse(boolean success, String response);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void executeOnExecutor(Executor executor, final RequestBatch batch) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(batch);
            }
        });
    }

    private void send(RequestBatch batch) {
        boolean success = true;
        ArrayList<String> responses = new ArrayList<>();
        for (RequestBatch.Request request : batch.requests) {
            HttpURLConnection connection = null;
            String response;
            try {
                connection = HttpConnection.open(new URL(request.url), "GET", request.auth);
                int code = connection.getResponseCode();
                response = HttpConnection.readBody(connection);
                success &= HttpConnection.isSuccess(code);
            } catch (IOException e) {
                response = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (response == null) {
                if (listener != null) listener.onResponse(false, null);
                return;
            }
            responses.add(response);
        }
        String text;
        if (responses.size() == 1) {
            text = responses.get(0);
        } else {
            JSONArray array = new JSONArray();
            for (String each : responses) array.put(each);
            text = array.toString();
        }
        if (listener != null) {
            listener.onResponse(success, text);
        }
    }
}
