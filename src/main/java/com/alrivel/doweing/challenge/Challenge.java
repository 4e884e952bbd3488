/*
 * Wraps a stored ChallengeRecord as an in-memory challenge: bindFields copies the record's fields,
 * wraps its missions, achievements and comments, and parses the markup in its content into
 * NodeFactory blocks plus a MissionGrid. Every write to the record goes through addTransactionTask
 * as a queued TransactionTask, never by setting the record directly. updateFrom compares a server
 * Post with the bound fields and queues one task per differing field, then merges the post's task,
 * achievement and comment pages through the matching update methods. findById and queryAll read
 * records from the Realm given by AppCleaner.getRealm and wrap each result, while fromSocial
 * builds a new record from a Post and runs updateFrom on it.
 */
package com.alrivel.doweing.challenge;

import android.util.LongSparseArray;

import app.social.Challenges;
import app.api.model.Achievement;
import app.api.model.Comment;
import app.api.model.PageList;
import app.api.model.Post;
import app.api.model.Task;
import com.alrivel.doweing.challenge.filter.DrawingQuery;
import com.alrivel.doweing.model.AchievementRecord;
import com.alrivel.doweing.db.ChallengeRecord;
import com.alrivel.doweing.db.CommentRecord;
import com.alrivel.doweing.db.GroupInfoRecord;
import com.alrivel.doweing.db.GroupRecord;
import com.alrivel.doweing.db.ImageModel;
import com.alrivel.doweing.db.MissionModel;
import com.alrivel.doweing.fragment.group.clustering.MissionGrid;

