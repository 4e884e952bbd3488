/*
 * Caches one Realm-stored mission row in plain fields and writes task data back to it. findById
 * and wrap build a proxy around a MissionModel. bindFields copies the row into fields, splits the
 * content into text and picture blocks, and reads range and group data from the params JSON.
 * create and updateFrom compare an incoming Task with those fields and, for each value that
 * differs, hand a RealmTransaction to addTransactionTask, returning whether anything changed; they
 * never assign the cached fields themselves. The getters serve the cached copies.
 */
package com.alrivel.doweing.challenge;

import io.realm.RealmQuery;

import app.api.model.Task;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.db.MissionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionProxy extends RealmBackedCache<MissionModel> {
    private long missionId;
    private Long challengeId;
    private String title;
    private String subtitle;
    private Certificate image;
    private String imageBasePath;
    private double latitude;
    private double longitude;
    private String extraJson;
    private long timeLimit;
    /**
     * Written from the task's deletedAt in updateFrom.
     */
    private Long endTime;
    /**
     * parentId and startTime are written from the task's startedAt and completedAt, but only when
     * updateFrom is called with isMission true.
     */
    private Long parentId;
    private Long startTime;
    /**
     * Id of the Challenge object linked to the row, null when none is linked; kept apart from
     * challengeId, the plain column, and compared on its own in updateFrom and updateGroup.
     */
    private Long mapId;
    /**
     * Read from the params JSON key "range"; it is 500 when the key is missing or the JSON can't
     * be parsed.
     */
    private int range;
    private Integer groupIndex;
    private String groupTitle;
    private Certificate groupIcon;
    /**
     * Rebuilt from the content each time bindFields runs; getBlocks hands out copies.
     */
    private ArrayList<ItemSource> blocks;

    MissionProxy(MissionModel model) {
        // Passes the entity class, its key field name "id" and this row's key value to the base
        // class, along with the row itself.
        super(MissionModel.class, "id", model.getId(), model);
    }

    static MissionProxy findById(long missionId) {
        // Looks up the first MissionModel whose "id" equals missionId, and returns null rather
        // than a proxy when no row matches.
        RealmQuery<MissionModel> query = AppCleaner.getRealm().where(MissionModel.class);
        query.equalTo("id", Long.valueOf(missionId));
        MissionModel missionModel = query.findFirst();
        return missionModel != null ? wrap(missionModel) : null;
    }

    static MissionProxy wrap(MissionModel model) {
        return new MissionProxy(model);
    }


    private static String convertBreaks(String content) {
        if (content != null && !content.isEmpty()) {
            // Matching is case-insensitive, so "A<BR>b" and "A<br>b" both become "A\nb"; null or
            // empty content is returned unchanged.
            return content.replaceAll("(?i)<br>", "\n");
        } else {
            return content;
        }
    }

    private static ArrayList<ItemSource> parseBlocks(String candidate, String basePath) {
        ArrayList<ItemSource> blocks = new ArrayList<>();
        // Without content there is nothing to parse, and without a base path picture URLs can't be
        // resolved, so an empty list is returned.
        if (candidate == null || candidate.isEmpty() || basePath == null) {
            return blocks;
        }
        // parseLines takes a range; here it covers every line, from 0 to parts.length.
        String[] parts = candidate.split("\n");
        return parseLines(parts, 0, parts.length, basePath);
    }

    // A "{" line opens a picture group closed by "}"; "### " lines are text blocks.
    private static ArrayList<ItemSource> parseLines(String[] parts, int from, int to, String basePath) {
        // Walks parts from index from up to to and emits one block per text line or picture group;
        // any other line is skipped. Example with basePath "img/": the lines "### Hi<br>there",
        // "{", "[picture:a.png]", "}" give a text block "Hi\nthere" and a list block holding
        // Certificate.fromUrl("img/a.png").
        ArrayList<ItemSource> blocks = new ArrayList<>();
        for (int bi = from; bi < to; ++bi) {
            String part = parts[bi];
            ItemSource block;
            if (part.startsWith("{")) {
                List<Certificate> images = new ArrayList<>();
                do {
                    // Advances the shared loop index, so lines consumed by the group are not
                    // visited again by the outer for loop; a group with no "}" runs to the end of
                    // the range.
                    ++bi;
                    if (bi >= to) break;
                    part = parts[bi];
                    if (part.equals("}")) break;
                    // Keeps only lines that are longer than the bare "[picture:" prefix; other
                    // lines inside the group are ignored.
                    if (!part.startsWith("[picture:") || part.length() <= "[picture:".length()) continue;
                    // Drops the prefix and the last character: "[picture:a.png]" has 15
                    // characters, so substring(9, 14) gives "a.png", and the base path is
                    // prepended to it.
                    images.add(Certificate.fromUrl(basePath + part.substring("[picture:".length(), part.length() - 1)));
                } while (true);
                // An empty group still produces a list block, one with no images.
                block = ItemSource.fromList(images);
            } else if (part.startsWith("### ")) {
                // Drops the four-character "### " marker before converting breaks.
                block = ItemSource.fromText(convertBreaks(part.substring(4)));
            } else {
                continue;
            }
            blocks.add(block);
        }
        return blocks;
    }


    /**
     * Builds a model from the task, then runs updateFrom against it. That queues writes for values
     * the constructor is not given, such as the icon, and for any cached field that differs from
     * the task. Throws IllegalArgumentException when task is null.
     */
    static MissionProxy create(Task task, Challenge challenge, boolean isMission) {
        if (task == null) {
            throw new IllegalArgumentException("socialMission == null");
        }

        MissionModel model = new MissionModel(
                task.id,
                task.challengeId,
                task.title,
                task.content,
                task.urlPrefix,
                task.location.latitude,
                task.location.longitude,
                task.params,
                task.createdAt,
                task.updatedAt,
                task.deletedAt,
                task.startedAt,
                task.completedAt
        );

        MissionProxy result = wrap(model);
        // The return value of updateFrom is not needed here; the queued transactions are what
        // matter.
        result.updateFrom(task, challenge, isMission);
        return result;
    }

    @Override
    void bindFields(MissionModel model, Object[] customData) {
        this.missionId = model.getId();
        this.challengeId = model.getChallengeId();
        this.title = model.getTitle();
        this.subtitle = model.getContent();
        this.image = (model.getIcon() != null) ? Certificate.fromModel(model.getIcon()) : null;
        this.imageBasePath = model.getUrlPrefix();
        this.latitude = model.getLatitude();
        this.longitude = model.getLongitude();
        this.extraJson = model.getParams();
        // value not used
        model.getCreatedAt();
        this.timeLimit = model.getTimeLimit();
        this.endTime = model.getEndTime();
        this.parentId = model.getParentId();
        this.startTime = model.getStartTime();
        this.mapId = (model.getChallenge() != null) ? model.getChallenge().getId() : null;

        // Parsed from the raw content, so the "### " and "{" markup stays in subtitle while blocks
        // holds the structured form.
        blocks = parseBlocks(model.getContent(), model.getUrlPrefix());

        int range;
        Integer groupIndex;
        String groupTitle;
        Certificate groupIcon;
        try {
            // A null params string is parsed as "{}", so every key falls back to its default.
            JSONObject extraObj = new JSONObject(extraJson != null ? extraJson : "{}");
            range = extraObj.optInt("range", 500);
            // -1 marks a missing index and is turned into null below.
            groupIndex = extraObj.optInt("mission_group_index", -1);
            if (groupIndex != -1) {
                this.groupIndex = groupIndex;
            } else {
                groupIndex = null;
            }
            String titleText = extraObj.optString("mission_group_title", "");
            if (!titleText.equals("")) {
                groupTitle = titleText;
            } else {
                groupTitle = null;
            }
            String iconPath = extraObj.optString("mission_group_icon", "");
            if (!iconPath.equals("")) {
                // The icon URL is the row's URL prefix followed by the relative path from params.
                groupIcon = Certificate.fromUrl(imageBasePath + iconPath);
            } else {
                groupIcon = null;
            }
        } catch (JSONException ex) {
            range = 500;
            groupIndex = null;
            groupTitle = null;
            groupIcon = null;
        }
        // Assigned after the try, so both the parsed path and the fallback path end by setting all
        // four fields.
        this.range = range;
        this.groupIndex = groupIndex;
        this.groupTitle = groupTitle;
        this.groupIcon = groupIcon;
    }

    /**
     * Queues relinking the row to the given challenge, or unlinking it when challenge is null, but
     * only if that id differs from mapId; returns whether a write was queued. mapId itself is not
     * changed here.
     */
    boolean updateGroup(final Challenge challenge) {
        final Long groupId = (challenge != null) ? challenge.getId() : null;
        boolean result = false;
        if (!Objects.equals(mapId, groupId)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _socialMission) {
                    // The challenge is resolved inside the transaction, through the Realm that is
                    // passed to it.
                    _socialMission.setChallenge(challenge != null ? challenge.getRealmObject(_realm) : null);
                }
            });
        }
        return result;
    }

    /**
     * Compares each task value with its cached field and, for each difference, queues one
     * transaction that writes that single column; returns true if at least one write was queued.
     * For example, a task that differs only in title queues one setTitle write and returns true.
     * Throws IllegalArgumentException when task is null.
     */
    boolean updateFrom(Task task, Challenge challenge, boolean isMission) {
        if (task == null) {
            throw new IllegalArgumentException("socialMission == null");
        }

        final long newChallengeId;
        final String newTitle;
        final String newSubtitle;
        final Certificate newImage;
        final String newImageBasePath;
        final long newTimeLimit;
        final Long newEndTime;
        final double newLatitude;
        final double newLongitude;
        final String newExtraJson;
        final Long newMapId;

        boolean result = false;

        // challengeId is a Long and newChallengeId a long; Objects.equals boxes the latter, so a
        // null cached challengeId always counts as a change.
        newChallengeId = task.challengeId;
        if (!Objects.equals(challengeId, newChallengeId)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setChallengeId(newChallengeId);
                }
            });
        }

        newTitle = task.title;
        if (!Objects.equals(title, newTitle)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setTitle(newTitle);
                }
            });
        }

        newSubtitle = task.content;
        if (!Objects.equals(subtitle, newSubtitle)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setContent(newSubtitle);
                }
            });
        }

        // The icon is compared as a full URL built from the task's prefix and icon path, matching
        // the cached Certificate's URL; a null icon means no image.
        String imagePath = (task.icon != null) ? (task.urlPrefix + task.icon) : null;
        if (!Objects.equals((image != null) ? image.getUrl() : null, imagePath)) {
            result = true;
            // Built once here; the transaction only turns it into a Realm object.
            newImage = (imagePath != null) ? Certificate.fromUrl(imagePath) : null;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setIcon(newImage != null ? newImage.getRealmObject(_realm) : null);
                }
            });
        }

        newImageBasePath = task.urlPrefix;
        if (!Objects.equals(imageBasePath, newImageBasePath)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setUrlPrefix(newImageBasePath);
                }
            });
        }

        // A missing location counts as latitude 0, longitude 0.
        newLatitude = (task.location != null) ? task.location.latitude : 0;
        newLongitude = (task.location != null) ? task.location.longitude : 0;
        // Both coordinates are written together when either one differs. The doubles are boxed,
        // and Double.equals compares bit patterns, so 0.0 and -0.0 count as different.
        if (!(Objects.equals(this.latitude, newLatitude) && Objects.equals(this.longitude, newLongitude))) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setLatitude(newLatitude);
                    _mission.setLongitude(newLongitude);
                }
            });
        }

        newExtraJson = task.params;
        if (!Objects.equals(extraJson, newExtraJson)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setParams(newExtraJson);
                }
            });
        }

        newTimeLimit = task.updatedAt;
        if (!Objects.equals(this.timeLimit, newTimeLimit)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setTimeLimit(newTimeLimit);
                }
            });
        }

        newEndTime = task.deletedAt;
        if (!Objects.equals(this.endTime, newEndTime)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setEndTime(newEndTime);
                }
            });
        }

        if (isMission) {
            // The non-short-circuit | makes both setters run and queue their writes, even when an
            // earlier term is already true.
            result = setParentId(task.startedAt) | setStartTime(task.completedAt) | result;
        }

        // The target link is the passed challenge's id; when no challenge is passed, the task's
        // challengeId is used instead.
        newMapId = (challenge != null) ? challenge.getId() : task.challengeId;
        if (!Objects.equals(mapId, newMapId)) {
            // Without a challenge object it is looked up by id; if that lookup yields null,
            // updateGroup queues clearing the link whenever mapId is set.
            result = result | updateGroup(challenge != null ? challenge : Challenge.findById(newMapId));
        }

        return result;
    }

    /**
     * Queues a startTime write only when the value differs from the cached one, including a change
     * to or from null.
     */
    boolean setStartTime(final Long newStartTime) {
        boolean result = false;
        if (!Objects.equals(this.startTime, newStartTime)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setStartTime(newStartTime);
                }
            });
        }
        return result;
    }

    /**
     * Same pattern as setStartTime, for parentId.
     */
    boolean setParentId(final Long newParentId) {
        boolean result = false;
        if (!Objects.equals(this.parentId, newParentId)) {
            result = true;
            addTransactionTask(new RealmTransaction<MissionModel>() {
                @Override
                public void execute(io.realm.Realm _realm, MissionModel _mission) {
                    _mission.setParentId(newParentId);
                }
            });
        }
        return result;
    }

    /**
     * Queues the model's own save as a transaction and reports true whether or not anything
     * changed.
     */
    public boolean save() {
        addTransactionTask(new RealmTransaction<MissionModel>() {
            @Override
            public void execute(io.realm.Realm _realm, MissionModel _mission) {
                _mission.save();
            }
        });
        return true;
    }

    public Long getChallengeId() {
        return challengeId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Certificate getImage() {
        return image;
    }

    public long getId() {
        return missionId;
    }

    public ArrayList<ItemSource> getBlocks() {
        // Returns a new list on each call, so callers can change it without touching the cached
        // blocks; the elements themselves are shared.
        return new ArrayList<>(blocks);
    }

    public Certificate getGroupIcon() {
        return groupIcon;
    }

    public Integer getGroupIndex() {
        return groupIndex;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public GeoPoint getLatLng() {
        // Builds a new GeoPoint from the cached coordinates on every call.
        return new GeoPoint(latitude, longitude);
    }

    public int getRange() {
        return range;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * timeLimit holds the task's updatedAt (see updateFrom).
     */
    public long getUpdatedAt() {
        return getTimeLimit();
    }

    public GeoPoint getPosition() {
        return getLatLng();
    }

    /**
     * startTime holds the task's completion time, so a mission is collected once it is set.
     */
    public Long getCollectedAt() {
        return getStartTime();
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits printed by %d in ASCII; a null challengeId prints as
        // "null".
        return String.format(Locale.ENGLISH, "mission[id: %d, challengeId: %d, title: %s]",
                getId(), getChallengeId(), getTitle());
    }
}
