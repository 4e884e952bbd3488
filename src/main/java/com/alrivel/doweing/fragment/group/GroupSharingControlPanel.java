/*
 * Builds its layout in code: a title, a status line and one action button whose meaning is decided
 * by isActive at click time. Sharing counts as on only when the account's signal group ids hold
 * the group and the group's expiry is still ahead. Start and stop each hand a ConfirmCallback to
 * AccountManager; on confirmation the group's signal fields are written in a BackgroundTask2, then
 * the callback's done runnable runs and the panel redraws on the UI thread. bind must come before
 * any click, since both actions read the group.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;
import com.alrivel.doweing.challenge.BackgroundTask;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.manager.callback.ConfirmCallback;
import com.alrivel.doweing.manager.status.StatusInfo;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The drawer's Sharing tab: whether the user shares their position with the group (the 8-hour
 * "signal"). While sharing it counts down the time left (tick() once a second) and offers to
 * stop; otherwise it offers to start sharing for 8 hours. Starting and stopping go through
 * AccountManager, which asks the user to confirm, and are saved on the group.
 */
public class GroupSharingControlPanel extends LinearLayout {

    /** How long the signal stays on. */
    private static final long SIGNAL_DURATION = 8 * 60 * 60 * 1000L;

    /**
     * Used only when starting, to let AccountManager ask for confirmation; stopping does not need
     * it.
     */
    private Activity activity;
    /**
     * Null until bind; refresh and tick return at once while it is null.
     */
    private Group group;
    private TextView statusText;
    private TextView actionText;

    public GroupSharingControlPanel(Context context) {
        super(context);
        init();
    }

    public GroupSharingControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(40, 60, 40, 40);

        TextView title = new TextView(getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        title.setTextColor(getResources().getColor(R.color.dw_gray1));
        title.setText(R.string.label_sharing);
        addView(title);

        statusText = new TextView(getContext());
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        statusText.setTextColor(getResources().getColor(R.color.dw_gray3));
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, 30, 0, 30);
        addView(statusText);

        actionText = new TextView(getContext());
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        actionText.setTextColor(getResources().getColor(R.color.dw_white));
        actionText.setBackgroundResource(R.drawable.selector_button_primary);
        actionText.setGravity(Gravity.CENTER);
        actionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided at click time, so a signal that ran out since the last redraw leads to
                // starting, not stopping.
                if (isActive()) {
                    stopSharing();
                } else {
                    startSharing();
                }
            }
        });
        addView(actionText, new LayoutParams(600, 130));
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(this);
    }

    /**
     * The group whose sharing the panel shows; activity asks the user to confirm.
     */
    public void bind(Activity activity, Group group) {
        this.activity = activity;
        this.group = group;
        refresh();
    }

    /**
     * Whether the user shares their position with the group now.
     */
    public boolean isActive() {
        // Both tests must pass: a group in the id list whose expiry has passed counts as inactive,
        // and so does an unexpired group missing from the list.
        return group != null && AccountManager.getInstance().getSignalGroupIds().contains(group.getId())
                && remaining() > 0;
    }

    /**
     * Redraws the panel for the current sharing state.
     */
    public void refresh() {
        if (group == null) return;
        if (isActive()) {
            // While active the button stops sharing and tick fills the status with the time left.
            actionText.setText(R.string.confirm_cancel);
            tick();
        } else {
            actionText.setText(R.string.confirm_start);
            // The ${GROUP_NAME} placeholder in the text is replaced by the group's name.
            statusText.setText(getResources().getString(R.string.toast_sharing_add_8h)
                    .replace("${GROUP_NAME}", group.getName()));
        }
    }

    /**
     * Updates the time left; once it has run out the panel shows the stopped state.
     */
    public void tick() {
        if (group == null) return;
        // Once time is up, refresh switches to the stopped state; there isActive is false, so it
        // never calls tick back and the two cannot loop.
        if (remaining() <= 0) {
            refresh();
            return;
        }
        statusText.setText(TimeUtils.formatRemainingTime(getContext(), group.getSignalExpiry()));
    }

    private long remaining() {
        // Milliseconds until expiry, zero or negative once passed; e.g. expiry at 10:00:00 and now
        // 09:59:30 gives 30,000.
        return group.getSignalExpiry() - System.currentTimeMillis();
    }

    private void startSharing() {
        // Fixed when the button is tapped, not when the user confirms, and shared by StatusInfo
        // and setSignalExpiry so both carry the same time; e.g. tapping at 12:00 gives 20:00.
        final long expiry = System.currentTimeMillis() + SIGNAL_DURATION;
        StatusInfo info = new StatusInfo(group.getId(), expiry, group.getName(), group.getDescription());
        AccountManager.getInstance().enableSignal(activity, info, new ConfirmCallback() {
            @Override
            public void onResult(boolean confirmed, final Runnable done) {
                // On decline only done runs; the group is left as it was and the panel is not
                // redrawn.
                if (!confirmed) {
                    done.run();
                    return;
                }
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        // Written off the UI thread; the redraw is posted back afterwards so it
                        // reads the new expiry.
                        group.setSignalOn(true);
                        group.setSignalDuration(SIGNAL_DURATION);
                        group.setSignalExpiry(expiry);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // done runs before refresh, so the redraw comes after whatever
                                // done does.
                                done.run();
                                refresh();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void stopSharing() {
        AccountManager.getInstance().disableSignal(group.getId(), new ConfirmCallback() {
            @Override
            public void onResult(boolean confirmed, final Runnable done) {
                if (!confirmed) {
                    done.run();
                    return;
                }
                new BackgroundTask2(new BackgroundTask() {
                    @Override
                    public void run() {
                        // Only the flag is cleared and the expiry is kept; isActive does not read
                        // this flag, so the panel shows stopped only once the account's signal ids
                        // no longer hold the group.
                        group.setSignalOn(false);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                done.run();
                                refresh();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
