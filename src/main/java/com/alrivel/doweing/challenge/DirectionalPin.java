package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.PinRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pin that covers a range around it, possibly only towards one direction. Its settings come
 * from the point's params JSON: "range" (meters) and "angle" (degrees clockwise from north, or
 * "none" for every direction).
 */
public class DirectionalPin extends Pin {
    /** Width of the covered sector, in degrees, when an angle is set. */
    static final float SECTOR_SWEEP = 60f;

    private int range;
    private String angle;

    DirectionalPin(PinRecord record) {
        super(record);
    }

    /** The point's params as JSON; empty when missing or not JSON. */
    static JSONObject parseParams(String params) {
        if (params == null) return new JSONObject();
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    void bindFields(PinRecord record, Object[] args) {
        super.bindFields(record, args);
        JSONObject json = parseParams(record.getParams());
        range = json.optInt("range", 0);
        angle = json.optString("angle", "none");
    }

    /**
     * The sector as {start, sweep} in degrees clockwise from north: the angle's direction +/- 30
     * degrees, e.g. "45" gives {15, 60}. "none", null or a non-number gives the full circle {0, 360}.
     */
    public static float[] getArcAngles(String angle) {
        if (angle == null || angle.equals("none")) return new float[]{0f, 360f};
        try {
            float start = Float.parseFloat(angle) - SECTOR_SWEEP / 2;
            if (start < 0) start += 360f;
            return new float[]{start % 360f, SECTOR_SWEEP};
        } catch (NumberFormatException e) {
            return new float[]{0f, 360f};
        }
    }

    /** The direction the pin faces: degrees as text, or "none" for every direction. */
    public String getDirection() {
        return angle;
    }

    /** The covered range in meters. */
    public int getRadius() {
        return range;
    }
}
