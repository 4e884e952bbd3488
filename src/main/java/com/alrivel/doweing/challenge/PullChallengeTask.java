/*
 * Copies the fetched post into the caller's challenge object on a background thread, then posts
 * PullChallengeLogTask.
 */
package com.alrivel.doweing.challenge;

import app.api.model.Post;
import com.alrivel.doweing.util.ThreadChecker;

class PullChallengeTask extends BackgroundTask {

    final PullChallengeCallback callback;
    final Post post;

    PullChallengeTask(PullChallengeCallback callback, Post post) {
        this.callback = callback;
        this.post = post;
    }

    @Override
    public void run() {
        final ThreadChecker.Logger logger = ThreadChecker.getLogger();
        // Unlike the other tasks, this one does not check the return of updateFrom and calls
        // neither notifyChanged nor save.
        callback.challenge.updateFrom(post, null, null);
        postToMainThread(new PullChallengeLogTask(this, logger));
    }
}
