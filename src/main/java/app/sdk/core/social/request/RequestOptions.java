package app.sdk.core.social.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of one read, sent as the query string that toString() gives ("" when there are none,
 * otherwise "?" and the pairs in the order they were set). Options put under a name are nested
 * under it: put("missions", options with timeout 10000) gives "missions[timeout]=10000".
 */
public class RequestOptions {

    private final LinkedHashMap<String, Object> values;

    private RequestOptions(LinkedHashMap<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        append(query, null, this);
        return query.length() == 0 ? "" : "?" + query;
    }

    private static void append(StringBuilder query, String prefix, RequestOptions options) {
        for (Map.Entry<String, Object> entry : options.values.entrySet()) {
            String name = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            Object value = entry.getValue();
            if (value instanceof RequestOptions) {
                append(query, name, (RequestOptions) value);
            } else {
                if (query.length() > 0) query.append('&');
                query.append(encode(name)).append('=').append(encode(String.valueOf(value)));
            }
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class RequestOptionsBuilder {
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        public RequestOptionsBuilder setTimeout(int timeout) {
            values.put("timeout", timeout);
            return this;
        }

        public RequestOptionsBuilder put(String name, RequestOptions options) {
            values.put(name, options);
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(new LinkedHashMap<>(values));
        }
    }
}
