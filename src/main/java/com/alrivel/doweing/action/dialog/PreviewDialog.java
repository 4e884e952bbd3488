/*
 * Shows a full-screen, swipeable preview of an array of Certificate media inside a Dialog, opened
 * at the entry equal to the selected one. The constructor inflates and scales the layout, wraps
 * each media in a PreviewItem and hands the list to a PreviewPagerAdapter. The adapter's listener
 * sends location taps to a map app and file taps to saveImage. saveImage downloads through
 * ImageLoaderManager while a PieProgressDialog is shown; showLoading creates that dialog once and
 * hideLoading dismisses and clears it.
 */
package com.alrivel.doweing.action.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.gallery.preview.PreviewPagerAdapter;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNViewPager;
import com.alrivel.doweing.widget.PieProgressDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class PreviewDialog extends Dialog {

    private AutoScaler scalingLayout;
    private ImageView backButton;

    private FNViewPager viewPager;
    private PreviewPagerAdapter adapter;
    private PieProgressDialog loadingDialog;
    private ImageLoaderManager imageLoader;
    /**
     * Only the start of a drag matters: every page the pager holds as a child goes through
     * releaseView, not just the current one, so neighbouring pages are reset too.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
            // reset every visible page once the user starts dragging
            if (position == ViewPager.SCROLL_STATE_DRAGGING) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    adapter.releaseView(viewPager.getChildAt(i));
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    };

    public PreviewDialog(Context context, Certificate[] medias, Certificate selected) {
        super(context, R.style.FullScreenDialogBottomStyle);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_preview, null);

        // init imageLoader
        if (!content.isInEditMode()) {
            // In a layout editor preview isInEditMode is true, so imageLoader stays null and
            // saveImage must not run there.
            this.imageLoader = ImageLoaderManager.getInstance();
        }

        // The adapter gets this same scaler, so its pages are scaled by the same rules as this
        // content.
        scalingLayout = new AutoScaler(context, 1080, 1920, 0);
        scalingLayout.scaleView(content);

        backButton = content.findViewById(R.id.img_back);

        viewPager = content.findViewById(R.id.vp_preview);

        // prepare preview items
        int selectedPosition = -1;
        ArrayList<PreviewItem> items = new ArrayList<>();
        // Each item takes its array index as index, with empty title, subtitle and caption. The
        // match uses Objects.equals and the loop does not break, so with duplicates the last equal
        // entry wins. With no match selectedPosition stays -1 and the pager keeps its first page.
        for (int i = 0; i < medias.length; i++) {
            Certificate media = medias[i];
            PreviewItem item = new PreviewItem(i, "", "", "", null, media, false);
            items.add(item);
            if (Objects.equals(media, selected)) selectedPosition = i;
        }
        adapter = new PreviewPagerAdapter(null, items, scalingLayout);
        viewPager.setAdapter(adapter);
        if (selectedPosition != -1) {
            viewPager.setCurrentItem(selectedPosition);
        }
        viewPager.addOnPageChangeListener(pageChangeListener);

        // set actions
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        adapter.setListener(new PreviewPagerAdapter.PreviewListener() {
            @Override
            public void onLocationClick(GeoPoint coordinate) {
                // Locale.US keeps the decimal separator a dot, and values are rounded to four
                // places, e.g. 37.56651 becomes 37.5665. The intent is tied to one map package and
                // is started only if resolveActivity finds a handler.
                String uriString = String.format(Locale.US, "geo:0,0?q=%.4f,%.4f", coordinate.latitude, coordinate.longitude);
                Uri gmmIntentUri = Uri.parse(uriString);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(mapIntent);
                }
            }

            @Override
            public void onControlsToggle(boolean shown) {

            }

            @Override
            public void onFileClick(String url) {
                saveImage(url);
            }
        });


        setContentView(content);
    }

    private void saveImage(String url) {
        // The dialog is shown on start and hidden on completion, failure or cancellation; only
        // completion shows the download message.
        imageLoader.loadImageUrl(url, new ImageLoaderManager.ImageLoadingListener<View>() {
            @Override
            public void onLoadingStarted(String url, View view) {
                showLoading();
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                hideLoading();
                DialogHelper.showErrorDialog(getContext(),
                        getContext().getString(R.string.title_download_image),
                        getContext().getString(R.string.alert_download_image_success_message));
            }

            @Override
            public void onLoadingFailed(String s, View view) {
                hideLoading();
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                hideLoading();
            }

        }, new ImageLoaderManager.SimpleProgressListener<View>() {
            @Override
            public void onProgress(String s, View view, int current, int total) {
                // A total of zero or less means the size is unknown, so no percent is set. The
                // multiply is done in long so current * 100 cannot overflow int: 512 of 2048 gives
                // 51200 / 2048 = 25.
                if (total > 0) {
                    loadingDialog.setPercent((int) (current * 100L / total));
                }
            }
        });
    }

    /**
     * Creates the dialog only if none is open, so a repeated start does not stack a second one.
     */
    private void showLoading() {
        ThreadChecker.checkMainThread();
        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(getContext());
            dialog.showProgress();
            loadingDialog = dialog;
        }
    }

    /**
     * Clearing the field after dismissing lets the next download create a fresh dialog.
     */
    private void hideLoading() {
        ThreadChecker.checkMainThread();
        if (loadingDialog != null) {
            loadingDialog.dismissProgress();
            loadingDialog = null;
        }
    }
}
