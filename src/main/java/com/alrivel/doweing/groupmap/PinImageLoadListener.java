/*
 * Completes the image load that PinImageConnectionReceiver starts. A loaded bitmap goes to the
 * fragment's checkIn with the stored connection state, a failure takes the receiver's no-bitmap
 * path, and start or cancel events do nothing.
 */
package com.alrivel.doweing.groupmap;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.util.ImageLoaderManager;

class PinImageLoadListener implements ImageLoaderManager.LoadingListener<GroupMedia, ImageView> {
    final PinImageConnectionReceiver receiver;
    /**
     * This holds the connection state captured when the receiver was called, so the check-in uses
     * that state rather than the state at load completion.
     */
    final boolean connected;

    PinImageLoadListener(PinImageConnectionReceiver pr, boolean nt) {
        receiver = pr;
        connected = nt;
    }

    @Override
    public void onLoadingStarted(GroupMedia certificate, ImageView imageView, boolean isCancelled) {

    }

    @Override
    public void onLoadingFailed(GroupMedia certificate, ImageView imageView, boolean isCancelled) {
        receiver.fragment.groupMapItems.remove(receiver.pin.getId());
        receiver.fragment.checkIn(receiver.pin, connected, null);
    }

    @Override
    public void onLoadingComplete(GroupMedia certificate, ImageView imageView, Bitmap bitmap, boolean isCancelled) {
        // Unlike the failure path, success does not remove the pin's groupMapItems entry first.
        receiver.fragment.checkIn(receiver.pin, connected, bitmap);
    }

    /**
     * A cancelled load never reaches checkIn from this listener.
     */
    @Override
    public void onLoadingCancelled(GroupMedia certificate, ImageView imageView, boolean isCancelled) {

    }
}
