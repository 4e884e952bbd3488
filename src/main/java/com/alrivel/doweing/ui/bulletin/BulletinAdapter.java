/*
 * Keeps a sorted copy of a group's bulletins and serves it both as a ListView adapter and as the
 * owner of the PopupWindow that holds that list under the action bar. setItems sorts, refreshes,
 * and opens or closes the popup; open builds a new header, list and popup each time it shows. The
 * popup's dismiss listener uses closingQuietly to tell a user close (minimize button, touch
 * outside) from a close by clear or an empty update, and only the first reaches the
 * MinimizeListener.
 */
package com.alrivel.doweing.ui.bulletin;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * The group's bulletins (announcements), newest first, in a list that opens under the action bar
 * whenever the screen hands it the bulletins. Minimizing the list (its button, or a tap outside)
 * closes it and tells the listener, so the screen can show its bulletin-board button.
 */
public class BulletinAdapter extends BaseAdapter {

    public interface MinimizeListener {
        void onMinimize();
    }

    private final Context context;
    private final Group2 group;
    private final FNActionBar actionBar;
    private final AutoScaler scaler;
    /**
     * Newest first after each setItems; getCount, getItem and getView read it directly.
     */
    private final ArrayList<Chat> items = new ArrayList<>();
    private MinimizeListener minimizeListener;
    /**
     * Non-null only while a popup exists; the dismiss listener sets it back to null so the next
     * non-empty setItems builds a fresh one.
     */
    private PopupWindow popup;
    /**
     * Set by close just before dismiss, then read and reset in onDismiss, so one programmatic
     * close skips exactly one listener call.
     */
    private boolean closingQuietly;

    /**
     * user is the signed-in user and group the group whose bulletins these are; the list opens
     * under actionBar.
     */
    public BulletinAdapter(GroupInfo user, Group2 group, Context context, FNActionBar actionBar, AutoScaler scaler) {
        this.context = context;
        this.group = group;
        this.actionBar = actionBar;
        this.scaler = scaler;
    }

    public void setMinimizeListener(MinimizeListener listener) {
        this.minimizeListener = listener;
    }

    /**
     * Takes the bulletins and shows the list (updating it when it is already open). With no
     * bulletins the list closes.
     */
    public void setItems(Collection<Chat> bulletins) {
        // The collection's contents are copied, so later changes to it do not reach the list; a
        // null collection throws at addAll.
        items.clear();
        items.addAll(bulletins);
        // Descending by getTime. For times 200 and 100, compare(100, 200) returns
        // Long.compare(200, 100) = 1, so 200 comes first.
        Collections.sort(items, new Comparator<Chat>() {
            @Override
            public int compare(Chat l, Chat r) {
                return Long.compare(r.getTime(), l.getTime());
            }
        });
        notifyDataSetChanged();
        // An open popup only redraws after notifyDataSetChanged; just a closed one is opened
        // again.
        if (items.isEmpty()) {
            close();
        } else if (popup == null || !popup.isShowing()) {
            open();
        }
    }

    public void showBulletins(Collection<Chat> bulletins) {
        setItems(bulletins);
    }

    /**
     * Forgets the bulletins and closes the list without telling the listener.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
        close();
    }

    public void reset() {
        clear();
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Chat getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever a newer bulletin is sorted in ahead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new row, with the relative time above the content, and scales it with
        // the shared AutoScaler.
        Chat bulletin = getItem(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(40, 20, 40, 20);
        row.addView(text(TimeUtils.formatRelativeTime(context, bulletin.getTime()), 32, R.color.dw_gray4));
        row.addView(text(bulletin.getContent(), 40, R.color.dw_gray1));
        scaler.scaleView(row);
        return row;
    }

    private void open() {
        // showAsDropDown needs the anchor attached to a window. Before that nothing opens, popup
        // stays null, and the next non-empty setItems tries again.
        if (actionBar.getWindowToken() == null) return;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.dw_white));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(40, 10, 30, 10);
        String title = context.getString(R.string.label_board) + (group != null ? " · " + group.getName() : "");
        header.addView(text(title, 44, R.color.dw_gray1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView minimize = new ImageView(context);
        minimize.setImageResource(R.drawable.file_btn_scale_down);
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closingQuietly is false here, so the dismiss listener reports the minimize.
                popup.dismiss();
            }
        });
        header.addView(minimize, new LinearLayout.LayoutParams(100, 100));
        layout.addView(header);

        ListView list = new ListView(context);
        list.setAdapter(this);
        // 900 is the list height before scaling; the popup wraps the header and this list.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900));
        scaler.scaleView(layout);

        // Focusable and outside-touchable, so a tap outside dismisses it the same way as the
        // minimize button does and notifies the listener.
        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.up_down_animation);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                if (!closingQuietly && minimizeListener != null) minimizeListener.onMinimize();
                closingQuietly = false;
            }
        });
        popup.showAsDropDown(actionBar);
    }

    private void close() {
        // Does nothing when no popup exists, which also leaves closingQuietly false for the next
        // user dismiss.
        if (popup == null) return;
        closingQuietly = true;
        popup.dismiss();
    }

    /**
     * Sizes are in pixels and colors are resource ids.
     */
    private TextView text(CharSequence value, int sizePx, int colorRes) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setTextColor(context.getResources().getColor(colorRes));
        view.setText(value);
        return view;
    }
}
