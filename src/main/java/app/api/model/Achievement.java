/*
 * Builds an immutable achievement record from one JSON object text. The constructor reads every
 * value in one pass: ids through getLong, text values with JSON null mapped to Java null, and
 * timestamps through DateParser with the pattern "yyyy-MM-dd HH:mm:ss". received_at and
 * redeemed_at may be absent, but the other keys must be present, even if null, or JSONObject.get
 * throws JSONException. The trailing fields copy earlier ones under other names, so both names
 * always hold the same value.
 */
package app.api.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateParser;

public class Achievement {

    public final long id;

    public final long challengeId;

    public final String title;

    public final String content;

    public final String cover;

    public final String urlPrefix;

    public final long createdAt;

    public final long updatedAt;

    /**
     * Null when deleted_at is JSON null, never 0, unlike createdAt and updatedAt.
     */
    public final Long deletedAt;

    public final Long receivedAt;

    public final Long redeemedAt;

    /**
     * The picture's base URL: urlPrefix.
     */
    public final String pictureBaseUrl;

    /**
     * The picture's name under pictureBaseUrl: cover.
     */
    public final String pictureName;

    /**
     * From the optional "description"; null when absent or null.
     */
    public final String description;

    /**
     * From the optional "sort_order"; 0 when absent or null.
     */
    public final long sortOrder;

    /**
     * When the achievement was awarded: receivedAt.
     */
    public final Long awardedId;

    /**
     * When the reward was received: receivedAt.
     */
    public final Long rewardId;

    /**
     * When the bonus was redeemed: redeemedAt.
     */
    public final Long bonusId;

    /**
     * Throws JSONException for text that isn't a JSON object, a missing required key or a
     * non-numeric id, and ParseException from DateParser for a timestamp that doesn't match the
     * pattern.
     */
    public Achievement(final String input) throws ParseException, JSONException {

        final JSONObject json = new JSONObject(input);

        this.id = json.getLong("id");

        this.challengeId = json.getLong("challenge_id");

        final Object objTitle = json.get("title");
        this.title = objTitle == JSONObject.NULL ? null : objTitle.toString();

        final Object objContent = json.get("content");
        this.content = objContent == JSONObject.NULL ? null : objContent.toString();

        final Object objCover = json.get("cover");
        this.cover = objCover == JSONObject.NULL ? null : objCover.toString();

        // cover_url is read but not kept
        final Object objCoverUrl = json.get("cover_url");
        if (objCoverUrl == JSONObject.NULL) {
        } else {
            objCoverUrl.toString();
        }

        final Object objUrlPrefix = json.get("url_prefix");
        this.urlPrefix = objUrlPrefix == JSONObject.NULL ? null : objUrlPrefix.toString();

        final Object objCreatedAt = json.get("created_at");
        // A JSON null created_at becomes 0, not null, because the field is a primitive long.
        this.createdAt = objCreatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objCreatedAt.toString());

        final Object objUpdatedAt = json.get("updated_at");
        this.updatedAt = objUpdatedAt == JSONObject.NULL ? 0 : DateParser.parse("yyyy-MM-dd HH:mm:ss", objUpdatedAt.toString());

        final Object objDeletedAt = json.get("deleted_at");
        this.deletedAt = objDeletedAt == JSONObject.NULL ? null : DateParser.parse("yyyy-MM-dd HH:mm:ss", objDeletedAt.toString());

        // Optional key: absent and JSON null both leave receivedAt null, so records without it
        // still parse.
        Long receivedAt = null;
        if (json.has("received_at")) {
            final Object objReceivedAt = json.get("received_at");
            if (objReceivedAt != JSONObject.NULL) {
                receivedAt = DateParser.parse("yyyy-MM-dd HH:mm:ss", objReceivedAt.toString());
            }
        }
        this.receivedAt = receivedAt;

        Long redeemedAt = null;
        if (json.has("redeemed_at")) {
            final Object objRedeemedAt = json.get("redeemed_at");
            if (objRedeemedAt != JSONObject.NULL) {
                redeemedAt = DateParser.parse("yyyy-MM-dd HH:mm:ss", objRedeemedAt.toString());
            }
        }
        this.redeemedAt = redeemedAt;

        this.pictureBaseUrl = this.urlPrefix;
        this.pictureName = this.cover;
        this.description = json.has("description") && json.get("description") != JSONObject.NULL ? json.get("description").toString() : null;
        // has alone is true for a key set to JSON null, so the second test is needed before
        // getLong; for example, "sort_order": null gives 0.
        this.sortOrder = json.has("sort_order") && json.get("sort_order") != JSONObject.NULL ? json.getLong("sort_order") : 0;
        // awardedId and rewardId both take receivedAt, so they are equal in every instance.
        this.awardedId = receivedAt;
        this.rewardId = receivedAt;
        this.bonusId = redeemedAt;
    }
}
