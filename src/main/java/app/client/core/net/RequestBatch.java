package app.client.core.net;

import java.util.ArrayList;

/**
 * The GET requests BatchTask sends, in order. Each carries a full URL (query included) and its
 * Authorization value.
 */
public class RequestBatch {

    public static class Request {
        public String url;
        public String auth;
    }

    public final ArrayList<Request> requests = new ArrayList<>();
}
