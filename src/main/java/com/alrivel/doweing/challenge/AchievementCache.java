/*
 * Keeps an in-memory copy of one stored achievement record, keyed by its id, and turns server
 * Achievement data into queued record writes. fromSocialAchievement and findById build a cache
 * from a record. bindFields copies the record's columns into fields and parses a requirement line
 * out of content. The update methods compare incoming values with those fields and queue one
 * RealmTransaction per difference. RealmBackedCache keeps the queued tasks per PLIThread, so every
 * update call must run on a PLIThread, and the fields change only after runTasksForThread runs the
 * tasks and its returned Runnable calls bindFields again.
 */
package com.alrivel.doweing.challenge;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.Achievement;
import com.alrivel.doweing.model.AchievementRecord;

public class AchievementCache extends RealmBackedCache<AchievementRecord> {

    private long id;
    private Long challengeId;
    private String title;
    private String content;
    private Certificate picture;
    private String pictureBaseUrl;
    private long sortOrder;
    @SuppressWarnings("FieldCanBeLocal")
    private Long awardedId;
    private Long rewardId;
    private Long bonusId;
    /**
     * Id of the challenge object the record links to, or null when there is no link;
     * updateChallenge compares against this, while challengeId holds a separate plain stored
     * column.
     */
    private Long challengeIdRef;
    /**
     * This field and the next three come from the requirement JSON in content, and all four stay
     * null when there is none.
     */
    private Integer missionGroupCompletedCount;
    private Integer missionCompletedCount;
    private Integer bingoCount;
    private String message;

    @SuppressWarnings("unchecked")
    AchievementCache(AchievementRecord record) {
        // Passes true for addTxTask through the base constructor. When record.isManaged() is false, this
        // registers with the current thread, which must then be a PLIThread or an
        // IllegalStateException is thrown.
        super(AchievementRecord.class, "id", record.getId(), record);
    }

    /**
     * Looks the record up by its id column on the realm from AppCleaner.getRealm(), and returns
     * null when no row matches.
     */
    static AchievementCache findById(long id) {
        Realm realm = AppCleaner.getRealm();
        RealmQuery<AchievementRecord> query = realm.where(AchievementRecord.class);
        query.equalTo("id", id);
        AchievementRecord record = query.findFirst();
        if (record != null) return fromRealm(record);
        return null;
    }

    static AchievementCache fromRealm(AchievementRecord realm) {
        return new AchievementCache(realm);
    }

    /**
     * Wraps a new unmanaged record filled from the server achievement, then runs updateFrom
     * against the fields just bound from that record, so only values that differ between the
     * record and the achievement queue tasks, plus the reward ids when updateRewards is true.
     */
    static AchievementCache fromSocialAchievement(final Achievement achievement,
                                                  Challenge challenge,
                                                  boolean updateRewards) {
        if (achievement == null) throw new IllegalArgumentException("socialAchievement == null");

        AchievementCache cache = fromRealm(new AchievementRecord(
            achievement.id,
            achievement.challengeId,
            achievement.title,
            achievement.content,
            achievement.pictureBaseUrl,
            achievement.description,
            achievement.sortOrder,
            achievement.awardedId,
            achievement.rewardId,
            achievement.bonusId
        ));
        cache.updateFrom(achievement, challenge, updateRewards);
        return cache;
    }

