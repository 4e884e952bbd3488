/*
 * Stores one member's profile fields and last known location as a Realm object. The constructor
 * fills only the profile. The location fields are written together by setLocation and have getters
 * but no setters of their own.
 */
package com.alrivel.doweing.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind GroupInfo / Member: one user (server User) and the last location fix the
 * app received for them (latitude null while there is none).
 */
public class GroupInfoRecord extends RealmObject {
    @PrimaryKey
    private long id;
    private String username;
    private String fullName;
    private String gender;
    private String birthday;
    private String locale;
    private String avatarUrl;
    private long createdAt;
    private long updatedAt;
    /**
     * Boxed Double, so having no fix can be told apart from a fix at 0,0; callers that unbox must
     * check for null first.
     */
    private Double latitude;
    private Double longitude;
    /**
     * speed, heading and locationTime are primitive and read 0 before the first setLocation call.
     */
    private float speed;
    private float heading;
    private long locationTime;

    public GroupInfoRecord() {
    }

    /**
     * Leaves the five location fields at their defaults, so a new record has no fix until
     * setLocation runs.
     */
    public GroupInfoRecord(long id, String username, String fullName, String gender, String birthday, String locale,
                           String avatarUrl, long createdAt, long updatedAt) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.gender = gender;
        this.birthday = birthday;
        this.locale = locale;
        this.avatarUrl = avatarUrl;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public long getId() { return id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public float getSpeed() { return speed; }
    public float getHeading() { return heading; }
    public long getLocationTime() { return locationTime; }

    /**
     * Overwrites all five location fields at once, so a later fix replaces the earlier one
     * completely; passing null for latitude and longitude clears the fix but still stores the
     * other three values.
     */
    public void setLocation(Double latitude, Double longitude, float speed, float heading, long locationTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.heading = heading;
        this.locationTime = locationTime;
    }
}
