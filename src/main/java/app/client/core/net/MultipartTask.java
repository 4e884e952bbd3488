/*
 * send opens a POST through HttpConnection and lets writeForm or writeMultipart set the content
 * type, fixed length and body, then reads the status, its message and the text. writeMultipart
 * sizes the whole body in a first pass over params and writes it in a second, calling
 * reportProgress as bytes go out. reportProgress and onResponse read the same listener field, so
 * every progress call comes before the one onResponse, on the same thread.
 */
package app.client.core.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Sends one POST with the request's params as a form: url-encoded by default, multipart/form-data
 * when multipart is set (File values then go as file parts with their names). With a
 * ProgressCallback as listener the upload reports its progress in percent (0 to 100) while the
 * body is written. The listener is called on the executor's thread; onResponse once, with the
 * status, its message and the response text, or with code -1 and a null text when no response was
 * had.
 */
public class MultipartTask {

    /**
     * Read only on the executor's thread. multipart picks the body writer; a null params map sends
     * an empty form, or only the closing boundary in multipart mode.
     */
    public static class Request {
        public URL url;
        public String auth;
        public boolean multipart;
        public HashMap<Object, Object> params;
    }

    public interface Listener {
        void onResponse(boolean success, int code, String message, String response);
    }

    /**
     * Progress is reported only when the listener given to setListener is of this type; a plain
     * Listener gets onResponse alone.
     */
    public interface ProgressCallback extends Listener {
        void onProgress(int progress);
    }

    private static final String LINE_END = "\r\n";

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
        String message = null;
        String response = null;
        try {
            connection = HttpConnection.open(request.url, "POST", request.auth);
            connection.setDoOutput(true);
            if (request.multipart) {
                writeMultipart(connection, request.params);
            } else {
                writeForm(connection, request.params);
            }
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            response = HttpConnection.readBody(connection);
            success = HttpConnection.isSuccess(code);
        } catch (IOException e) {
            // On failure message becomes the exception's text instead, which may be null.
            message = e.getMessage();
            response = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (listener != null) {
            listener.onResponse(success, code, message, response);
        }
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and pairs are joined by &: {q=a b, n=1} gives
     * q=a+b&n=1 or n=1&q=a+b, as the map iterates. A null value goes as "null".
     */
    private static void writeForm(HttpURLConnection connection, Map<Object, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * The body length is worked out first, so the body streams with a fixed length and the
     * progress is the share of it written so far.
     */
    private void writeMultipart(HttpURLConnection connection, Map<Object, Object> params) throws IOException {
        // Dashes are removed from a random UUID, leaving 32 hex chars after ----, a boundary
        // unlikely to occur inside any part.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        // The size pass stores each part's head bytes here so the write pass sends exactly the
        // bytes it counted.
        HashMap<String, byte[]> heads = new HashMap<>();
        long total = 0;
        if (params != null) {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                String name = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append(LINE_END);
                // A file part's head ends at the blank line; its content is streamed later, so
                // only file.length() is counted for it here.
                if (value instanceof File) {
                    File file = (File) value;
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    head.append("Content-Disposition: form-data; name=\"").append(name)
                            .append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END);
                    head.append("Content-Type: ").append(type != null ? type : "application/octet-stream")
                            .append(LINE_END);
                    head.append(LINE_END);
                    total += file.length();
                } else {
                    head.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(LINE_END);
                    head.append("Content-Type: text/plain; charset=utf-8").append(LINE_END);
                    head.append(LINE_END);
                    // A plain value's text goes into the head after the blank line, so its bytes
                    // are counted with the head.
                    head.append(String.valueOf(value));
                }
                byte[] bytes = head.toString().getBytes(StandardCharsets.UTF_8);
                heads.put(name, bytes);
                // Each part also counts the CRLF written after its content: a 100-byte head on a
                // 1000-byte file adds 100 + 1000 + 2 = 1102.
                total += bytes.length + LINE_END.length();
            }
        }
        byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
        total += tail.length;

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // With fixed-length streaming the bytes written must match total, or HttpURLConnection
        // raises an IOException.
        connection.setFixedLengthStreamingMode(total);
        OutputStream out = connection.getOutputStream();
        long written = 0;
        // -1 matches no percent, so the first report always reaches onProgress.
        int reported = -1;
        try {
            if (params != null) {
                for (Map.Entry<Object, Object> entry : params.entrySet()) {
                    // The map is walked in the same order as in the size pass, and heads are
                    // looked up by the same key text.
                    byte[] head = heads.get(String.valueOf(entry.getKey()));
                    out.write(head);
                    written += head.length;
                    if (entry.getValue() instanceof File) {
                        InputStream in = new FileInputStream((File) entry.getValue());
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                                written += n;
                                reported = reportProgress(written, total, reported);
                            }
                        } finally {
                            in.close();
                        }
                    }
                    out.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                    written += LINE_END.length();
                    // Reporting after each part moves progress for plain values too, which have no
                    // file loop.
                    reported = reportProgress(written, total, reported);
                }
            }
            out.write(tail);
            written += tail.length;
            // After the tail, written has reached total, so the last report is 100.
            reportProgress(written, total, reported);
        } finally {
            out.close();
        }
    }

    private int reportProgress(long written, long total, int reported) {
        if (!(listener instanceof ProgressCallback)) return reported;
        // Integer division rounds down: 1000 of 1102 bytes gives 90. written is a long, so written
        // * 100 does not overflow for large files.
        int percent = total > 0 ? (int) (written * 100 / total) : 100;
        // Only a changed percent is sent; the returned value becomes reported for the next call,
        // so buffers that leave the percent unchanged stay silent.
        if (percent != reported) {
            ((ProgressCallback) listener).onProgress(percent);
        }
        return percent;
    }
}