    @Override
    void bindFields(AchievementRecord record, Object[] args) {
        this.id = record.getId();
        this.challengeId = record.getChallengeId();
        this.title = record.getTitle();
        this.content = record.getContent();
        // The picture is wrapped through Certificate.fromRecord only when the record links one.
        this.picture = (record.getPicture() != null)
            ? Certificate.fromRecord(record.getPicture())
            : null;
        this.pictureBaseUrl = record.getPictureBaseUrl();
        record.getDescription();
        this.sortOrder = record.getSortOrder();
        this.awardedId = record.getAwardedId();
        this.rewardId = record.getRewardId();
        this.bonusId = record.getBonusId();
        this.challengeIdRef = (record.getChallenge() != null)
                ? record.getChallenge().getId()
                : null;

        // content must not be null here, because split is called on it directly.
        String[] lines = this.content.split("\n");
        JSONObject requirement = null;
        // The outer and inner loops share i, so lines consumed by the inner loop are never seen by
        // the outer scan.
        for (int i = 0, j = lines.length; i < j; i++) {
            String line = lines[i];
            // Strips the 13-character "[requirement:" prefix and the last character, so
            // "[requirement:{"bingo_count":3}]" yields {"bingo_count":3}. A later matching line
            // replaces an earlier one, and a line that is not valid JSON keeps the previous value.
            if (line.startsWith("[requirement:")) {
                try {
                    requirement = new JSONObject(line.substring(13, line.length() - 1));
                } catch (JSONException ignored) {
                }

            } else if (line.startsWith("## ") && line.endsWith("(achievement_award)")) {
                while (++i < j && !lines[i].equals("---")) {
                    line = lines[i];
                    if (line.startsWith("[picture:")) {
                        // Takes the text after the 9-character "[picture:" prefix, minus the last
                        // character, and appends it to pictureBaseUrl.
                        Certificate.fromUrl(this.pictureBaseUrl + line.substring(9, line.length() - 1));
                    }
                }
            }
        }

        if (requirement != null) {
            // optInt falls back to -1 for a missing key, so a key whose value is -1 also becomes
            // null. With {"bingo_count":3}, bingoCount is 3 and both mission counts are null.
            int missionGroupCompletedCount = requirement.optInt("mission_group_completed_count", -1);
            this.missionGroupCompletedCount = (missionGroupCompletedCount != -1) ? missionGroupCompletedCount : null;
            int missionCompletedCount = requirement.optInt("mission_completed_count", -1);
            this.missionCompletedCount = (missionCompletedCount != -1) ? missionCompletedCount : null;
            int bingoCount = requirement.optInt("bingo_count", -1);
            this.bingoCount = (bingoCount != -1) ? bingoCount : null;
            // A missing or empty message is stored as null.
            this.message = requirement.optString("message", "");
            if (this.message.equals("")) this.message = null;

        } else {
            this.missionGroupCompletedCount = null;
            this.missionCompletedCount = null;
            this.bingoCount = null;
            this.message = null;
        }
    }

