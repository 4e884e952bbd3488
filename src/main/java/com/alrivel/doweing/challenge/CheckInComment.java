package com.alrivel.doweing.challenge;

import com.alrivel.doweing.db.CommentRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A member's check-in at a check-in pin, kept as a comment on the pin whose content is a JSON
 * object: {"check_in": one of TYPE_NAMES, "status": one of STATUSES, "time": millis}. Status and
 * time may be missing; the first status and the comment's time are used then.
 */
public class CheckInComment extends CommentItem {
    static final String KEY = "check_in";

    /** How the member checked in: by pressing the button, or by entering the range. */
    public static final String[] TYPE_NAMES = {"manual", "auto"};
    /** Whether the check-in fell within the pin's time window. */
    public static final String[] STATUSES = {"in_time", "overdue"};

    private String type;
    private String status;
    private long time;

    CheckInComment(CommentRecord record) {
        super(record);
    }

    @Override
    void bindFields(CommentRecord record, Object[] args) {
        super.bindFields(record, args);
        JSONObject json = contentJson(record.getContent());
        if (json == null) json = new JSONObject();
        type = json.optString(KEY, TYPE_NAMES[0]);
        status = json.optString("status", STATUSES[0]);
        time = json.optLong("time", record.getCreatedAt());
    }

    /** The comment content that records a check-in of this type (one of TYPE_NAMES). */
    public static String toKey(String typeName) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY, typeName.toLowerCase(Locale.ENGLISH));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One of TYPE_NAMES. */
    public String getType() {
        return type;
    }

    /** One of STATUSES. */
    public String getStatus() {
        return status;
    }

    /** When the member checked in, in milliseconds. */
    public long getTime() {
        return time;
    }
}
