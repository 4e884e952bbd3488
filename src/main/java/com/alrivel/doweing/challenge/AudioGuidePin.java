package com.alrivel.doweing.challenge;

import android.content.Context;

import com.alrivel.doweing.db.PinRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An audio guide pin: plays a sound when a member comes within its range. Its params JSON holds
 * "range" (one of GUIDE_TYPES, meters), "resource_type" (one of GUIDE_RESOURCE_TYPES: an audio
 * file, a voice recording or text to speak) and "tts_text"; buildLabel writes it.
 */
public class AudioGuidePin extends Pin {
    public static final int[] GUIDE_TYPES = {10, 20, 50, 100, 200, 500};
    public static final String[] GUIDE_RESOURCE_TYPES = {"audio", "voice", "tts"};

    private int guideType;
    private String resourceType;
    private String ttsText;

    AudioGuidePin(PinRecord record) {
        super(record);
    }

    @Override
    void bindFields(PinRecord record, Object[] args) {
        super.bindFields(record, args);
        JSONObject json = DirectionalPin.parseParams(record.getParams());
        guideType = json.optInt("range", 0);
        resourceType = json.optString("resource_type", GUIDE_RESOURCE_TYPES[0]);
        ttsText = json.isNull("tts_text") ? null : json.optString("tts_text", null);
    }

    /** The params text for an audio guide with these settings; ttsText may be null. */
    public static String buildLabel(int guideType, String resourceType, String ttsText) {
        try {
            JSONObject json = new JSONObject();
            json.put("range", guideType);
            json.put("resource_type", resourceType);
            json.put("tts_text", ttsText != null ? ttsText : JSONObject.NULL);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String localize(Context context, String name) {
        return SectorPin.localize(context, name);
    }

    /** The range in meters, one of GUIDE_TYPES. */
    public int getGuideType() {
        return guideType;
    }

    public int getRadius() {
        return getGuideType();
    }

    /** One of GUIDE_RESOURCE_TYPES. */
    public String getResourceType() {
        return resourceType;
    }

    public String getOptionValue() {
        return getResourceType();
    }

    public String getAudioOption() {
        return getResourceType();
    }

    public String getTtsText() {
        return ttsText;
    }

    /** The text shown for the guide: its title. */
    public String getLabelText() {
        return getTitle();
    }

    /** The remote URL of the guide's first audio, or null. */
    public String getAudioUrl() {
        ArrayList<AudioCache> audios = getAudios();
        return audios.isEmpty() ? null : audios.get(0).getRemoteUrl();
    }
}
