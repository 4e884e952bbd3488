/*
 * Serves two uses. The String constructor checks that a server device record has every expected
 * key and parseable timestamps, throwing otherwise. The other constructors and methods keep a
 * mutable device record: set fills every field and marks it loaded, setIds copies the id and
 * values from a server response, and clear empties the values while leaving the record loaded.
 * Getters return fields as stored.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class DeviceInfo {

    // Fields are read and validated but none are kept
    public DeviceInfo(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        // Keys mix two styles, snake_case ids and dates beside camelCase platformVer and fcmToken,
        // and each key must be present.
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

        final Object objFcmToken = json.get("fcmToken");
        final String fcmToken = objFcmToken == JSONObject.NULL ? null : objFcmToken.toString();

        final Object objCreatedAt = json.get("created_at");
        // A timestamp that isn't in "yyyy-MM-dd HH:mm:ss" throws ParseException from DateParser.
        final long createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

        final Object objUpdatedAt = json.get("updated_at");
        final long updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());
    }

    // The device record kept on the phone (SocialKit, DeviceStore): which user this device is
    // registered for, the server's device id and the values last sent. A record with no device id
    // is new (never registered, or logged out).
    private boolean loaded;
    private String userId;
    private String deviceId;
    private String manufacturer;
    private String model;
    private String platform;
    private String osVersion;
    private String pushToken;

    /**
     * Starts unloaded with every value null, so isNew is true until an id is set.
     */
    public DeviceInfo() {
    }

    /**
     * Copies all eight fields; the values are booleans and immutable strings, so the copy shares
     * no changeable state.
     */
    public DeviceInfo(DeviceInfo other) {
        this.loaded = other.loaded;
        this.userId = other.userId;
        this.deviceId = other.deviceId;
        this.manufacturer = other.manufacturer;
        this.model = other.model;
        this.platform = other.platform;
        this.osVersion = other.osVersion;
        this.pushToken = other.pushToken;
    }

    public void set(String userId, String deviceId, String manufacturer, String model, String platform,
                    String osVersion, String pushToken) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.platform = platform;
        this.osVersion = osVersion;
        this.pushToken = pushToken;
        this.loaded = true;
    }

    /**
     * Takes the device id and the registered values from a devices response ({"id", "manufacturer",
     * "model", "platform", "platformVer", "fcmToken", ...}) for the given user.
     */
    public void setIds(String userId, String response) throws JSONException {
        // setIds leaves loaded unchanged, unlike set.
        final JSONObject json = new JSONObject(response);
        this.userId = userId;
        // The numeric id is kept as decimal text, so 42 becomes "42", which also makes isNew
        // false.
        this.deviceId = String.valueOf(json.getLong("id"));
        // isNull is true for a missing key as well as for JSON null, so any of these values may be
        // absent.
        this.manufacturer = json.isNull("manufacturer") ? null : json.getString("manufacturer");
        this.model = json.isNull("model") ? null : json.getString("model");
        this.platform = json.isNull("platform") ? null : json.getString("platform");
        this.osVersion = json.isNull("platformVer") ? null : json.getString("platformVer");
        this.pushToken = json.isNull("fcmToken") ? null : json.getString("fcmToken");
    }

    /**
     * Passes all nulls through set, so afterwards isLoaded is true and isNew is true.
     */
    public void clear() {
        set(null, null, null, null, null, null, null);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Depends only on deviceId, not on loaded or userId.
     */
    public boolean isNew() {
        return deviceId == null;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPushToken() {
        return pushToken;
    }
}
