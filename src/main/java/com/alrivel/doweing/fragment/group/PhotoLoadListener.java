package com.alrivel.doweing.fragment.group;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.util.ImageLoaderManager;

/**
 * Finishes a check-in once the pin's first photo has loaded. checkedIn holds the connection state
 * that ConnectionStatusListener received.
 */
class PhotoLoadListener implements ImageLoaderManager.LoadingListener<Certificate, ImageView> {

    final ConnectionStatusListener owner;
    final boolean checkedIn;

    PhotoLoadListener(ConnectionStatusListener owner, boolean checkedIn) {
        this.owner = owner;
        this.checkedIn = checkedIn;
    }

    @Override
    public void onImageLoaded(Certificate certificate, ImageView view, Bitmap bitmap, boolean fromCache) {
        // Unlike both failure paths, success leaves the pin in checkInPinsById.
        GroupMapFragment.handleCheckInResult(owner.fragment, owner.pin, checkedIn, bitmap);
    }

    @Override
    public void onLoadStart(Certificate certificate, ImageView view, boolean fromCache) {}

    @Override
    public void onLoadFailed(Certificate certificate, ImageView view, boolean fromCache) {
        // This is the same cleanup as the no-media path. The result is still reported, just
        // without a bitmap.
        owner.fragment.checkInPinsById.remove(Long.valueOf(owner.pin.getId()));
        GroupMapFragment.handleCheckInResult(owner.fragment, owner.pin, checkedIn, null);
    }

    @Override
    public void onLoadEnd(Certificate certificate, ImageView view, boolean fromCache) {}
}