    /**
     * Compares ids only, so a different Challenge object with the same id queues nothing. The task
     * resolves the challenge in the transaction's realm, and a null challenge clears the link.
     */
    boolean updateChallenge(final Challenge challenge) {
        final Long challengeId = (challenge != null) ? challenge.getId() : null;
        final boolean changed = !Objects.equals(this.challengeIdRef, challengeId);

        if (changed) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setChallenge((challenge != null) ? challenge.getRealmObject(realm) : null);
                }
            });
        }
        return changed;
    }

    /**
     * Each field that differs from its bound value queues its own setter task and sets changed.
     * The fields keep their old values until the tasks run and bindFields repeats, so a second
     * call before then queues the same writes again.
     */
    boolean updateFrom(final Achievement achievement,
                       final Challenge challenge,
                       boolean updateRewards) {
        if (achievement == null) throw new IllegalArgumentException("socialAchievement == null");

        boolean changed = false;
        if (!Objects.equals(this.challengeId, achievement.challengeId)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setChallengeId(achievement.challengeId);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.title, achievement.title)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setTitle(achievement.title);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.content, achievement.content)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setContent(achievement.content);
                }
            });
            changed = true;
        }
        // The wanted picture URL is pictureBaseUrl followed by pictureName, so "a/" and "b.png"
        // give "a/b.png". With no pictureName the target is null, and a linked picture is cleared.
        final String uniqueUrl = (achievement.pictureName != null)
                ? (achievement.pictureBaseUrl + achievement.pictureName)
                : null;
        if (!Objects.equals(this.picture != null ? this.picture.getUrl() : null, uniqueUrl)) {
            // The Certificate is built now, outside the transaction, and turned into a record in
            // the transaction's realm when the task runs.
            final Certificate newPicture = (uniqueUrl != null)
                    ? Certificate.fromUrl(uniqueUrl)
                    : null;
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setPicture((newPicture != null) ? newPicture.getRealmObject(realm) : null);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.pictureBaseUrl, achievement.pictureBaseUrl)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setPictureBaseUrl(achievement.pictureBaseUrl);
                }
            });
            changed = true;
        }
        // Both longs are boxed to Long for Objects.equals, so this is a plain numeric compare.
        if (!Objects.equals(this.sortOrder, achievement.sortOrder)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setSortOrder(achievement.sortOrder);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.awardedId, achievement.awardedId)) {
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setAwardedId(achievement.awardedId);
                }
            });
            changed = true;
        }
        // Reward and bonus ids are synced only when updateRewards is true; otherwise the stored
        // values are left alone.
        if (updateRewards) {
            changed |= this.updateRewardId(achievement.rewardId);
            changed |= this.updateBonusId(achievement.bonusId);
        }
        // The target link is the given challenge's id, or achievement.challengeId when challenge
        // is null. In that case the Challenge returned by findById is passed, and a null result
        // makes updateChallenge clear the link.
        if (!Objects.equals(this.challengeIdRef, (challenge != null) ? challenge.getId() : achievement.challengeId)) {
            changed |= this.updateChallenge(
                (challenge != null)
                    ? challenge
                    : Challenge.findById((challenge != null) ? challenge.getId() : achievement.challengeId)
            );
        }
        return changed;
    }

    /**
     * Uses the same compare-and-queue rule as updateFrom; null is accepted and clears the stored
     * reward id.
     */
    boolean updateRewardId(final Long rewardId) {
        boolean changed = false;
        if (!Objects.equals(this.rewardId, rewardId)) {
            changed = true;
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setRewardId(rewardId);
                }
            });
        }
        return changed;
    }

    /**
     * Works like updateRewardId, for the bonus id.
     */
    boolean updateBonusId(final Long bonusId) {
        boolean changed = false;
        if (!Objects.equals(this.bonusId, bonusId)) {
            changed = true;
            this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
                @Override
                public void execute(Realm realm, AchievementRecord record) {
                    record.setBonusId(bonusId);
                }
            });
        }
        return changed;
    }

    /**
     * Always queues a touch task, which also registers this cache with the current PLIThread, so
     * its queue runs and the fields rebind even when nothing changed. Always returns true.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean commit() {
        this.addTransactionTask(new RealmTransaction<AchievementRecord>() {
            @Override
            public void execute(Realm realm, AchievementRecord record) {
                record.touch();
            }
        });
        return true;
    }

    public Long getChallengeId() {
        return this.challengeId;
    }

    public Certificate getPicture() { return this.picture; }
    public long getId() {
        return this.id;
    }
    public Long getRewardId() { return this.rewardId; }
    public Long getBonusId() { return this.bonusId; }
    public Integer getBingoCount() { return this.bingoCount; }
    public String getMessage() { return this.message; }
    public Integer getMissionCompletedCount() { return this.missionCompletedCount; }
    public Integer getMissionGroupCompletedCount() { return this.missionGroupCompletedCount; }
    public String getTitle() { return this.title; }
    public long getSortOrder() { return this.sortOrder; }

    /**
     * The record's one plain long after the ids is sortOrder, which takes the achievement's update
     * time, as MissionProxy keeps a task's updatedAt in timeLimit.
     */
    public long getUpdatedAt() { return this.sortOrder; }

    /**
     * A null challengeId prints as "null" under %d.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "achievement[id: %d, challengeId: %d, title: %s]",
                this.getId(),
                this.getChallengeId(),
                this.getTitle()
        );
    }
}
