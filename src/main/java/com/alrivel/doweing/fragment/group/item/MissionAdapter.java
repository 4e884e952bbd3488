/*
 * Shows each mission as a fixed-size round image in a RecyclerView. onCreateViewHolder builds a
 * padded FrameLayout around a circle-clipped image. onBindViewHolder loads the mission image, sets
 * its opacity, asks the listener whether the position is matched, and wires the tap. The listener
 * may be null: then no ring is drawn and taps do nothing.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.List;

/**
 * The missions of the challenge action bar, one round image each. A started mission is shown at
 * full strength and the others faded; positions the listener reports as matched get a ring. The
 * list is kept by reference.
 */
public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.MissionHolder> {

    /**
     * isMatched is asked with the adapter position on each bind; onMissionClick gets the tapped
     * mission.
     */
    public interface MissionAdapterListener {
        void onMissionClick(MissionProxy mission);

        boolean isMatched(int index);
    }

    private final List<MissionProxy> missions;
    private final MissionAdapterListener listener;

    public MissionAdapter(List<MissionProxy> missions, MissionAdapterListener listener) {
        this.missions = missions;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }

    @NonNull
    @Override
    public MissionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout frame = new FrameLayout(context);
        // A 150 px square with 15 px margins; the 8 px padding insets the image so the frame's
        // ring background shows around it.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(150, 150);
        params.setMargins(15, 15, 15, 15);
        frame.setLayoutParams(params);
        frame.setPadding(8, 8, 8, 8);

        FNCropImageView image = new FNCropImageView(context);
        image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        image.setCircleClip(.5f, .5f, .5f, Path.Direction.CW);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new MissionHolder(frame, image);
    }

    @Override
    public void onBindViewHolder(@NonNull MissionHolder holder, int position) {
        final MissionProxy mission = missions.get(position);
        Certificate image = mission.getImage();
        // The default background picture is used when the mission has no image or when displayItem
        // returns false.
        if (image == null || !ImageLoaderManager.getInstance().displayItem(image, holder.image)) {
            holder.image.setImageResource(R.drawable.default_image_background);
        }
        // Missions whose getStartTime is null are drawn at 0.4 opacity, started ones at full
        // opacity.
        holder.image.setAlpha(mission.getStartTime() != null ? 1f : 0.4f);
        boolean matched = listener != null && listener.isMatched(position);
        // The background is cleared for unmatched positions because a recycled holder may still
        // carry the ring from its last position.
        if (matched) {
            holder.itemView.setBackgroundResource(R.drawable.shape_focus_ring);
        } else {
            holder.itemView.setBackground(null);
        }
        // The click listener is replaced on each bind so it captures the mission now shown, not
        // the one shown before recycling.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMissionClick(mission);
                }
            }
        });
    }

    /**
     * Keeps the image view; the ring goes on itemView, the frame around it.
     */
    static class MissionHolder extends RecyclerView.ViewHolder {
        final FNCropImageView image;

        MissionHolder(View itemView, FNCropImageView image) {
            super(itemView);
            this.image = image;
        }
    }
}
