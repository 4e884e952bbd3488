package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

/**
 * Construction succeeds only if id and user_id are numeric and every other key is present. A
 * malformed timestamp throws ParseException.
 */
public class DeviceInfo {

    // Fields are read and validated but none are kept
    public DeviceInfo(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        final long id = json.getLong("id");

        final long userId = json.getLong("user_id");

        final Object objManufacturer = json.get("manufacturer");
        final String manufacturer = objManufacturer == JSONObject.NULL ? null : objManufacturer.toString();

        final Object objModel = json.get("model");
        final String model = objModel == JSONObject.NULL ? null : objModel.toString();

        final Object objPlatform = json.get("platform");
        final String platform = objPlatform == JSONObject.NULL ? null : objPlatform.toString();

        final Object objPlatformVer = json.get("platformVer");
        final String platformVer = objPlatformVer == JSONObject.NULL ? null : objPlatformVer.toString();

        // These keys are camelCase (platformVer, fcmToken), while ids and timestamps use
        // snake_case.
        final Object objFcmToken = json.get("fcmToken");
        final String fcmToken = objFcmToken == JSONObject.NULL ? null : objFcmToken.toString();

        final Object objCreatedAt = json.get("created_at");
        final long createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

        final Object objUpdatedAt = json.get("updated_at");
        final long updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());
    }
}