import io.realm.Case;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Challenge extends RealmBackedCache<ChallengeRecord> {
    private long id;
    private Long userId;
    private Long groupId;
    private String title;
    private String content;
    /**
     * Built from the record's cover image in bindFields; updateFrom compares its URL with
     * urlPrefix plus the post's coverPath.
     */
    private MediaFile cover;
    private String urlPrefix;
    private Long expiredAt;
    private long timeLimit;
    private long updatedAt;
    private long createdTime;
    private Long deletedAt;
    /**
     * Set by updateMissions to the newest item updatedAt seen on a complete page; null until such
     * a page has been merged. The next two fields follow the same rule for achievements and
     * comments.
     */
    private Long missionsSyncedAt;
    private Long achievementsSyncedAt;
    private Long commentsSyncedAt;
    /**
     * Worked out in bindFields against the user signed in at bind time, so it can go stale if the
     * current user changes later.
     */
    private boolean owned;
    private ArrayList<MissionProxy> missions;
    private ArrayList<AchievementCache> achievements;
    private ArrayList<CommentItem> comments;
    /**
     * Starts at the number of bound comments and then only grows through incrementCommentCount.
     */
    private int commentCount;
    /**
     * Content blocks parsed by parseBlocks from the content and urlPrefix; empty when either is
     * missing.
     */
    private ArrayList<NodeFactory> nodes;
    private MissionGrid missionGrid;

    /**
     * Ids of the linked GroupInfoRecord and GroupRecord, or null when unlinked; updateGroupInfo
     * and updateGroup compare against these rather than groupId.
     */
    private Long groupInfoId;
    private Long group2Id;

    Challenge(ChallengeRecord realmObject) {
        // The key field name "id" and the record's own id identify this wrapper's record for its
        // queued transactions.
        super(ChallengeRecord.class, "id", realmObject.getId(), realmObject);
    }

    /**
     * Looks up the record by primary key in the Realm from AppCleaner.getRealm and returns null
     * when there is none.
     */
    static Challenge findById(long id) {
        RealmQuery<ChallengeRecord> query = AppCleaner.getRealm()
                .where(ChallengeRecord.class);
        query.equalTo("id", Long.valueOf(id));
        ChallengeRecord realmObject = query.findFirst();

        return realmObject != null ? fromRealm(realmObject) : null;
    }

    static Challenge fromRealm(ChallengeRecord realmObject) {
        return new Challenge(realmObject);
    }

    /**
     * Null and empty input come back unchanged. The pattern is case-insensitive and matches only
     * the exact "<br>" form, so "a<BR>b" becomes "a" and "b" on two lines, while "<br/>" stays as
     * it is.
     */
    private static String convertBreaks(String input) {
        if (input == null || input.isEmpty()) return input;

        return input.replaceAll("(?i)<br>", "\n");
    }

    /**
     * Filters the given records with the conditions set on the query, joined by AND, and wraps
     * every match; a null list gives an empty result, and a null query is replaced by a builder
     * default.
     */
    static ArrayList<Challenge> queryAll(io.realm.RealmList<ChallengeRecord> realmObjects, DrawingQuery query) {
        ArrayList<Challenge> res = new ArrayList<>();
        if (realmObjects == null) {
            return res;
        }

        if (query == null) {
            query = new DrawingQuery.DrawingQueryBuilder().build();
        }

        RealmQuery<ChallengeRecord> realmQuery = realmObjects.where();

        // The owned filter is skipped when no user is signed in, so an owned query then matches
        // challenges of every user.
        if (query.getOwned() != null) {
            Long currentUserId = SettingsHelper.getInstance().getCurrentUserId();

            if(currentUserId != null) {
                boolean isOwn = query.getOwned();
                if (isOwn) {
                    realmQuery.equalTo("userId", currentUserId);
                } else {
                    realmQuery.notEqualTo("userId", currentUserId);
                }
            }
        }

        // Both ends are inclusive: a range of {100, 200} keeps records whose createdTime is from
        // 100 to 200.
        long[] createdTimes = query.getCreatedTimeRange();
        if (createdTimes != null) {
            long startTime = query.getCreatedTimeRange()[0];
            long endTime = query.getCreatedTimeRange()[1];
            realmQuery.greaterThanOrEqualTo("createdTime", startTime);
            realmQuery.lessThanOrEqualTo("createdTime", endTime);
        }

        // Titles are ORed inside one group and compared case-insensitively, so {"Cats", "dogs"}
        // becomes (title = cats OR title = dogs) and is then ANDed with the earlier conditions; an
        // empty array adds no condition.
        String[] titles = query.getTitles();
        if( titles != null && titles.length > 0 ) {
            realmQuery.beginGroup();
            boolean firstTitle = true;
            for (String title : titles) {
                if (!firstTitle) {
                    realmQuery.or();
                }
                realmQuery.equalTo("title", title, Case.INSENSITIVE);
                firstTitle = false;
            }
            realmQuery.endGroup();
        }

        for (ChallengeRecord it: realmQuery.findAll())
            res.add(fromRealm(it));

        return res;
    }

    /**
     * Returns an empty list when content is empty or null or when urlPrefix is null, because image
     * lines need the prefix; otherwise splits the content on newline and parses every line.
     */
    private static ArrayList<NodeFactory> parseBlocks(List<MissionProxy> missions, List<AchievementCache> achievements,
                                                      String content, String urlPrefix) {
        ArrayList<NodeFactory> blocks = new ArrayList<>();

        if (content == null || content.isEmpty() || urlPrefix == null) {
            return blocks;
        }

        String[] lines = content.split("\n");

        blocks = parseLines(missions, achievements, lines, 0, lines.length, urlPrefix);

        return blocks;
    }

    /**
     * Walks the lines once, and each line that starts with "## " and ends with one of the event
     * tags opens a block that runs to the next line exactly equal to "---". The block becomes one
     * NodeFactory node, and lines outside any block are ignored. Every such block must be closed
     * by a "---" line, because the inner loops read ahead with ++i until they find one. After an
     * inner loop, i rests on the "---" line and the for loop steps past it.
     */
    private static ArrayList<NodeFactory> parseLines(List<MissionProxy> missions, List<AchievementCache> achievements,
                                                     String[] lines, int start, int end, String urlPrefix) {
        String imageTag = "[picture:";
        String youtubeTag = "[youtube:";
        String titleTag = "### ";
        String stampTag = "(event_stamp)";
        String nameTag = "(event_bingo)";
        String accessTag = "(event_certificate)";
        String queryTag = "(event_reward)";
        String descriptionTag = "(event_description)";
        String callTag = "(event_achievements)";
        String emceeTag = "(event_host)";
        String choiceTag = "(event_video)";
        String hSep = "---";
        String header = "## ";
        ArrayList<NodeFactory> lists = new ArrayList<>();

        // Block names skip one extra character after the header and one before the tag
        String line;
        for (int i = start; i < end; i++) {
            line = lines[i];
            if (line.startsWith(header) && line.endsWith(stampTag)) {
                // For example "## *Day*(event_stamp)" is 21 characters long, so the name runs from
                // index 4 to 21 - 13 - 1 = 7, giving "Day".
                String name = line.substring(header.length() + 1, line.length() - stampTag.length() - 1);
                // Stamp blocks take their items from the missions list, so any lines inside the
                // block are skipped.
                lists.add(NodeFactory.newGroup(name, missions));
                // Skip stamp block
                while (!lines[++i].equals(hSep)) ;
            } else if (line.startsWith(header) && line.endsWith(nameTag)) {
                String name = line.substring(header.length() + 1, line.length() - nameTag.length() - 1);
                lists.add(NodeFactory.newName(name));
                // Skip bingo block
                while (!lines[++i].equals(hSep)) ;
            } else if (line.startsWith(header) && line.endsWith(callTag)) {
                String name = line.substring(header.length() + 1, line.length() - callTag.length() - 1);
                // Call blocks take the achievements list rather than their own lines.
                lists.add(NodeFactory.newCall(name, achievements));
                // Skip call block
                while (!lines[++i].equals(hSep)) ;
            } else if (line.startsWith(header) && line.endsWith(accessTag)) {
                String name = line.substring(header.length() + 1, line.length() - accessTag.length() - 1);
                MediaFile infinityImage = null;

                // Only picture lines count here, and the last one wins; the closing character of
                // the tag is cut off before urlPrefix is prepended, so "[picture:a.png]" becomes
                // urlPrefix followed by "a.png".
                while (!lines[++i].equals(hSep)) {
                    line = lines[i];
                    if (line.startsWith(imageTag)) {
                        line = line.substring(imageTag.length(), line.length() - 1);
                        infinityImage = MediaFile.fromUrl(urlPrefix + line);
                    }
                }

                lists.add(NodeFactory.newAccess(name, infinityImage));
            } else if (line.startsWith(header) && line.endsWith(descriptionTag)) {
                String name = line.substring(header.length() + 1, line.length() - descriptionTag.length() - 1);
                String quote = null;

                // The last "### " line in the block becomes the quote, with <br> turned into
                // newlines; if there is none the quote stays null.
                while (!lines[++i].equals(hSep)) {
                    line = lines[i];
                    if (line.startsWith(titleTag)) {
                        line = line.substring(titleTag.length());
                        quote = convertBreaks(line);
                    }
                }

                lists.add(NodeFactory.newPair(name, quote));
            } else if (line.startsWith(header) && line.endsWith(queryTag)) {
                // Pairs each picture with the "### " line that follows it, so the image and
                // caption lists stay the same length. For the lines picture x, "### one", picture
                // y, picture z, "### two", the images are x, y, z and the captions are "one", "",
                // "two". A "### " line with no picture waiting for a caption becomes the quote,
                // and a later one replaces an earlier one.
                String name = line.substring(header.length() + 1, line.length() - queryTag.length() - 1);
                List<MediaFile> infinityImages = new ArrayList<>();
                List<String> probings = new ArrayList<>();
                // Set while the last image still waits for its caption
                boolean showImage = false;
                String quote = null;

                while (!lines[++i].equals(hSep)) {
                    line = lines[i];
                    if (line.startsWith(imageTag)) {
                        if (showImage) {
                            probings.add("");
                        }
                        line = line.substring(imageTag.length(), line.length() - 1);
                        infinityImages.add(MediaFile.fromUrl(urlPrefix + line));
                        showImage = true;
                    } else if (line.startsWith(titleTag)) {
                        line = line.substring(titleTag.length());
                        if (showImage) {
                            probings.add(convertBreaks(line));
                            showImage = false;
                        } else {
                            quote = convertBreaks(line);
                        }
                    }
                }

                // Closes the pairing when the block ends on a picture that has no caption.
                if (showImage) {
                    probings.add("");
                }

                lists.add(NodeFactory.newQuery(name, infinityImages, probings, quote));
            } else if (line.startsWith(header) && line.endsWith(emceeTag)) {
                // The last picture in the block is the cover, the first "### " line is the author,
                // and any later "### " line overwrites the content, so only the last one is kept.
                String name = line.substring(header.length() + 1, line.length() - emceeTag.length() - 1);
                MediaFile cover = null;
                String author = null;
                String content = null;

                while (!lines[++i].equals(hSep)) {
                    line = lines[i];
                    if (line.startsWith(imageTag)) {
                        line = line.substring(imageTag.length(), line.length() - 1);
                        cover = MediaFile.fromUrl(urlPrefix + line);
                    } else if (line.startsWith(titleTag)) {
                        if (author == null) {
                            line = line.substring(titleTag.length());
                            author = convertBreaks(line);
                        } else {
                            line = line.substring(titleTag.length());
                            content = convertBreaks(line);
                        }
                    }
                }

                lists.add(NodeFactory.newCompound(name, cover, author, content));
            } else if (line.startsWith(header) && line.endsWith(choiceTag)) {
                String name = line.substring(header.length() + 1, line.length() - choiceTag.length() - 1);
                // Youtube lines are added whole, tag included, and "### " lines are added after
                // <br> conversion, all into the same list in block order.
                List<String> youtubeIds = new ArrayList<>();

                while (!lines[++i].equals(hSep)) {
                    line = lines[i];
                    if (line.startsWith(youtubeTag)) {
                        youtubeIds.add(line);
                    } else if (line.startsWith(titleTag)) {
                        line = line.substring(titleTag.length());
                        youtubeIds.add(convertBreaks(line));
                    }
                }

                lists.add(NodeFactory.newChoice(name, youtubeIds));
            }
        }

        return lists;
    }

    /**
     * Creates a new record from the post, with the last three constructor arguments null, wraps
     * it, and then applies updateFrom so that cover, createdTime, children and group links are
     * queued as well. A null post is rejected.
     */
    static Challenge fromSocial(Post socialChallenge, GroupInfo groupInfo, Group2 group2) {
        if (socialChallenge == null) {
            throw new IllegalArgumentException("socialChallenge == null");
        }
        Challenge res = Challenge.fromRealm(new ChallengeRecord(
                socialChallenge.id,
                socialChallenge.userId,
                socialChallenge.groupId,
                socialChallenge.title,
                socialChallenge.content,
                socialChallenge.urlPrefix,
                socialChallenge.expiredAt,
                socialChallenge.timeLimit,
                socialChallenge.updatedAt,
                socialChallenge.deletedAt,
                null,
                null,
                null
        ));
        res.updateFrom(socialChallenge, groupInfo, group2);
        return res;
    }

    static Challenge create(Post socialChallenge, GroupInfo groupInfo, Group2 group2) {
        return fromSocial(socialChallenge, groupInfo, group2);
    }

    @Override
    void bindFields(ChallengeRecord realmObject, Object[] objects) {
        // The order matters further down: missions and achievements have to be wrapped before
        // parseBlocks, because stamp and call nodes receive those lists.
        id = realmObject.getId();
        userId = realmObject.getUserId();
        groupId = realmObject.getGroupId(); // nullable
        title = realmObject.getTitle();
        content = realmObject.getContent();
        cover = realmObject.getCover() != null ? MediaFile.fromRealm(realmObject.getCover()) : null; // nullable
        urlPrefix = realmObject.getUrlPrefix();
        expiredAt = realmObject.getExpiredAt(); // nullable
        timeLimit = realmObject.getTimeLimit();
        updatedAt = realmObject.getUpdatedAt();
        createdTime = realmObject.getCreatedTime();
        deletedAt = realmObject.getDeletedAt(); // nullable
        missionsSyncedAt = realmObject.getMissionsSyncedAt(); // nullable
        achievementsSyncedAt = realmObject.getAchievementsSyncedAt(); // nullable
        commentsSyncedAt = realmObject.getCommentsSyncedAt(); // nullable

        // Only the ids of the linked records are kept, and updateGroup and updateGroupInfo compare
        // against them.
        groupInfoId = realmObject.getGroupInfo() != null ? realmObject.getGroupInfo().getId() : null;
        group2Id = realmObject.getGroup() != null ? realmObject.getGroup().getId() : null;

        Long currentUserId = SettingsHelper.getInstance().getCurrentUserId();
        owned = currentUserId != null && Objects.equals(currentUserId, userId);

        // Each child list becomes an empty list when the record has none, so the getters and
        // parseBlocks never see null.
        io.realm.RealmList<MissionModel> originalMissions = realmObject.getMissions(); // nullable
        if (originalMissions == null) {
            missions = new ArrayList<>();
        } else {
            ArrayList<MissionProxy> arrayList = new ArrayList<>(originalMissions.size());
            for (MissionModel it : originalMissions) {
                arrayList.add(MissionProxy.wrap(it));
            }
            missions = arrayList;
        }

        io.realm.RealmList<AchievementRecord> originalAchievements = realmObject.getAchievements(); // nullable
        if (originalAchievements == null) {
            achievements = new ArrayList<>();
        } else {
            ArrayList<AchievementCache> arrayList = new ArrayList<>(originalAchievements.size());
            for (AchievementRecord it : originalAchievements) {
                arrayList.add(AchievementCache.fromRealm(it));
            }
            achievements = arrayList;
        }

        io.realm.RealmList<CommentRecord> originalComments = realmObject.getComments(); // nullable
        if (originalComments == null) {
            comments = new ArrayList<>();
        } else {
            ArrayList<CommentItem> arrayList = new ArrayList<>(originalComments.size());
            for (CommentRecord it : originalComments) {
                arrayList.add(CommentItem.fromRealm(it));
            }
            comments = arrayList;
        }
        // Any count added through incrementCommentCount is dropped here and reset to the number of
        // stored comments.
        commentCount = comments.size();

        nodes = parseBlocks(missions, achievements, realmObject.getContent(), realmObject.getUrlPrefix());
        // The grid is built from the same mission list that was given to the nodes.
        missionGrid = new MissionGrid(missions);
    }

    /**
     * Queues the write only; the field on this object is not changed here.
     */
    void setAchievementsSyncedAt(Long value) {
        addTransactionTask(new TransactionTask<ChallengeRecord>() {
            @Override
            public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                model.setAchievementsSyncedAt(value); // nullable
            }
        });
    }

    /**
     * Compares only ids, so passing a different Group2 with the same id as the current link queues
     * nothing. Passing null when a group is linked queues unlinking it. Returns whether a task was
     * queued.
     */
    boolean updateGroup(final Group2 group) {
        boolean changed = false;
        Long newGroupId = group != null ? group.getId() : null;
        Long oldGroupId = group2Id;
        if (!Objects.equals(oldGroupId, newGroupId)) {
            changed = true;
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(io.realm.Realm realm, ChallengeRecord model) {
                    // The group's own record is taken from the Realm passed to the task, so the
                    // link is made within that transaction.
                    model.setGroup(group != null ? (GroupRecord) group.getRealmObject(realm) : null); // nullable
                }
            });
        }
        return changed;
    }

    /**
     * Same id-only comparison as updateGroup, for the GroupInfo link: null unlinks, and an equal
     * id queues nothing.
     */
    boolean updateGroupInfo(final GroupInfo info) {
        boolean changed = false;
        Long newGroupInfoId = info != null ? info.getId() : null;
        Long oldGroupInfoId = groupInfoId;
        if (!Objects.equals(oldGroupInfoId, newGroupInfoId)) {
            changed = true;
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setGroupInfo(info != null ? (GroupInfoRecord) info.getRealmObject(realm) : null);
                }
            });
        }
        return changed;
    }

    /**
     * Each scalar field that differs from the post gets its own queued task, and changed ends up
     * true if any field, child page or link was queued. The comparisons use the values bound from
     * the record, not any pending writes.
     */
    boolean updateFrom(Post socialChallenge, GroupInfo groupInfo, Group2 group2) {
        if (socialChallenge == null) {
            throw new IllegalArgumentException("socialChallenge == null");
        }
        boolean changed = false;
        if (!Objects.equals(userId, socialChallenge.userId)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setUserId(socialChallenge.userId);
                }
            });
            changed = true;
        }
        if (!Objects.equals(groupId, socialChallenge.groupId)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setGroupId(socialChallenge.groupId);
                }
            });
            changed = true;
        }
        if (!Objects.equals(title, socialChallenge.title)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setTitle(socialChallenge.title);
                }
            });
            changed = true;
        }
        if (!Objects.equals(content, socialChallenge.content)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setContent(socialChallenge.content); // nullable
                }
            });
            changed = true;
        }
        // The cover is compared as a full URL: prefix "P" and coverPath "c.png" give "Pc.png", and
        // a null coverPath means no cover.
        String coverFullUrl = null;
        if (socialChallenge.coverPath != null) {
            coverFullUrl = socialChallenge.urlPrefix + socialChallenge.coverPath;
        }
        if (!Objects.equals(cover != null ? cover.getUrl() : null, coverFullUrl)) {
            // The new MediaFile is made outside the task, and the task then takes its realm object
            // from the transaction's Realm.
            final MediaFile newCover = coverFullUrl != null ? MediaFile.fromUrl(coverFullUrl) : null; // nullable
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setCover(newCover != null ? (ImageModel) newCover.getRealmObject(realm) : null); // nullable
                }
            });
            changed = true;
        }
        if (!Objects.equals(urlPrefix, socialChallenge.urlPrefix)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setUrlPrefix(socialChallenge.urlPrefix);
                }
            });
            changed = true;
        }
        if (!Objects.equals(expiredAt, socialChallenge.expiredAt)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setExpiredAt(socialChallenge.expiredAt); // nullable
                }
            });
            changed = true;
        }
        if (!Objects.equals(updatedAt, socialChallenge.updatedAt)) { // primitives
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setUpdatedAt(socialChallenge.updatedAt);
                }
            });
            changed = true;
        }
        // Compares against the post's createdAt, which the constructor call in fromSocial does not
        // pass in, so a new record picks it up here.
        if (createdTime != socialChallenge.createdAt) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setCreatedTime(socialChallenge.createdAt);
                }
            });
            changed = true;
        }
        if (!Objects.equals(deletedAt, socialChallenge.deletedAt)) {
            addTransactionTask(new TransactionTask<ChallengeRecord>() {
                @Override
                public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                    model.setDeletedAt(socialChallenge.deletedAt); // nullable
                }
            });
            changed = true;
        }
        // Each child page is merged with no time reference, so the whole page is treated as the
        // current state.
        changed |= updateMissions(socialChallenge.missions, null); // @nullable
        changed |= updateAchievements(socialChallenge.achievements, null); // @nullable
        changed |= updateComments(socialChallenge.comments, null); // @nullable

        // Without a GroupInfo, the post's userId is used as the info id and a new GroupInfo is
        // made with GroupInfo.create. For example userId 7 with no linked info links info 7.
        long newGroupInfoId = groupInfo != null ? groupInfo.getId() : socialChallenge.userId;
        if (!Objects.equals(groupInfoId, newGroupInfoId)) { // @nullable
            changed |= updateGroupInfo((groupInfo == null ? GroupInfo.create(newGroupInfoId, null) : groupInfo));
        }

        // Without a Group2, the post's groupId serves as the group id in the same way.
        long newGroup2Id = group2 != null ? group2.getId() : socialChallenge.groupId;
        if (!Objects.equals(group2Id, newGroup2Id)) { // @nullable
            changed |= updateGroup((group2 == null ? Group2.create(newGroup2Id, null) : group2));
        }

        return changed;
    }

    /**
     * Merges one page of server achievements into storage. On a complete page, where total equals
     * count, the bound achievements updated at or after lastTimeReference are seeded as
     * candidates. Live items update their cached or stored copy, or a new one is created; deleted
     * items that exist in storage are added as candidates. The loop at the end calls commit on
     * every candidate left unmatched. The newest updatedAt is recorded as achievementsSyncedAt
     * only for a complete page.
     */
    boolean updateAchievements(PageList<Achievement> page, Long lastTimeReference) {
        boolean changed = false;
        if (page != null) {
            // A partial page cannot show what is missing, so nothing is seeded and only page items
            // and deleted stored items become candidates.
            boolean isPageComplete = page.total == page.count;
            LongSparseArray<AchievementCache> itemCaches = new LongSparseArray<>();
            if (isPageComplete) {
                for (AchievementCache each : achievements) {
                    // Items older than the reference are left out of the candidates and so are
                    // never touched by the final loop.
                    if (lastTimeReference != null && each.getUpdatedAt() < lastTimeReference) {
                        continue;
                    }
                    itemCaches.put(each.getId(), each);
                }
            }

            Long lastTime = lastTimeReference;
            for (Achievement each : page.items) {
                long itemId = each.id;
                int index = itemCaches.indexOfKey(itemId);
                if (each.deletedAt == null) { // If the item is not deleted
                    AchievementCache item = null;
                    if (index >= 0) { // If we can find it from caches
                        // A matched live item is removed from the candidates so the final loop
                        // skips it.
                        item = itemCaches.valueAt(index);
                        itemCaches.removeAt(index);
                    } else { // If we can't find it from caches
                        item = AchievementCache.findById(itemId);
                    }
                    if (item != null) {
                        changed |= item.updateFrom(each, this, false);
                    } else {
                        item = AchievementCache.fromSocialAchievement(each, this, false);
                        changed |= item != null;
                    }
                } else { // If the item is deleted
                    if (index < 0) { // If the item is not in caches
                        AchievementCache cache = AchievementCache.findById(each.id);
                        if (cache != null) { // If the item is in storage
                            itemCaches.put(cache.getId(), cache);
                        }
                    }
                }
                // lastTime becomes the largest of the reference and every item's updatedAt,
                // deleted items included. With reference null and items at 10, 30 and 20 it ends
                // at 30.
                if (lastTime == null || each.updatedAt > lastTime) { // @nullable
                    lastTime = each.updatedAt;
                }
            }

            for (int i = 0; i < itemCaches.size(); ++i) {
                AchievementCache each = itemCaches.valueAt(i);
                changed |= each.commit();
            }

            if (isPageComplete && lastTime != null && !Objects.equals(achievementsSyncedAt, lastTime)) {
                this.setAchievementsSyncedAt(lastTime);
            }
        }

        // Whenever any child changed, a null task is queued, the same call save makes.
        if (changed) {
            addTransactionTask(null);
        }

        return changed;
    }

    void setCommentsSyncedAt(Long value) {
        addTransactionTask(new TransactionTask<ChallengeRecord>() {
            @Override
            public void execute(io.realm.Realm realm, final ChallengeRecord model) {
                model.setCommentsSyncedAt(value); // @nullable
            }
        });
    }

    /**
     * Follows the same merge as updateAchievements for comments. Candidates left at the end are
     * those cached comments missing from a complete page plus deleted comments found in storage,
     * and each one gets delete; items updated before lastTimeReference are not candidates.
     */
    boolean updateComments(PageList<Comment> page, Long lastTimeReference) {
        boolean changed = false;
        if (page != null) {
            // Only a complete page seeds candidates from the bound comments, so a partial page
            // never causes an unlisted comment to be deleted.
            boolean isPageComplete = page.total == page.count;
            LongSparseArray<CommentItem> itemCaches = new LongSparseArray<>();
            if (isPageComplete) {
                for (CommentItem each : comments) {
                    if (lastTimeReference != null && each.getUpdatedAt() < lastTimeReference) {
                        continue;
                    }
                    itemCaches.put(each.getId(), each);
                }
            }

            Long lastTime = lastTimeReference;
            for (Comment each : page.items) {
                long itemId = each.id;
                int index = itemCaches.indexOfKey(itemId);
                if (each.deletedAt == null) { // If the item is not deleted
                    CommentItem item = null;
                    if (index >= 0) { // If we can find it from caches
                        item = itemCaches.valueAt(index);
                        itemCaches.removeAt(index);
                    } else { // If we can't find it from caches
                        item = CommentItem.findById(itemId);
                    }
                    if (item != null) {
                        // Comments are created and updated with a null second argument and this
                        // challenge as the third.
                        changed |= item.updateFrom(each, null, this);
                    } else {
                        item = CommentItem.create(each, null, this);
                        changed |= item != null;
                    }
                } else { // If the item is deleted
                    if (index < 0) { // If the item is not in caches
                        CommentItem cache = CommentItem.findById(each.id);
                        if (cache != null) { // If the item is in storage
                            itemCaches.put(cache.getId(), cache);
                        }
                    }
                }
                // Tracks the newest updatedAt, which becomes commentsSyncedAt only when the page
                // is complete and the value differs.
                if (lastTime == null || each.updatedAt > lastTime) { // @nullable
                    lastTime = each.updatedAt;
                }
            }

            for (int i = 0; i < itemCaches.size(); ++i) {
                CommentItem each = itemCaches.valueAt(i);
                changed |= each.delete();
            }

            if (isPageComplete && lastTime != null && !Objects.equals(commentsSyncedAt, lastTime)) {
                this.setCommentsSyncedAt(lastTime);
            }
        }

        if (changed) {
            addTransactionTask(null);
        }

        return changed;
    }

    void setMissionsSyncedAt(Long value) {
        addTransactionTask(new TransactionTask<ChallengeRecord>() {
            @Override
            public void execute(io.realm.Realm realm, final ChallengeRecord model) {
                model.setMissionsSyncedAt(value); // @nullable
            }
        });
    }

    /**
     * Queues one task that removes every stored mission, achievement and comment of the record and
     * then the record itself. It always returns true, and the wrapper's fields keep their old
     * values.
     */
    public boolean clearChildren() {
        addTransactionTask(new TransactionTask<ChallengeRecord>() {
            @Override
            public void execute(final io.realm.Realm realm, final ChallengeRecord model) {
                model.getMissions().deleteAllFromRealm(); // missions
                model.getAchievements().deleteAllFromRealm(); // achievements
                model.getComments().deleteAllFromRealm(); // comments
                model.deleteFromRealm();
            }
        });

        return true;
    }

    /**
     * Follows the same merge as updateAchievements for missions. Candidates that no live page item
     * matched (cached missions absent from a complete page, and deleted missions found in storage)
     * get save at the end, and missionsSyncedAt moves to the newest updatedAt only on a complete
     * page.
     */
    boolean updateMissions(PageList<Task> page, Long lastTimeReference) {
        boolean changed = false;
        if (page != null) {
            boolean isPageComplete = page.total == page.count;
            LongSparseArray<MissionProxy> itemCaches = new LongSparseArray<>();
            if (isPageComplete) {
                for (MissionProxy each : missions) {
                    // A mission updated before the reference is not a candidate, so the final loop
                    // leaves it alone even when the page omits it.
                    if (lastTimeReference != null && each.getUpdatedAt() < lastTimeReference) {
                        continue;
                    }
                    itemCaches.put(each.getId(), each);
                }
            }

            Long lastTime = lastTimeReference;
            for (Task each : page.items) {
                long itemId = each.id;
                int index = itemCaches.indexOfKey(itemId);
                if (each.deletedAt == null) { // If the item is not deleted
                    MissionProxy item = null;
                    if (index >= 0) { // If we can find it from caches
                        item = itemCaches.valueAt(index);
                        itemCaches.removeAt(index);
                    } else { // If we can't find it from caches
                        // A live mission missing from the bound list is looked up by id before a
                        // new one is created, so missions already stored under another challenge
                        // are updated rather than duplicated.
                        item = MissionProxy.findById(itemId);
                    }
                    if (item != null) {
                        changed |= item.updateFrom(each, this, false);
                    } else {
                        item = MissionProxy.create(each, this, false);
                        changed |= item != null;
                    }
                } else { // If the item is deleted
                    if (index < 0) { // If the item is not in caches
                        MissionProxy cache = MissionProxy.findById(each.id);
                        if (cache != null) { // If the item is in storage
                            itemCaches.put(cache.getId(), cache);
                        }
                    }
                }
                if (lastTime == null || each.updatedAt > lastTime) { // @nullable
                    lastTime = each.updatedAt;
                }
            }

            for (int i = 0; i < itemCaches.size(); ++i) {
                MissionProxy each = itemCaches.valueAt(i);
                changed |= each.save();
            }

            if (isPageComplete && lastTime != null && !Objects.equals(missionsSyncedAt, lastTime)) {
                this.setMissionsSyncedAt(lastTime);
            }
        }

        // Queued only when something changed, so an unchanged page adds no task.
        if (changed) {
            addTransactionTask(null);
        }

        return changed;
    }

    /**
     * These list getters return a new list each time, so callers can reorder or trim it without
     * affecting this challenge; the elements themselves are shared.
     */
    public ArrayList<AchievementCache> getAchievements() {
        return new ArrayList<>(achievements);
    }

    public ArrayList<NodeFactory> getNodes() {
        return new ArrayList<>(nodes);
    }

    public ArrayList<CommentItem> getCommentItems() {
        return new ArrayList<>(comments);
    }

    /**
     * May be null when the challenge has no cover.
     */
    public MediaFile getImage() {
        return cover;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public Long getExpiredAt() {
        return expiredAt;
    }

    public Long getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public MissionGrid getMissionGrid() {
        return missionGrid;
    }

    public ArrayList<MissionProxy> getMissions() {
        return new ArrayList<>(missions);
    }

    /**
     * String.valueOf turns a null groupId into the text "null" before it is passed to
     * Challenges.combine.
     */
    public String getCombinedId() {
        String groupIdTxt = String.valueOf(this.groupId);
        String posterIdTxt = String.valueOf(this.id);
        return Challenges.combine(groupIdTxt, posterIdTxt);
    }

    public String getTitle() {
        return title;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean isOwn() {
        return owned;
    }

    /**
     * Registers the challenge with the current PLIThread without a write of its own, so it rebinds
     * its missions, achievements and comments when the thread commits, as the update methods do
     * after a child changed. Always returns true.
     */
    public boolean save() {
        addTransactionTask(null);
        return true;
    }

    /**
     * Counts a comment added on this object only; a rebind resets it to the stored comments.
     */
    public void incrementCommentCount() {
        // Affects only this object, never the stored record.
        commentCount++;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns the same MissionGrid instance as getMissionGrid.
     */
    public MissionGrid getBoard() {
        return getMissionGrid();
    }

    /**
     * The challenge's web address, which getCombinedId builds.
     */
    public String getShareLink() {
        return getCombinedId();
    }

    @Override
    public String toString() {
        // Formatter prints "null" for a null userId or groupId under %d, so a challenge with no
        // group still formats.
        return String.format(Locale.ENGLISH,
                "challenge[id: %d, userId: %d, groupId: %d, title: %s, isOwn: %b]", getId(), getUserId(), getGroupId(), getTitle(), isOwn());
    }
}
