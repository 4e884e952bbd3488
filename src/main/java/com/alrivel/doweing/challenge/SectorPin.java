package com.alrivel.doweing.challenge;

import android.content.Context;

import com.alrivel.doweing.db.PinRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A speed camera pin. Its params JSON holds "direction_type" (one of DIRECTIONS), "range" (one of
 * RANGES, meters), "speed_type" (one of SPEED_TYPES), "angle" (degrees or "none") and
 * "speed_limit" (one of SPEED_LIMITS, km/h); buildLabel writes it.
 */
public class SectorPin extends DirectionalPin {
    public static final String[] DIRECTIONS = {"forward", "backward", "two_way"};
    public static final int[] RANGES = {50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 600, 700, 800, 900, 1000};
    public static final String[] SPEED_TYPES = {"fixed", "mobile", "average"};
    public static final int[] SPEED_LIMITS = {20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};

    private String directionType;
    private String speedType;
    private int speedLimit;

    SectorPin(PinRecord record) {
        super(record);
    }

    @Override
    void bindFields(PinRecord record, Object[] args) {
        super.bindFields(record, args);
        JSONObject json = parseParams(record.getParams());
        directionType = json.optString("direction_type", DIRECTIONS[0]);
        speedType = json.optString("speed_type", SPEED_TYPES[0]);
        speedLimit = json.optInt("speed_limit", 0);
    }

    /** The params text for a speed camera with these settings. */
    public static String buildLabel(String directionType, int range, String speedType, String angle, int speedLimit) {
        try {
            JSONObject json = new JSONObject();
            json.put("direction_type", directionType);
            json.put("range", range);
            json.put("speed_type", speedType);
            json.put("angle", angle != null ? angle : "none");
            json.put("speed_limit", speedLimit);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static float[] getSectorAngles(String angle) {
        return getArcAngles(angle);
    }

    /**
     * The text for an option value: the app's string resource of that name when there is one,
     * otherwise the value itself.
     */
    public static String localize(Context context, String name) {
        if (name == null) return null;
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : name;
    }

    public static String typeName(Context context, String type) {
        return localize(context, type);
    }

    public String getAngle() {
        return getDirection();
    }

    /** One of DIRECTIONS. */
    public String getDirectionType() {
        return directionType;
    }

    public int getRange() {
        return getRadius();
    }

    /** One of SPEED_TYPES. */
    public String getSpeedType() {
        return speedType;
    }

    /** km/h; 0 when not set. */
    public int getSpeedLimit() {
        return speedLimit;
    }
}
