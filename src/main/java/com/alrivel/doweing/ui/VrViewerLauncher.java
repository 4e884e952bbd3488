package com.alrivel.doweing.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alrivel.doweing.R;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.vrimageview.FNVRImageView;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The full-screen 360° viewer: loads the image at the URL (a web address or a file:// path) into
 * an FNVRImageView, which shows it in the display mode set in its settings. The close button goes
 * back.
 */
public class VrViewerLauncher extends BaseFragment {

    private static final String ARG_URL = "url";

    private FNVRImageView vrView;

    /**
     * Opens the viewer; with replaceRoot it replaces the screens shown so far.
     */
    public static void launch(boolean replaceRoot, String url) {
        VrViewerLauncher fragment = new VrViewerLauncher();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(0xFF000000);
        vrView = new FNVRImageView(requireContext());
        vrView.setFullScreen(true);
        root.addView(vrView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView close = new ImageView(requireContext());
        close.setImageResource(R.drawable.btn_nav_x_close_white);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(110, 110, Gravity.TOP | Gravity.START);
        closeParams.setMargins(30, 30, 30, 30);
        root.addView(close, closeParams);
        new AutoScaler(requireContext(), 1080, 1920, 0).scaleView(close);

        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            // Shown through the viewer, not loadImageUrl: that one also saves the picture to the
            // gallery, which only the preview's save button does.
            ImageLoaderManager.getInstance().displayImageUrlWithListener(url, vrView, new ImageLoaderManager.ImageLoadingListener<FNVRImageView>() {
                @Override
                public void onLoadingStarted(String uri, FNVRImageView view) {
                }

                @Override
                public void onLoadingComplete(String uri, FNVRImageView view, Bitmap bitmap) {
                    if (vrView == null || bitmap == null) return;
                    vrView.setImage(bitmap, bitmap.getWidth() + "x" + bitmap.getHeight());
                    vrView.refreshDisplay();
                    vrView.setControllerShown(true);
                }

                @Override
                public void onLoadingCancelled(String uri, FNVRImageView view) {
                }

                @Override
                public void onLoadingFailed(String uri, FNVRImageView view) {
                }
            }, null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        vrView = null;
        super.onDestroyView();
    }
}
