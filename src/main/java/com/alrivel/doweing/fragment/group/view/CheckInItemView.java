/*
 * Shows one row per pin in a dialog card and lets the user act on each. bind builds the rows from
 * the pins list, and every action updates the view's shared state (the pins list, the inherited
 * pin field and checkingIn) before the listener hears of it. setItems and addPin fill the list. A
 * check-in runs checkIn, which marks the pin as in flight, waits for the connection state, sends
 * the request and swaps in the pin the server returns. Later conceals the pin through
 * GroupViewManager, drops it from the list and closes the dialog once no pin is left.
 */
package com.alrivel.doweing.fragment.group.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.callback.CheckInCallback;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The check-in prompt: the check-in pins whose range the user is in. Per pin the user can check in
 * (the same rules and request as the pin panel's check-in), open the pin, see its details, or put
 * the prompt away for today ("Later"). What happens is reported to the listener.
 */
public class CheckInItemView extends DetailDialogView {

    /**
     * The events of the prompt under the names the map screens use. A check-in is reported with
     * its comment (onManualCheckIn, which passes on to onMemberClick) and with the member who
     * checked in (onMemberCheckedIn).
     */
    public interface CheckInListener {
        /**
         * The defaults form a chain: onPinSelected goes on to onPinFocused and then onItemClick.
         * An implementer overriding any one of the three therefore receives title taps, unless an
         * earlier link is also overridden and does not pass on.
         */
        default void onPinSelected(Pin pin) {
            onPinFocused(pin);
        }

        default void onPinFocused(Pin pin) {
            onItemClick(pin);
        }

        default void onItemClick(Pin pin) {
        }

        default void onManualCheckIn(Pin pin, CommentItem comment) {
            onMemberClick(pin, comment);
        }

        default void onMemberClick(Pin pin, CommentItem comment) {
        }

        /**
         * Gets the member found by findMember, which is null when the user is neither among
         * members nor a Member.
         */
        default void onMemberCheckedIn(Pin pin, Member member) {
        }

        /**
         * Later passes through onPinRemoved to onRemove; detail taps pass through onPinDetail to
         * onShowDetail in the same way.
         */
        default void onPinRemoved(Pin pin) {
            onRemove(pin);
        }

        default void onRemove(Pin pin) {
        }

        default void onPinDetail(Pin pin) {
            onShowDetail(pin);
        }

        default void onShowDetail(Pin pin) {
        }

        default void onDismiss() {
        }
    }

    public interface Listener extends CheckInListener {
    }

    /**
     * Its user id decides which rows show as checked in and which member findMember looks for.
     */
    private final GroupInfo user;
    private final Collection<Member> members;
    /**
     * The view's own list, filled by copying in setItems, in the order bind lays out the rows.
     * addPin and a finished check-in match pins by id, not by reference.
     */
    private final ArrayList<Pin> pins = new ArrayList<>();
    private CheckInListener listener;
    /**
     * The pin whose check-in request is in flight, or null. bind compares rows to it by reference
     * to show a spinner instead of the check-in button. Only one pin is held at a time.
     */
    private Pin checkingIn;

    /**
     * user is the signed-in user, who checks in; members are the group's members, among whom the
     * user's member is looked up for the listener.
     */
    public CheckInItemView(Context context, GroupInfo user, Collection<Member> members) {
        super(context);
        this.user = user;
        this.members = members;
    }

    public void setListener(CheckInListener listener) {
        this.listener = listener;
    }

    /**
     * The argument must not be null, because addAll throws on null. Its contents are copied, so
     * later changes to the caller's list do not reach the rows.
     */
    public void setItems(ArrayList<Pin> pins) {
        this.pins.clear();
        this.pins.addAll(pins);
        refresh();
    }

    public void setPins(ArrayList<Pin> pins) {
        setItems(pins);
    }

    /**
     * Adds a pin that came into range while the prompt is open; a pin already listed is replaced.
     */
    public void addPin(Pin pin) {
        // With pins A (id 1) and B (id 2) and a new copy of B, indexOf returns 1 and the copy
        // takes B's place, keeping the row order. An unknown id is appended at the end.
        int index = indexOf(pin.getId());
        if (index >= 0) {
            pins.set(index, pin);
        } else {
            pins.add(pin);
        }
        refresh();
    }

    public void refreshCheckIns() {
        refresh();
    }

    public void refreshCheckIn() {
        refresh();
    }

    @Override
    protected void bind() {
        // Rows are rebuilt from pins on every bind, and each row's listeners capture the pin
        // object that was listed when the row was built.
        LinearLayout card = buildCard(getResources().getString(R.string.title_check_in_list));
        for (final Pin item : pins) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 16, 0, 16);

            TextView title = text(item.getTitle(), 42, R.color.dw_gray1);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pin is the field inherited from DetailDialogView; it is set before the
                    // listener runs, so it names the tapped pin during the callback.
                    pin = item;
                    if (listener != null) listener.onPinSelected(item);
                }
            });
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Each row shows one of three states: already checked in by this user (a label),
            // request in flight (an 80 by 80 px spinner), or the check-in button.
            if (GroupViewManager.hasCheckedIn(item, user.getUserId())) {
                row.addView(text(getResources().getString(R.string.title_checked_in), 40, R.color.dw_safe));
            } else if (item == checkingIn) {
                row.addView(new ProgressBar(getContext()), new LinearLayout.LayoutParams(80, 80));
            } else {
                row.addView(action(R.string.label_check_in, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkIn(item);
                    }
                }));
            }
            row.addView(action(R.string.btn_detail, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pin = item;
                    if (listener != null) listener.onPinDetail(item);
                }
            }));
            row.addView(action(R.string.btn_later, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pin is concealed through GroupViewManager by id, then leaves this list.
                    // The rows are redrawn and the listener is told, and the dialog closes only
                    // when no pin is left.
                    GroupViewManager.getInstance().conceal(item.getId());
                    pins.remove(item);
                    refresh();
                    if (listener != null) listener.onPinRemoved(item);
                    if (pins.isEmpty()) dismiss();
                }
            }));
            card.addView(row);
        }
    }

    @Override
    protected void onClosed() {
        if (listener != null) listener.onDismiss();
    }

    /**
     * Checks in at the pin in the user's name, if the pin's period is open and the user is in its
     * range: a manual check-in comment, sent once the server is reachable.
     */
    private void checkIn(final Pin target) {
        final Context context = getContext();
        // The period is checked before the range, so a pin that fails both shows only the
        // not-in-period message. Neither failure touches checkingIn or the listener.
        if (!GroupViewManager.isInPeriod(target)) {
            ToastHelper.makeText(context, context.getString(R.string.point_checkin_card_not_in_period), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!GroupViewManager.isInRange(target)) {
            ToastHelper.makeText(context, context.getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT).show();
            return;
        }
        pin = target;
        // The pin is marked in flight before the connection check, so its row can show the spinner
        // while the check is pending.
        checkingIn = target;
        refresh();
        ConnectionReceiver.notifyConnectionState(context, new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                // Without a connection the request is never sent: the spinner state is cleared, a
                // message is shown, and the listener hears nothing.
                if (!connected) {
                    checkingIn = null;
                    refresh();
                    ToastHelper.makeText(context, context.getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comment key is built from the first entry of CheckInComment.TYPE_NAMES.
                PointShareApi.checkIn(target, CheckInComment.toKey(CheckInComment.TYPE_NAMES[0]), new CheckInCallback<Pin>() {
                    @Override
                    public void onResult(ApiError error, Pin refreshed, CommentItem comment) {
                        // checkingIn is cleared before either branch, so the spinner goes away on
                        // failure and on success alike.
                        checkingIn = null;
                        if (error != null) {
                            refresh();
                            ToastHelper.makeText(context, context.getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The server's copy replaces the listed pin by id so that its row can show
                        // the check-in. If the pin left the list meanwhile through Later, it is
                        // not added back.
                        int index = indexOf(refreshed.getId());
                        if (index >= 0) pins.set(index, refreshed);
                        pin = refreshed;
                        refresh();
                        ToastHelper.makeText(context, context.getString(R.string.msg_manual_check_in_success), Toast.LENGTH_SHORT).show();
                        // Listener order: onManualCheckIn with the comment first, then
                        // onMemberCheckedIn with the user's member.
                        if (listener != null) {
                            listener.onManualCheckIn(refreshed, comment);
                            listener.onMemberCheckedIn(refreshed, findMember(user.getUserId()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the user's member by id in members. If none matches, it falls back to user itself
     * when user is a Member, and otherwise returns null. A null members collection skips the
     * search.
     */
    private Member findMember(long userId) {
        if (members != null) {
            for (Member member : members) {
                if (member.getId() == userId) return member;
            }
        }
        return user instanceof Member ? (Member) user : null;
    }

    /**
     * Linear search by id; returns -1 when no listed pin has that id.
     */
    private int indexOf(long pinId) {
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getId() == pinId) return i;
        }
        return -1;
    }
}
