package com.alrivel.doweing.groupmap;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.util.ImageLoaderManager;

/**
 * Passes the connectivity captured when the load began to updatePinImage.
 */
class PinImageLoadListener implements ImageLoaderManager.LoadingListener<Certificate, ImageView> {
    final PinImageConnectionReceiver receiver;
    final boolean connected;

    PinImageLoadListener(PinImageConnectionReceiver pr, boolean nt) {
        receiver = pr;
        connected = nt;
    }

    /**
     * Start and cancel are ignored, so a cancelled load leaves the pin image as it was.
     */
    @Override
    public void onLoadingStarted(Certificate certificate, ImageView imageView, boolean isCancelled) {

    }

    @Override
    public void onLoadingFailed(Certificate certificate, ImageView imageView, boolean isCancelled) {
        // On failure, the pin's groupMapItems entry is dropped and the pin is drawn without a
        // bitmap, the same as when it has no media.
        receiver.fragment.groupMapItems.remove(receiver.pin.getId());
        receiver.fragment.updatePinImage(receiver.pin, connected, null);
    }

    @Override
    public void onLoadingComplete(Certificate certificate, ImageView imageView, Bitmap bitmap, boolean isCancelled) {
        receiver.fragment.updatePinImage(receiver.pin, connected, bitmap);
    }

    @Override
    public void onLoadingCancelled(Certificate certificate, ImageView imageView, boolean isCancelled) {

    }
}
