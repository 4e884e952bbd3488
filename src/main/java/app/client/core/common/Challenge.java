package app.client.core.common;

/**
 * The one place every ApiClient URL passes before it is used. The app's hosts stay as written:
 * where the app runs against a local stand-in, the JVM's name lookup and trust store are pointed
 * at it by settings, so the URL is handed back unchanged.
 */
public class Challenge {

    public static String resolveUrl(String url) {
        return url;
    }
}
