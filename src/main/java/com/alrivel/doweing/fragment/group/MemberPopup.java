/*
 * Shows a member's card as a focusable PopupWindow at the bottom of the parent view. The two
 * public show() overloads only choose the position and the timestamp, then pass them to the
 * private show(), which builds the views and the window. The position is the map marker's when it
 * has one, otherwise the member's stored location. describe() turns that position and time into
 * the card's second line, getting the distance from GroupViewManager.computeDistance. Each show
 * builds a new window and keeps only the newest in popup, which isShowing() and dismiss() act on.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.fragment.group.markers.MapMarker;
import com.alrivel.doweing.fragment.group.view.GroupViewManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropImageView;

import java.util.Locale;

/**
 * A member's card at the bottom of the screen: avatar, name, and where the member last was (how
 * far from the user and how long ago). With a listener the card offers "Show on map", which
 * reports the member and closes the card. A tap outside closes it.
 */
public class MemberPopup {

    /**
     * Called once with the card's member when "Show on map" is tapped, after the card has already
     * been dismissed.
     */
    public interface OnMemberActionListener {
        void onMemberAction(Member member);
    }

    private final Context context;
    private final AutoScaler scaler;
    /**
     * Null until the first show(); each later show replaces it, so dismiss() closes only the
     * newest card.
     */
    private PopupWindow popup;

    public MemberPopup(Context context, AutoScaler scaler) {
        this.context = context;
        this.scaler = scaler;
    }

    public void show(View parent, Member member, OnMemberActionListener listener) {
        com.alrivel.doweing.challenge.GeoPoint fix = member.getLocation();
        // With no stored location the position is null and the time is 0, so describe() leaves out
        // both parts.
        show(parent, member, listener, fix != null ? fix.toGeoPoint() : null, fix != null ? fix.getTime() : 0);
    }

    /**
     * The member's marker gives the position shown on the map, which may be newer than the
     * member's stored one.
     */
    public void show(View parent, Member member, OnMemberActionListener listener, MapMarker marker) {
        com.alrivel.doweing.challenge.GeoPoint fix = member.getLocation();
        // The marker's position wins even when a stored fix exists, but the time still comes from
        // the stored fix. The "ago" part can therefore be older than the position shown.
        GeoPoint position = marker != null && marker.getPosition() != null ? marker.getPosition()
                : fix != null ? fix.toGeoPoint() : null;
        show(parent, member, listener, position, fix != null ? fix.getTime() : 0);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }

    private void show(View parent, final Member member, final OnMemberActionListener listener,
                      GeoPoint position, long time) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(context.getResources().getColor(R.color.dw_white));
        card.setPadding(40, 40, 40, 40);

        FNCropImageView avatar = new FNCropImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        Certificate photo = member.getAvatar();
        // Falls back to the guest avatar when the member has no photo or when displayItem returns
        // false.
        if (photo == null || !ImageLoaderManager.getInstance().displayItem(photo, avatar)) {
            avatar.setImageResource(R.drawable.group_avatar_guest);
        }
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(150, 150);
        avatarParams.rightMargin = 40;
        card.addView(avatar, avatarParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        name.setTextColor(context.getResources().getColor(R.color.dw_gray1));
        name.setText(member.getName());
        texts.addView(name);

        TextView where = new TextView(context);
        where.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
        where.setTextColor(context.getResources().getColor(R.color.dw_gray4));
        where.setText(describe(position, time));
        texts.addView(where);
        // Width 0 with weight 1 lets the name and location column fill the space between the
        // avatar and the optional action.
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Without a listener the card gets no action, and only a tap outside closes it.
        if (listener != null) {
            TextView action = new TextView(context);
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            action.setTextColor(context.getResources().getColor(R.color.dw_primary));
            action.setPadding(30, 20, 30, 20);
            action.setText(R.string.label_show_on_map);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.onMemberAction(member);
                }
            });
            card.addView(action);
        }

        if (scaler != null) scaler.scaleView(card);

        // The final true makes the window focusable. The transparent background with outside
        // touches enabled makes a tap outside close the card.
        popup = new PopupWindow(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * "1.25 km · 5 min ago", or only the part that is known; empty when neither is.
     */
    private String describe(GeoPoint position, long time) {
        StringBuilder text = new StringBuilder();
        // -1 marks an unknown distance, and any negative result from computeDistance is treated
        // the same way, so no distance is shown.
        float distance = position != null ? GroupViewManager.computeDistance(position) : -1;
        if (distance >= 0) {
            // Below 1000 the distance is shown in whole metres, otherwise in kilometres with two
            // decimals, using the default locale's number format. For example, 850.4 gives "850 m"
            // and 1250 gives "1.25 km".
            text.append(distance < 1000 ? String.format(Locale.getDefault(), "%.0f m", distance)
                    : String.format(Locale.getDefault(), "%.2f km", distance / 1000));
        }
        // A time of 0 leaves out the relative time. The " · " separator is added only when a
        // distance comes before it, so a time on its own stands alone.
        if (time > 0) {
            if (text.length() > 0) text.append(" · ");
            text.append(TimeUtils.formatRelativeTime(context, time));
        }
        return text.toString();
    }
}
