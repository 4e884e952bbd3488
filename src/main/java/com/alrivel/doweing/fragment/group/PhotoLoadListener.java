/*
 * Finishes ConnectionStatusListener's check-in handling when the pin's first photo has loaded:
 * success reports the result with the bitmap, and failure reports it without one. Start and cancel
 * events are ignored.
 */
package com.alrivel.doweing.fragment.group;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.util.ImageLoaderManager;

class PhotoLoadListener implements ImageLoaderManager.LoadingListener<GroupMedia, ImageView> {

    final ConnectionStatusListener owner;
    /**
     * The connected flag from the connection report, passed on unchanged.
     */
    final boolean checkedIn;

    PhotoLoadListener(ConnectionStatusListener owner, boolean checkedIn) {
        this.owner = owner;
        this.checkedIn = checkedIn;
    }

    @Override
    public void onLoadingComplete(GroupMedia certificate, ImageView view, Bitmap bitmap, boolean fromCache) {
        owner.fragment.handleCheckInResult(owner.pin, checkedIn, bitmap);
    }

    @Override
    public void onLoadingStarted(GroupMedia certificate, ImageView view, boolean fromCache) {}

    @Override
    public void onLoadingFailed(GroupMedia certificate, ImageView view, boolean fromCache) {
        // As in ConnectionStatusListener's fallback, failure removes the pin from checkInPinsById,
        // while success leaves it there.
        owner.fragment.checkInPinsById.remove(Long.valueOf(owner.pin.getId()));
        owner.fragment.handleCheckInResult(owner.pin, checkedIn, null);
    }

    @Override
    public void onLoadingCancelled(GroupMedia certificate, ImageView view, boolean fromCache) {}
}
