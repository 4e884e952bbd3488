/*
 * Hosts the swipeable media preview as a navigated fragment. Its action bar shows the current
 * page's title and, when a media source is given, a button that opens the grid. show and
 * showForTarget copy the items and start position into a new instance and push it through
 * FragmentNavigator; only showForTarget registers a target that gets the final page on close.
 * onCreate builds the adapter, onCreateView wires the pager and listeners, and onDestroyView
 * releases them. The page listener writes the position field, which updateTitle and onClose read.
 */
package com.alrivel.doweing.action.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.ui.gallery.preview.PreviewPagerAdapter;
import com.alrivel.doweing.action.grid.GridFragment;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNViewPager;
import com.alrivel.doweing.widget.PieProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PreviewFragment extends BaseFragment {

    private PreviewPagerAdapter adapter;
    private AutoScaler scalingLayout;

    private FNViewPager viewPager;
    private PieProgressDialog loadingDialog;
    private ImageLoaderManager imageLoader;
    /**
     * Pages in the order they were passed; position indexes this list, not the items' own index
     * field.
     */
    private ArrayList<PreviewItem> items;

    private int position;
    private Group3 mediaSource;
    private boolean showGrid;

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
            // Storing the page keeps updateTitle and the result sent by onClose in step with what
            // the user sees.
            PreviewFragment.this.position = position;
            updateTitle();
        }
    };

    /**
     * show and showForTarget overwrite these defaults before the fragment is added.
     */
    public PreviewFragment() {
        this.imageLoader = ImageLoaderManager.getInstance();
        this.items = new ArrayList<>();

        this.position = -1;

        this.showGrid = true;
    }

    /**
     * The only entry point that sets mediaSource, so the grid button can appear only here; no
     * target is set, so closing sends no result.
     */
    public static void show(int position, Group3 mediaSource, boolean showGrid, PreviewItem... previewItems) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.position = position;
        fragment.mediaSource = mediaSource;
        fragment.showGrid = showGrid;
        for (PreviewItem item : previewItems) {
            fragment.items.addAll(Collections.singletonList(item));
        }
        FragmentNavigator.getInstance().addFragment(fragment, false);
    }

    /**
     * mediaSource stays null, so no grid button is added; onClose uses the target and requestCode
     * to deliver the final position.
     */
    public static void showForTarget(BaseFragment targetFragment, int requestCode, int position, boolean showGrid, PreviewItem... previewItems) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.position = position;
        fragment.showGrid = showGrid;
        for (PreviewItem item : previewItems) {
            fragment.items.addAll(Collections.singletonList(item));
        }
        FragmentNavigator.getInstance().addFragment(fragment, false);
    }

    @Override
    public void onClose() {
        // a page may consume the close first
        boolean consumed = false;
        // |= instead of a short-circuit releases every visible page even after one reports it
        // consumed the close; if any did, the fragment stays open and the next close tries again.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            consumed |= adapter.releaseView(viewPager.getChildAt(i));
        }
        if (consumed) return;

        if (getTargetFragment() instanceof BaseFragment) {
            // The result carries the item's own index, not the pager position: with items indexed
            // 10, 11 and 12 and the user on the third page, EXTRA_REQUEST_POSITION is 12. The
            // extra is written onto the activity's own intent.
            Intent data = requireActivity().getIntent();
            data.putExtra("EXTRA_REQUEST_POSITION", items.get(position).index);
            BaseFragment targetFragment = (BaseFragment) getTargetFragment();
            targetFragment.onFragmentResult(getTargetRequestCode(),  Activity.RESULT_OK, data);
        }
        super.onClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onCreateView, so the adapter and its items outlive view
        // recreation and are reattached to each new pager.
        scalingLayout = new AutoScaler(requireContext(), 1080, 1920, 0);
        adapter = new PreviewPagerAdapter(requireActivity(), items, scalingLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation is left to the system and the drawer is locked closed while the preview is
        // shown.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setBackgroundEnabled(true, getResources().getColor(R.color.dw_gray1));
        actionBar.setAllowIndicatorShown(false);
        // close button
        actionBar.setLeftButton(R.drawable.ic_basic_close_dk_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                onClose();
            }
        });
        // The grid button needs both the flag and a source to pass to GridFragment.show.
        if (showGrid && mediaSource != null) {
            actionBar.setRightButton(R.drawable.ic_basic_grid_dk_normal, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.checkMainThread();
                    GridFragment.show(false, mediaSource);
                }
            });
        }
        actionBar.apply();

        View content = inflater.inflate(R.layout.fragment_preview, container, false);
        scalingLayout.scaleView(content);

        viewPager = content.findViewById(R.id.vp_preview);
        viewPager.setAdapter(adapter);
        // The adapter is set before setCurrentItem so the position refers to its pages.
        // updateTitle is called directly because the listener is added after the start page is set
        // and hears nothing of it.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(pageChangeListener);
        updateTitle();

        adapter.setListener(new PreviewPagerAdapter.PreviewListener() {
            @Override
            public void onLocationClick(GeoPoint coordinate) {
                // Locale.US geo URI with four decimal places, started only when an activity
                // resolves it.
                String uriString = String.format(Locale.US, "geo:0,0?q=%.4f,%.4f", coordinate.latitude, coordinate.longitude);
                Uri gmmIntentUri = Uri.parse(uriString);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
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

        return content;
    }

    @Override
    public void onDestroyView() {
        // The adapter lives on with the fragment, so it frees all page views here and the listener
        // is taken off the pager being destroyed.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        adapter.releaseAll();
        super.onDestroyView();
    }


    private void saveImage(String url) {
        imageLoader.loadImageUrl(url, new ImageLoaderManager.ImageLoadingListener<View>() {
            @Override
            public void onLoadingStarted(String url, View view) {
                showLoading();
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                hideLoading();
                DialogHelper.showErrorDialog(requireContext(),
                        getString(R.string.title_download_image),
                        getString(R.string.alert_download_image_success_message));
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
                // A total of zero or less shows 0 percent; otherwise the long multiply keeps
                // current * 100 within range, e.g. 300 of 1200 gives 30000 / 1200 = 25.
                loadingDialog.setPercent(total > 0 ? (int) (current * 100L / total) : 0);
            }
        });
    }

    private void updateTitle() {
        // Both strings give a two-line title, either one alone becomes the single title, and
        // neither gives an empty one, all white and centred.
        PreviewItem item = adapter.getItem(position);
        if (item.title != null && item.subtitle != null) {
            getActionBar().setTitle(item.title, item.subtitle, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        } else if (item.title != null) {
            getActionBar().setTitle(item.title, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        } else if (item.subtitle != null) {
            getActionBar().setTitle(item.subtitle, getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        } else {
            getActionBar().setTitle("", getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        }
    }

    /**
     * At most one progress dialog is open; a second start while one is shown reuses it.
     */
    private void showLoading() {
        ThreadChecker.checkMainThread();
        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.showProgress();
            loadingDialog = dialog;
        }
    }

    /**
     * Nulls the field after dismissing so the next download starts from a new dialog.
     */
    private void hideLoading() {
        ThreadChecker.checkMainThread();
        if (loadingDialog != null) {
            loadingDialog.dismissProgress();
            loadingDialog = null;
        }
    }
}
