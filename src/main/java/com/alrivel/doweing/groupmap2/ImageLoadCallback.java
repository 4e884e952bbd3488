/*
 * Image-load listener for a pin's first media item, created by ConnectivityImageLoader; it checks
 * the pin in with the connection state captured when the listener was made.
 */
package com.alrivel.doweing.groupmap2;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.util.ImageLoaderManager;

class ImageLoadCallback implements ImageLoaderManager.LoadingListener<GroupMedia, ImageView> {
    final ConnectivityImageLoader loader;
    final boolean connected;

    ImageLoadCallback(ConnectivityImageLoader loader, boolean connected) {
        this.loader = loader;
        this.connected = connected;
    }

    @Override
    public void onLoadingStarted(GroupMedia source, ImageView v, boolean fromCache) {

    }

    @Override
    public void onLoadingFailed(GroupMedia source, ImageView v, boolean fromInternet) {
        // On failure the pin leaves activeMembers and is checked in with no bitmap, the same path
        // taken when no load starts.
        loader.fragment.activeMembers.remove(loader.pin.getId());
        loader.fragment.checkInPin(loader.pin, connected, null);
    }

    @Override
    public void onLoadingComplete(GroupMedia source, ImageView v, Bitmap bitmap, boolean fromInternet) {
        // A successful load checks in with the bitmap and leaves activeMembers unchanged; the
        // started and cancelled events do nothing.
        loader.fragment.checkInPin(loader.pin, connected, bitmap);
    }

    @Override
    public void onLoadingCancelled(GroupMedia source, ImageView v, boolean fromInternet) {

    }
}
