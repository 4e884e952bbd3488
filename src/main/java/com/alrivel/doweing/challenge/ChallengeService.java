package com.alrivel.doweing.challenge;

import app.social.Achievements;
import app.social.Challenges;
import app.social.sdk.core.Comments;
import app.social.sdk.core.Missions;
import app.api.model.ApiError;
import app.api.model.Post;
import app.sdk.core.social.request.RequestOptions;
import com.alrivel.doweing.challenge.callback.AwardCallback;
import com.alrivel.doweing.challenge.callback.BadgeResultCallback;
import com.alrivel.doweing.challenge.callback.BadgeSeriesResultCallback;
import com.alrivel.doweing.challenge.callback.DeleteCommentListener;
import com.alrivel.doweing.challenge.callback.FinishMissionListener;
import com.alrivel.doweing.challenge.callback.NewCommentListener;
import com.alrivel.doweing.challenge.callback.RedeemAchievementListener;
import com.alrivel.doweing.util.ThreadChecker;

/**
 * Static entry points for challenge server calls. Each method checks its arguments before sending
 * anything and runs the request on executor(). On success, the local store is updated on a
 * RealmThread and the listener is then called through postToMainThread.
 */
public class ChallengeService extends ApiBase {

    static final String TAG = "g";

    /**
     * Pull a latest data of certain challenge from server, and you will get it from the callback
     * parameter: `result`.
     *
     * @param id       The ID of the challenge.
     * @param listener Callback with parsed instance of the challenge.
     */
    public static void pullChallenge(final long id,
                                     final BadgeSeriesResultCallback<Challenge> listener) {
        // The listener is checked before any request is made, so a missing callback fails at the
        // call site and never inside a later SDK callback.
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // the same timeout options are used for missions, achievements and comments
        RequestOptions.RequestOptionsBuilder childBuilder = new RequestOptions.RequestOptionsBuilder();
        childBuilder.setTimeout(10000);
        final RequestOptions childOptions = childBuilder.build();
        RequestOptions.RequestOptionsBuilder builder = new RequestOptions.RequestOptionsBuilder();
        builder.put("missions", childOptions);
        builder.put("achievements", childOptions);
        builder.put("comments", childOptions);
        final RequestOptions options = builder.build();
        // The nested options give missions, achievements and comments one shared timeout of 10000
        // for this fetch.
        Challenges.getChallenge(String.valueOf(id), options, new Challenges.ChallengeListener() {
            @Override
            public void onResult(boolean success, final Post post, final ApiError error) {
                // On success, the post is merged on a RealmThread and reported on the main thread.
                // On failure, the listener is called directly on the thread that delivers the SDK
                // result, with a null challenge.
                if (success) {
                    new RealmThread(new BackgroundTask() {
                        @Override
                        public void run() {
                            final ThreadChecker.Logger logger = ThreadChecker.getLogger();
                            // Upsert by id: an existing local row is updated in place, otherwise a
                            // new one is created from the post. The returned instance may differ
                            // from any the caller already holds.
                            Challenge p = Challenge.findById(id);
                            if (p != null) {
                                p.updateFrom(post, null, null);
                            } else {
                                p = Challenge.create(post, null, null);
                            }
                            final Challenge result = p;
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    logger.log(TAG, "pullChallenge: challenge: " +
                                            String.valueOf(result));
                                    // A null error is how every listener here signals success.
                                    listener.onResult(null, result);
                                }
                            });
                        }
                    }).start();
                } else {
                    listener.onResult(com.alrivel.doweing.api.ApiError.of(error), null);
                }
            }
        }, executor());
    }

    /**
     * Start a certain mission of a challenge.
     *
     * @param challenge The target challenge.
     * @param mission   The target mission.
     */
    public static <T1 extends Challenge, T2 extends MissionProxy> void startChallengeMission(
            T1 challenge, T2 mission, BadgeResultCallback<T1, T2> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The id is sent as a decimal string, for example 42 becomes "42". The mission is changed
        // locally only after the server confirms, in StartMissionTask.
        Missions.startMission(String.valueOf(mission.getId()),
                new StartMissionCallback(mission, challenge, listener), executor());
    }

    /**
     * Finish a certain mission of a challenge.
     *
     * @param challenge The target challenge.
     * @param mission   The target mission.
     */
    public static <T1 extends Challenge, T2 extends MissionProxy> void finishChallengeMission(
            T1 challenge, T2 mission, FinishMissionListener<T1, T2> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (mission == null) {
            throw new IllegalArgumentException("mission == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The mission is changed locally only after the server confirms, in FinishMissionTask. On
        // failure the listener gets a null mission.
        Missions.finishMission(String.valueOf(mission.getId()),
                new FinishMissionCallback(mission, challenge, listener), executor());
    }

    /**
     * Receive a certain achievement of a challenge.
     *
     * @param challenge   The target challenge.
     * @param achievement The target achievement.
     */
    public static <T1 extends Challenge, T2 extends AchievementCache> void receiveChallengeAchievement(
            T1 challenge, T2 achievement, AwardCallback<T1, T2> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (achievement == null) {
            throw new IllegalArgumentException("achievement == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The local achievement is updated only after the server confirms, in
        // ReceiveAchievementTask.
        Achievements.startAchievement(String.valueOf(achievement.getId()),
                new ReceiveAchievementCallback(achievement, challenge, listener), executor());
    }

    /**
     * Redeem a certain achievement of a challenge.
     *
     * @param challenge   The target challenge.
     * @param achievement The target achievement.
     */
    public static <T1 extends Challenge, T2 extends AchievementCache> void redeemChallengeAchievement(
            T1 challenge, T2 achievement, RedeemAchievementListener<T1, T2> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (achievement == null) {
            throw new IllegalArgumentException("achievement == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The local achievement is updated only after the server confirms, in
        // RedeemAchievementTask.
        Achievements.finishAchievement(String.valueOf(achievement.getId()),
                new RedeemAchievementCallback(achievement, challenge, listener), executor());
    }

    /**
     * Delete a certain comment of a challenge.
     *
     * @param challenge The target challenge.
     * @param comment   The target comment.
     */
    public static <T1 extends Challenge, T2 extends CommentItem> void deleteChallengeComment(
            T1 challenge, T2 comment, DeleteCommentListener<T1, T2> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The local row is removed only after the server confirms, in DeleteCommentTask.
        Comments.deleteComment(String.valueOf(comment.getId()),
                new DeleteCommentCallback(comment, challenge, listener), executor());
    }

    /**
     * Pull a latest data of certain challenge from server for updating, and you will get it from
     * the callback parameter: `result`.
     *
     * @param challenge The challenge to update.
     * @param listener  Callback with parsed challenge instance updated.
     * @see #queryChallenge to get non updated data with local database.
     */
    public static <T extends Challenge> void updateChallenge(final T challenge,
                                             final BadgeSeriesResultCallback<T> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // The id is read once here. The caller's instance is kept in the callback so that this
        // same object is updated.
        final long id = challenge.getId();
        // the same timeout options are used for missions, achievements and comments
        RequestOptions.RequestOptionsBuilder childBuilder = new RequestOptions.RequestOptionsBuilder();
        childBuilder.setTimeout(10000);
        final RequestOptions childOptions = childBuilder.build();
        RequestOptions.RequestOptionsBuilder builder = new RequestOptions.RequestOptionsBuilder();
        builder.put("missions", childOptions);
        builder.put("achievements", childOptions);
        builder.put("comments", childOptions);
        final RequestOptions options = builder.build();
        // Unlike pullChallenge, there is no lookup by id. The instance that was passed in is
        // updated and returned, so the caller's reference reflects the server data.
        Challenges.getChallenge(String.valueOf(id), options,
                new PullChallengeCallback(challenge, listener), executor());
    }

    /**
     * Add a comment on a certain challenge.
     *
     * @param challenge The target challenge.
     * @param text      The text content of the comment.
     */
    public static <T extends Challenge> void newChallengeComment(T challenge, String text,
                                                 NewCommentListener<T> listener) {
        if (challenge == null) {
            throw new IllegalArgumentException("challenge == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        final long challengeId = challenge.getId();
        // The text is not checked here. The challenge id is captured so the callback can log it.
        Comments.createComment(null, null, String.valueOf(challengeId), text,
                new NewCommentCallback(challenge, challengeId, listener), executor());
    }

    /**
     * Query a certain challenge with local database.
     *
     * @param id       The ID of the challenge.
     * @param listener Callback with parsed instance of the challenge.
     */
    public static void queryChallenge(final long id,
                                      final BadgeSeriesResultCallback<Challenge> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        // Reads the local database only and makes no request. The lookup runs on a RealmThread and
        // the result is delivered on the main thread.
        new RealmThread(new BackgroundTask() {
            @Override
            public void run() {
                final ThreadChecker.Logger logger = ThreadChecker.getLogger();
                final Challenge result = Challenge.findById(id);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.log(TAG, "queryChallenge: challenge: " + String.valueOf(result));
                        if (result != null) {
                            listener.onResult(null, result);
                        } else {
                            // A missing row is reported as ApiError.of(-2010) with a null
                            // challenge. The listener never receives a null error together with a
                            // null result.
                            listener.onResult(com.alrivel.doweing.api.ApiError.of(
                                    -2010
                            ), null);
                        }
                    }
                });
            }
        }).start();
    }

    public static void getChallenge(long id, BadgeSeriesResultCallback<Challenge> listener) {
        pullChallenge(id, listener);
    }

    public static <T1 extends Challenge, T2 extends MissionProxy> void startMission(
            T1 challenge, T2 mission, BadgeResultCallback<T1, T2> listener) {
        startChallengeMission(challenge, mission, listener);
    }

    public static <T1 extends Challenge, T2 extends MissionProxy> void collectMission(
            T1 challenge, T2 mission, FinishMissionListener<T1, T2> listener) {
        finishChallengeMission(challenge, mission, listener);
    }

    public static <T1 extends Challenge, T2 extends AchievementCache> void collectAchievement(
            T1 challenge, T2 achievement, AwardCallback<T1, T2> listener) {
        receiveChallengeAchievement(challenge, achievement, listener);
    }
}
