/*
 * Supplies ViewPager pages, one per MissionItem, each showing the mission's image, title, distance
 * and an action label styled by whether the mission has a start time. instantiateItem inflates and
 * binds a page and records a rebind Runnable under its position, and destroyItem drops it.
 * release() then refreshes an open detail dialog and re-runs bindMissionState only for pages that
 * still exist. The per-page click listeners hold the adapter and reach back into detailDialog,
 * listener and bindMissionState, which is why those members are package-visible.
 */
package com.alrivel.doweing.fragment.group.item;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.MissionProxy;
import com.alrivel.doweing.fragment.group.MissionDetailDialog;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GroupSharingPagerAdapter extends PagerAdapter {
    private final List<MissionItem> missions;
    /**
     * Set by MissionDetailClickListener on each page tap and null until then; release() skips it
     * while it is null or not showing.
     */
    MissionDetailDialog detailDialog = null;
    MissionSelectListener listener;
    private AutoScaler imageLoader;
    private ImageLoaderManager imageCache;
    /**
     * Rebind actions keyed by page position; an entry lives from instantiateItem to destroyItem
     * for that position, and a repeated position replaces the older entry.
     */
    private HashMap<Integer, Runnable> pendingActions = new HashMap<>();

    public interface MissionSelectListener {
        void onMissionSelected(MissionProxy item);
    }

    public GroupSharingPagerAdapter(ViewPager pager, List<MissionItem> missions, MissionSelectListener listener) {
        this.imageLoader = new AutoScaler(pager.getContext(), 1080, 1920, 0);
        // In layout-editor preview no cache is fetched and imageCache stays null, which
        // instantiateItem checks before using it.
        if (!pager.isInEditMode()) {
            this.imageCache = ImageLoaderManager.getInstance();
        }
        this.missions = missions;
        this.listener = listener;
    }

    /**
     * Formats GroupViewManager's distance: 850 gives "850.00 m", 2500 gives "2.50 km", and -1 or
     * anything lower gives "?? km".
     */
    private static String formatDistance(MissionProxy proxy) {
        float distance = GroupViewManager.distanceOf(proxy);
        return (distance > -1)
                ? (distance < 1000)
                ? String.format(Locale.getDefault(), "%.2f m", distance)
                : String.format(Locale.getDefault(), "%.2f km", distance / 1000)
                : "?? km";
    }

    /**
     * Shared by the first bind, release() and both dialog callbacks: a mission with a start time
     * gets gray text and stroke, and one without gets the primary color.
     */
    void bindMissionState(final TextView description, final TextView action, MissionProxy mission) {
        description.setText("徽章．" + formatDistance(mission));
        int backgroundRes;
        if (mission.getStartTime() != null) {
            action.setTextColor(action.getContext().getResources().getColor(R.color.dw_gray3));
            backgroundRes = R.drawable.rectangle_stroke_3_gary_3_corners_14;
        } else {
            action.setTextColor(action.getContext().getResources().getColor(R.color.dw_primary));
            backgroundRes = R.drawable.rectangle_stroke_3_primary_corners_14;
        }
        action.setBackgroundResource(backgroundRes);
    }

    @Override
    public int getCount() {
        return missions.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Context context = container.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.view_mission_small, container, false);
        imageLoader.scaleView(view);

        ViewGroup parent;
        // Turns off clipping on the pager's own parent so page content may draw beyond the pager's
        // bounds; skipped when the container has no parent.
        if ((parent = (ViewGroup) container.getParent()) != null) {
            parent.setClipChildren(false);
        }

        final FNCropImageView avatar = view.findViewById(R.id.img_avatar);
        final TextView title = view.findViewById(R.id.txt_title);
        final TextView description = view.findViewById(R.id.txt_description);
        final TextView action = view.findViewById(R.id.txt_action);
        avatar.setCircleClip(.5f, .5f, .5f, Path.Direction.CW);

        final MissionProxy mission = missions.get(position).mission;
        Certificate certificate;
        // Short-circuit order matters: displayItem runs only when there is both an image and a
        // cache, and the default picture is used when any of the three checks fails.
        if ((certificate = mission.getImage()) == null || imageCache == null || !imageCache.displayItem(certificate, avatar)) {
            avatar.setImageResource(R.drawable.default_image_background);
        }

        title.setText(mission.getTitle());
        action.setText("集章");
        bindMissionState(description, action, mission);

        pendingActions.put(position, new Runnable() {
            @Override
            public void run() {
                bindMissionState(description, action, mission);
            }
        });

        action.setOnClickListener(new CheckInClickListener(this, mission, description, action, context));
        view.setOnClickListener(new MissionDetailClickListener(this, mission, description, action));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the Runnable keeps release() from rebinding views that have left the pager.
        pendingActions.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void release() {
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.refreshDescription();
        }
        for (Runnable r : pendingActions.values()) {
            r.run();
        }
    }
}
