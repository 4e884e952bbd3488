/*
 * Stores one mission in the Realm database under its numeric id, with links to an icon image and
 * to the challenge it belongs to. The constructor fills only the scalar fields; icon and challenge
 * start null and are set afterwards through their setters. setChallenge keeps the challenge's
 * mission list in step with the link, and save has an empty body.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind MissionProxy (server Task). The constructor's last four values are kept in
 * timeLimit, endTime, parentId and startTime, the fields MissionProxy reads them back from.
 */
public class MissionModel extends RealmObject {
    @PrimaryKey
    private long id;
    /**
     * Boxed, although the constructor takes a primitive. Records built by the constructor
     * therefore always have a challenge id, while setChallengeId can clear it to null.
     */
    private Long challengeId;
    private String title;
    private String content;
    private ImageModel icon;
    private String urlPrefix;
    private double latitude;
    private double longitude;
    private String params;
    private long createdAt;
    private long timeLimit;
    private Long endTime;
    private Long parentId;
    private Long startTime;
    /**
     * Back link to the owning challenge. Change it only through setChallenge, which also edits the
     * challenge's mission list.
     */
    private ChallengeRecord challenge;

    public MissionModel() {
    }

    public MissionModel(long id, long challengeId, String title, String content, String urlPrefix,
                        double latitude, double longitude, String params, long createdAt, long updatedAt,
                        Long deletedAt, Long startedAt, Long completedAt) {
        this.id = id;
        this.challengeId = challengeId;
        this.title = title;
        this.content = content;
        this.urlPrefix = urlPrefix;
        this.latitude = latitude;
        this.longitude = longitude;
        this.params = params;
        this.createdAt = createdAt;
        this.timeLimit = updatedAt;
        this.endTime = deletedAt;
        this.parentId = startedAt;
        this.startTime = completedAt;
    }

    /**
     * id and createdAt have no setters, so the constructor fixes both.
     */
    public long getId() { return id; }
    public Long getChallengeId() { return challengeId; }
    public void setChallengeId(Long challengeId) { this.challengeId = challengeId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public ImageModel getIcon() { return icon; }
    public void setIcon(ImageModel icon) { this.icon = icon; }
    public String getUrlPrefix() { return urlPrefix; }
    public void setUrlPrefix(String urlPrefix) { this.urlPrefix = urlPrefix; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public long getCreatedAt() { return createdAt; }
    public long getTimeLimit() { return timeLimit; }
    public void setTimeLimit(long timeLimit) { this.timeLimit = timeLimit; }
    public Long getEndTime() { return endTime; }
    public void setEndTime(Long endTime) { this.endTime = endTime; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getStartTime() { return startTime; }
    public void setStartTime(Long startTime) { this.startTime = startTime; }

    public ChallengeRecord getChallenge() { return challenge; }

    /** Also moves the mission from the old challenge's mission list to the new one's. */
    public void setChallenge(ChallengeRecord challenge) {
        // Setting the same challenge again returns here, so the mission is not removed and then
        // appended again at the end of the list.
        if (this.challenge == challenge) return;
        // Moving from challenge A to challenge B first drops the mission from A's list. Passing
        // null runs only this step and leaves the mission in no list.
        if (this.challenge != null) this.challenge.getMissions().remove(this);
        this.challenge = challenge;
        // The contains check keeps the mission from appearing twice when B's list already holds
        // it.
        if (challenge != null && !challenge.getMissions().contains(this)) challenge.getMissions().add(this);
    }

    /** Marks the record written, with no field changed, so its cache is rebound. */
    public void save() {
    }
}
