/*
 * Realm model for an achievement keyed by id. The challenge it belongs to is kept both as a plain
 * challengeId and as a link to a ChallengeRecord. setChallenge keeps that link and the challenge's
 * achievement list in step: the old challenge drops this record and the new one gains it once. The
 * full constructor fills every field except picture and challenge, which are set afterwards
 * through their setters.
 */
package com.alrivel.doweing.model;

import com.alrivel.doweing.db.ChallengeRecord;
import com.alrivel.doweing.db.ImageModel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind AchievementCache (server Achievement). Setting the challenge also puts the
 * achievement into that challenge's achievement list.
 */
public class AchievementRecord extends RealmObject {
    /**
     * Realm allows one record per primary key, and id has no setter, so a record's id stays fixed
     * once it is constructed.
     */
    @PrimaryKey
    private long id;
    /**
     * The full constructor takes a primitive long, so records built that way always have a
     * challenge id. setChallenge does not change this field.
     */
    private Long challengeId;
    private String title;
    private String content;
    private ImageModel picture;
    private String pictureBaseUrl;
    private String description;
    private long sortOrder;
    private Long awardedId;
    private Long rewardId;
    private Long bonusId;
    private ChallengeRecord challenge;

    /**
     * Realm builds its managed instances through a public no-argument constructor.
     */
    public AchievementRecord() {
    }

    public AchievementRecord(long id, long challengeId, String title, String content, String pictureBaseUrl,
                             String description, long sortOrder, Long awardedId, Long rewardId, Long bonusId) {
        this.id = id;
        this.challengeId = challengeId;
        this.title = title;
        this.content = content;
        this.pictureBaseUrl = pictureBaseUrl;
        this.description = description;
        this.sortOrder = sortOrder;
        this.awardedId = awardedId;
        this.rewardId = rewardId;
        this.bonusId = bonusId;
    }

    public long getId() { return id; }
    public Long getChallengeId() { return challengeId; }
    public void setChallengeId(Long challengeId) { this.challengeId = challengeId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public ImageModel getPicture() { return picture; }
    public void setPicture(ImageModel picture) { this.picture = picture; }
    public String getPictureBaseUrl() { return pictureBaseUrl; }
    public void setPictureBaseUrl(String pictureBaseUrl) { this.pictureBaseUrl = pictureBaseUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getSortOrder() { return sortOrder; }
    public void setSortOrder(long sortOrder) { this.sortOrder = sortOrder; }
    public Long getAwardedId() { return awardedId; }
    public void setAwardedId(Long awardedId) { this.awardedId = awardedId; }
    public Long getRewardId() { return rewardId; }
    public void setRewardId(Long rewardId) { this.rewardId = rewardId; }
    public Long getBonusId() { return bonusId; }
    public void setBonusId(Long bonusId) { this.bonusId = bonusId; }

    public ChallengeRecord getChallenge() { return challenge; }

    public void setChallenge(ChallengeRecord challenge) {
        // The same challenge as before returns early, so neither list is touched.
        if (this.challenge == challenge) return;
        // The record leaves the old challenge's list first, so through this setter it sits in at
        // most one challenge's list.
        if (this.challenge != null) this.challenge.getAchievements().remove(this);
        this.challenge = challenge;
        // The contains check keeps the list from holding this record twice. A null challenge only
        // detaches the record.
        if (challenge != null && !challenge.getAchievements().contains(this)) challenge.getAchievements().add(this);
    }

    /** Marks the record written, with no field changed, so its cache is rebound. */
    public void touch() {
    }
}
