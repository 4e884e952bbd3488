/*
 * Shows a group's bulletins in a scrolling column and lets owners and administrators post one.
 * onCreateView builds the input and an empty list, then loadBulletins asks GroupApi for the
 * bulletins, and the callback fills the list through showBulletins if the view still exists. post
 * sends the typed text with GroupApi.sendChat. Once that succeeds it clears the box and loads the
 * list again, so the new bulletin appears from the server's copy. Views are held in fields that
 * onDestroyView nulls, and the callbacks check them before use.
 */
package com.alrivel.doweing.ui.bulletin;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.MemberStatus;
import com.alrivel.doweing.challenge.callback.MediaCallback;
import com.alrivel.doweing.challenge.callback.PinListListener;
import com.alrivel.doweing.challenge.query.GroupQuery;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A group's bulletin board: its bulletins (announcements), newest first. The group's owner and
 * administrators also get a box to post a new bulletin, sent with "Post" in the action bar.
 */
public class BulletinBoardFragment extends BaseFragment {

    /**
     * Set directly by newInstance; the role check, the load and the post all read it, so it must
     * be non-null before the view is built.
     */
    private Group2 group;
    /**
     * Created once in onCreate and reused for the page and for every rebuilt list.
     */
    private AutoScaler scaler;
    private LinearLayout listLayout;
    private EditText input;

    /**
     * user is the signed-in user; whether they may post follows their role in the group.
     */
    public static void newInstance(GroupInfo user, Group2 group, boolean replaceRoot) {
        BulletinBoardFragment fragment = new BulletinBoardFragment();
        fragment.group = group;
        FragmentNavigator.getInstance().show(fragment, replaceRoot);
    }

    /**
     * Read when the view is built to decide both the Post action and whether the input is visible;
     * other roles see the board read-only.
     */
    private boolean canPost() {
        MemberStatus role = group.getSelfRole();
        return role == MemberStatus.OWNER || role == MemberStatus.ADMINISTRATOR;
    }

    private void loadBulletins() {
        // A GroupQuery with only the bulletin flag set; the result comes back as a list of Chat
        // items.
        GroupQuery query = new GroupQuery.Builder().setBulletin(true).build();
        GroupApi.load(group, query, new PinListListener<Group2>() {
            @Override
            public void onResult(ApiError error, Group2 group, ArrayList<Chat> list) {
                ThreadChecker.checkMainThread();
                // The reply can arrive after the fragment is removed, or after the view is
                // destroyed and listLayout is null; in either case the result is dropped.
                if (!isAdded() || listLayout == null) {
                    return;
                }
                if (error != null) {
                    // The board's title serves as the error dialog's message.
                    DialogHelper.showError(requireContext(), getString(R.string.label_board), error);
                    return;
                }
                showBulletins(list);
            }
        });
    }

    private void showBulletins(ArrayList<Chat> bulletins) {
        // Sorts the given list in place, newest first by creation time. For 100 and 300,
        // compare(100, 300) returns Long.compare(300, 100) = 1, so 300 comes first.
        Collections.sort(bulletins, new Comparator<Chat>() {
            @Override
            public int compare(Chat l, Chat r) {
                return Long.compare(r.getCreatedTime(), l.getCreatedTime());
            }
        });
        // The list is rebuilt from scratch on every load, so a reload after posting cannot
        // duplicate rows.
        listLayout.removeAllViews();
        for (Chat bulletin : bulletins) {
            // A bulletin with no user id, or with an id that GroupInfo.find cannot resolve, gets a
            // header with only the time.
            GroupInfo author = bulletin.getUserId() != null ? GroupInfo.find(bulletin.getUserId()) : null;
            String header = (author != null ? author.getName() + "  " : "")
                    + TimeUtils.formatTimestamp(bulletin.getCreatedTime(), "yyyy-MM-dd HH:mm");
            // Two views per bulletin: the gray header, whose 30-pixel top gap separates entries,
            // then the content 6 pixels below it.
            listLayout.addView(text(header, 34, R.color.dw_gray4, 30));
            listLayout.addView(text(bulletin.getContent(), 44, R.color.dw_gray1, 6));
        }
        // The rows are new, so they are scaled here; the scaling in onCreateView ran while the
        // list was still empty.
        scaler.scaleView(listLayout);
    }

    private void post() {
        // Only text that is non-empty after trimming is sent; blank input does nothing.
        final String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            return;
        }
        GroupApi.sendChat(group, true, ChatSendType.TEXT, content, null, new MediaCallback<Group2>() {
            @Override
            public void onResult(ApiError error, Group2 group, Chat chat) {
                ThreadChecker.checkMainThread();
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    // The view may have been destroyed in the meantime. The input is cleared only
                    // if it still exists, and the reload runs only in that case.
                    if (input != null) {
                        input.setText("");
                        loadBulletins();
                    }
                } else {
                    DialogHelper.showError(requireContext(), getString(R.string.label_board), error);
                }
            }
        });
    }

    /**
     * size and topMargin are in pixels before scaling; color is a resource id.
     */
    private TextView text(String value, int size, int color, int topMargin) {
        TextView view = new TextView(requireContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(ContextCompat.getColor(requireContext(), color));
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
        // Locked closed so the drawer cannot be pulled over the board.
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
        actionBar.setTitle(getString(R.string.label_board), Gravity.CENTER, null);
        // Without the owner or administrator role, no right-hand action is added.
        if (canPost()) {
            actionBar.setRightText(getString(R.string.label_post),
                    ContextCompat.getColor(requireContext(), R.color.dw_primary), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThreadChecker.checkMainThread();
                            post();
                        }
                    });
        }
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        input = new EditText(requireContext());
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        input.setMinLines(2);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setHint(R.string.bulletin_input_tip);
        // Built for everyone but shown only to those who may post, so post's reads of input stay
        // non-null.
        input.setVisibility(canPost() ? View.VISIBLE : View.GONE);
        layout.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(requireContext());
        listLayout = new LinearLayout(requireContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area take the space left below the input.
        layout.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        scaler.scaleView(layout);
        // Started after listLayout exists, since the callback writes into it.
        loadBulletins();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The load and post callbacks test these for null to tell that the view is gone.
        listLayout = null;
        input = null;
    }
}
