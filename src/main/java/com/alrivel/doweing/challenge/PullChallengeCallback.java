/*
 * Receives the server's challenge data for updateChallenge. On success a PullChallengeTask on a
 * RealmThread updates the caller's challenge object and reports through PullChallengeLogTask. A
 * failure reaches the listener at once with a null result.
 */
package com.alrivel.doweing.challenge;

import app.social.Challenges;
import app.api.model.ApiError;
import app.api.model.Post;
import com.alrivel.doweing.challenge.callback.BadgeSeriesResultCallback;

class PullChallengeCallback implements Challenges.ChallengeListener {

    final Challenge challenge;
    final BadgeSeriesResultCallback listener;

    PullChallengeCallback(Challenge challenge, BadgeSeriesResultCallback listener) {
        this.challenge = challenge;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, Post post, ApiError error) {
        if (success) {
            new RealmThread(new PullChallengeTask(this, post)).start();
        } else {
            listener.onResult(com.alrivel.doweing.api.ApiError.of(error), null);
        }
    }
}
