/*
 * Reads an attachment's filename and url from one JSON object text, mapping JSON null to Java
 * null; the mime, filename and url keys must all be present, or JSONObject.get throws
 * JSONException.
 */
package app.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment {

    public final String filename;

    public final String url;

    public Attachment(final String input) throws JSONException {

        final JSONObject json = new JSONObject(input);

        // mime is read but not kept
        final Object objMime = json.get("mime");
        if (objMime == JSONObject.NULL) {
        } else {
            objMime.toString();
        }

        final Object objFilename = json.get("filename");
        this.filename = objFilename == JSONObject.NULL ? null : objFilename.toString();

        final Object objUrl = json.get("url");
        this.url = objUrl == JSONObject.NULL ? null : objUrl.toString();
    }
}
