package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.PinRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check-in point: members check in within its range, between an optional start and end time.
 * Its params JSON holds "range" (one of CHECK_IN_TYPES, meters), "start_time" and "end_time"
 * ("yyyy-MM-dd HH:mm:ss" in UTC, "" when open); buildLabel writes it.
 */
public class CheckInPin extends Pin {
    public static final int[] CHECK_IN_TYPES = {10, 20, 50, 100, 200, 500};

    private int checkInType;
    private String startTime;
    private String endTime;

    CheckInPin(PinRecord record) {
        super(record);
    }

    @Override
    void bindFields(PinRecord record, Object[] args) {
        super.bindFields(record, args);
        JSONObject json = DirectionalPin.parseParams(record.getParams());
        checkInType = json.optInt("range", 0);
        startTime = json.optString("start_time", "");
        endTime = json.optString("end_time", "");
    }

    /** The params text for a check-in point with these settings. */
    public static String buildLabel(int checkInType, String startTime, String endTime) {
        try {
            JSONObject json = new JSONObject();
            json.put("range", checkInType);
            json.put("start_time", startTime != null ? startTime : "");
            json.put("end_time", endTime != null ? endTime : "");
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The range in meters, one of CHECK_IN_TYPES. */
    public int getCheckInType() {
        return checkInType;
    }

    public int getRadius() {
        return getCheckInType();
    }

    /** "" when there is no start time. */
    public String getStartTime() {
        return startTime;
    }

    /** "" when there is no end time. */
    public String getEndTime() {
        return endTime;
    }
}
