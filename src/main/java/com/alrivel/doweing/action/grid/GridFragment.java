/*
 * Shows a three-column grid of every photo and video on a group's pins and opens the full-screen
 * preview at the tapped item. show() hands the group to a new fragment before navigating; onCreate
 * builds the scaler, image loader and adapter, and onCreateView sets up the action bar and grid,
 * then asks GroupApi.loadCached for the group's pins. The pins listener rebuilds the shared items
 * list, which the adapter reads for its count and bindings and copies into an array when a cell is
 * tapped.
 */
package com.alrivel.doweing.action.grid;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.action.dialog.PreviewItem;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.callback.PinReloadListener;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;

/**
 * Grid of every photo and video on a group's pins (the grid button of PreviewFragment). A tap
 * opens the full-screen preview at that item.
 */
public class GridFragment extends BaseFragment {

    /**
     * Set only by show() before navigation; onCreateView passes it to GroupApi.loadCached and each
     * tap passes it on to PreviewFragment.
     */
    private Group3 group;
    private AutoScaler scalingLayout;
    private ImageLoaderManager imageLoader;
    /**
     * Written only by pinsListener, which clears and refills it, and read by the adapter; each
     * item's first constructor argument is its index in this list.
     */
    private final ArrayList<PreviewItem> items = new ArrayList<>();
    private GridAdapter adapter;

    /**
     * replaceRoot goes straight to FragmentNavigator.show.
     */
    public static void show(boolean replaceRoot, Group3 group) {
        GridFragment fragment = new GridFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once here and applied to each cell as onCreateViewHolder inflates it.
        scalingLayout = new AutoScaler(requireContext(), 1080, 1920, 0);
        imageLoader = ImageLoaderManager.getInstance();
        adapter = new GridAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to portrait and keeps the drawer closed while the grid is shown.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setBackgroundEnabled(true, getResources().getColor(R.color.dw_gray1));
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.ic_basic_close_dk_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                onClose();
            }
        });
        actionBar.setTitle(getString(R.string.point_media_title), getResources().getColor(R.color.dw_white), Gravity.CENTER, null);
        actionBar.apply();

        RecyclerView grid = new RecyclerView(requireContext());
        grid.setBackgroundColor(getResources().getColor(R.color.dw_gray1));
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        grid.setAdapter(adapter);

        // Called after the adapter is attached, so the listener's notifyDataSetChanged reaches the
        // grid; until the result arrives the grid is empty.
        GroupApi.loadCached(group, null, pinsListener);
        return grid;
    }

    /**
     * The stored pins of the group, each pin's photos then videos, numbered per pin as the map
     * screens number a pin's media.
     */
    private final PinReloadListener<Group3> pinsListener = new PinReloadListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> pins) {
            ThreadChecker.checkMainThread();
            // Results that come after the fragment is detached, or with an error, are dropped,
            // leaving the grid as it was.
            if (!isAdded() || error != null) return;

            items.clear();
            for (Pin pin : pins) {
                // Photos come before videos; for a pin with 2 certificates and 1 video the labels
                // end in (1/3) and (2/3) for the photos and (3/3) for the video.
                ArrayList<GroupMedia> medias = new ArrayList<>();
                medias.addAll(pin.getCertificates());
                medias.addAll(pin.getVideos());
                // name stays null when the pin has no creator id or GroupInfo.find returns
                // nothing.
                GroupInfo creator = pin.getCreatorId() != null ? GroupInfo.find(pin.getCreatorId()) : null;
                String name = creator != null ? creator.getName() : null;
                for (int i = 0; i < medias.size(); i++) {
                    GroupMedia media = medias.get(i);
                    String time = TimeUtils.formatDate(media.getCreatedAt(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + medias.size() + ")";
                    // items.size() before the add gives a running index across pins: after a first
                    // pin with 3 media, the second pin's first media gets index 3.
                    items.add(new PreviewItem(items.size(), name, time, pin.getCaption(), pin.getLocation(), media, false));
                }
            }
            // A full refresh, since the whole list was rebuilt.
            adapter.notifyDataSetChanged();
        }
    };

    private class GridAdapter extends RecyclerView.Adapter<GridHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public GridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_gallery_media_grid_item, parent, false);
            // Scaled once at creation; recycled holders keep their scaled size.
            scalingLayout.scaleView(itemView);
            return new GridHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull GridHolder holder, int position) {
            PreviewItem item = items.get(position);
            // When displayObject returns false, the cell shows the default background instead.
            if (!imageLoader.displayObject(item.media, holder.preview)) {
                holder.preview.setImageResource(R.drawable.default_image_background);
            }
            holder.play.setImageResource(R.drawable.icon_album_video_white);
            // The play icon appears only on VIDEO items.
            holder.play.setVisibility(item.type == PreviewItem.MediaType.VIDEO ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(view -> {
                ThreadChecker.checkMainThread();
                // The position is read at tap time, not at bind time, and the preview gets an
                // array copy of all items, opening at that index.
                PreviewFragment.show(holder.getAdapterPosition(), group, false, items.toArray(new PreviewItem[0]));
            });
        }
    }

    private static class GridHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final ImageView play;

        GridHolder(@NonNull View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.iv_preview);
            play = itemView.findViewById(R.id.iv_play);
        }
    }
}
