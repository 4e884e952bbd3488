/*
 * Stores one challenge as a Realm object: scalar fields, optional links to a GroupInfoRecord and a
 * GroupRecord, and three child lists that start empty. The lists have getters but no setters, so
 * children are attached by changing the returned list, as CommentRecord.setChallenge does for
 * comments. Each list has its own nullable synced-at value, which callers set.
 */
package com.alrivel.doweing.db;

import com.alrivel.doweing.model.AchievementRecord;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record behind Challenge (server Post of a challenge). The missions, achievements and
 * comments lists are filled by the children's setChallenge.
 */
public class ChallengeRecord extends RealmObject {
    /**
     * Realm primary key with no setter, so a record's id stays fixed once it is constructed.
     */
    @PrimaryKey
    private long id;
    private Long userId;
    private Long groupId;
    private String title;
    private String content;
    private ImageModel cover;
    private String urlPrefix;
    private Long expiredAt;
    private long timeLimit;
    private long createdTime;
    private long updatedAt;
    /**
     * Nullable, unlike createdTime and updatedAt, which are primitive and default to 0.
     */
    private Long deletedAt;
    private Long missionsSyncedAt;
    private Long achievementsSyncedAt;
    private Long commentsSyncedAt;
    private GroupInfoRecord groupInfo;
    private GroupRecord group;
    /**
     * Set at declaration so a newly built record starts with three empty lists rather than null
     * ones.
     */
    private RealmList<MissionModel> missions = new RealmList<>();
    private RealmList<AchievementRecord> achievements = new RealmList<>();
    private RealmList<CommentRecord> comments = new RealmList<>();

    /**
     * Realm needs a public no-argument constructor; here id is 0, the object fields are null and
     * the lists are empty.
     */
    public ChallengeRecord() {
    }

    /**
     * userId and groupId arrive as primitive long and are boxed into the Long fields, so this
     * constructor never stores null there, though the setters can later. cover, group, groupInfo
     * and createdTime are not taken here: createdTime stays 0 and the links stay null until their
     * setters run.
     */
    public ChallengeRecord(long id, long userId, long groupId, String title, String content, String urlPrefix,
                           Long expiredAt, long timeLimit, long updatedAt, Long deletedAt, Long missionsSyncedAt,
                           Long achievementsSyncedAt, Long commentsSyncedAt) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.urlPrefix = urlPrefix;
        this.expiredAt = expiredAt;
        this.timeLimit = timeLimit;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.missionsSyncedAt = missionsSyncedAt;
        this.achievementsSyncedAt = achievementsSyncedAt;
        this.commentsSyncedAt = commentsSyncedAt;
    }

    public long getId() { return id; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getGroupId() { return groupId; }
    public void setGroupId(Long groupId) { this.groupId = groupId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public ImageModel getCover() { return cover; }
    public void setCover(ImageModel cover) { this.cover = cover; }
    public String getUrlPrefix() { return urlPrefix; }
    public void setUrlPrefix(String urlPrefix) { this.urlPrefix = urlPrefix; }
    public Long getExpiredAt() { return expiredAt; }
    public void setExpiredAt(Long expiredAt) { this.expiredAt = expiredAt; }
    public long getTimeLimit() { return timeLimit; }
    public void setTimeLimit(long timeLimit) { this.timeLimit = timeLimit; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public Long getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Long deletedAt) { this.deletedAt = deletedAt; }
    public Long getMissionsSyncedAt() { return missionsSyncedAt; }
    public void setMissionsSyncedAt(Long missionsSyncedAt) { this.missionsSyncedAt = missionsSyncedAt; }
    public Long getAchievementsSyncedAt() { return achievementsSyncedAt; }
    public void setAchievementsSyncedAt(Long achievementsSyncedAt) { this.achievementsSyncedAt = achievementsSyncedAt; }
    public Long getCommentsSyncedAt() { return commentsSyncedAt; }
    public void setCommentsSyncedAt(Long commentsSyncedAt) { this.commentsSyncedAt = commentsSyncedAt; }
    public GroupInfoRecord getGroupInfo() { return groupInfo; }
    public void setGroupInfo(GroupInfoRecord groupInfo) { this.groupInfo = groupInfo; }
    public GroupRecord getGroup() { return group; }
    public void setGroup(GroupRecord group) { this.group = group; }
    /**
     * Returns the field's list object, so adding or removing entries changes the record itself;
     * the three list getters are the only way to fill these lists.
     */
    public RealmList<MissionModel> getMissions() { return missions; }
    public RealmList<AchievementRecord> getAchievements() { return achievements; }
    public RealmList<CommentRecord> getComments() { return comments; }
}
