/*
 * Shows a pin's or post's comments, newest first, each as a small header (author name when known,
 * then the timestamp) over the comment text. refreshItems() and the package-level show() are the
 * ways in. show() creates the fragment, copies the given list into its own, sorts it by time
 * descending and hands the fragment to FragmentNavigator. onCreateView() locks the drawer closed
 * and sets up the action bar with a back arrow and the title. It then builds the scrolling list
 * and applies the AutoScaler made in onCreate().
 */
package com.alrivel.doweing.fragment.group;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.fragment.group.item.CommentEntry;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every comment of a pin or a post with its author, newest first: the screen the panels' "more
 * comments" row opens, since the panels show only the newest ten. The title bar names the pin or
 * post under "Comments". The panel's list is copied, so later panel updates leave it as it was.
 */
public class RealmProvider extends BaseFragment {

    /**
     * Filled directly by show() on a fresh instance before it is navigated to, not through
     * fragment arguments.
     */
    private String itemTitle;
    private final ArrayList<CommentEntry> comments = new ArrayList<>();
    private AutoScaler scaler;

    /**
     * Shows the comments of the pin.
     */
    public static void refreshItems(Pin pin, ArrayList<CommentEntry> comments, boolean replaceRoot) {
        // A null pin passes a null title through to the action bar.
        show(pin != null ? pin.getTitle() : null, comments, replaceRoot);
    }

    /**
     * Shows the comments, each with the member who wrote it, under the title of their pin or post.
     */
    static void show(String itemTitle, ArrayList<? extends CommentEntry> comments, boolean replaceRoot) {
        RealmProvider fragment = new RealmProvider();
        fragment.itemTitle = itemTitle;
        // The wildcard parameter accepts lists of CommentEntry subtypes, such as
        // PostDetailLoader's MemberComment list. Copying them into this list keeps later changes
        // to the caller's list out of this screen.
        fragment.comments.addAll(comments);
        Collections.sort(fragment.comments, new Comparator<CommentEntry>() {
            @Override
            public int compare(CommentEntry l, CommentEntry r) {
                // Comparing r before l gives descending order, so times 300, 100, 200 become 300,
                // 200, 100. Collections.sort is stable, so comments with equal times keep the
                // order they were given in.
                return Long.compare(r.comment.getTime(), l.comment.getTime());
            }
        });
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    /**
     * Builds one full-width text row in raw pixel sizes; the whole tree is scaled afterwards in
     * onCreateView().
     */
    private TextView text(String value, int size, int color, int topMargin) {
        TextView view = new TextView(requireContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(getResources().getColor(color));
        view.setText(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the navigation drawer from being opened while this screen builds its view.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.checkMainThread();
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.label_comments), itemTitle,
                getResources().getColor(R.color.dw_gray1), Gravity.CENTER, null);
        actionBar.show();

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setPadding(48, 12, 48, 36);
        LinearLayout listLayout = new LinearLayout(requireContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        for (CommentEntry entry : comments) {
            // A comment without a member shows only its timestamp; otherwise two spaces separate
            // the name from the time.
            String header = (entry.member != null ? entry.member.getName() + "  " : "")
                    + TimeUtils.formatTimestamp(entry.comment.getTime(), "yyyy-MM-dd HH:mm");
            // A 36-pixel top margin separates entries, while the comment text gets only 6 so it
            // sits right under its header.
            listLayout.addView(text(header, 34, R.color.dw_gray4, 36));
            listLayout.addView(text(entry.comment.getContent(), 44, R.color.dw_gray1, 6));
        }
        scrollView.addView(listLayout, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));

        // Scaling runs once, after every row has been added, so all the pixel sizes and margins
        // above are adjusted together.
        scaler.scaleView(scrollView);
        return scrollView;
    }
}
