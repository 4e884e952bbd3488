/*
 * Lets the user share one pin, route or drawing with other groups from a full-screen popup
 * anchored at the bottom. show4, which show, showAt and showOn all call, inflates the sheet. If
 * the target was not shared from elsewhere, it fills the group list through loadCachedGroups and
 * then loadGroups, both reporting to one callback; otherwise it shows a single disabled entry.
 * Taps on grid items toggle selections and keep selectedCount and the title in step. The share
 * text then sends one request per selected group and closes the popup once the last reply arrives.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.ChannelRepository;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.DrawingShareApi;
import com.alrivel.doweing.challenge.Group2;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PointShareApi;
import com.alrivel.doweing.challenge.RealmBackedCache;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.callback.PointShareCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback;
import com.alrivel.doweing.challenge.callback.ResultCallback2;
import com.alrivel.doweing.challenge.callback.RouteCreateCallback;
import com.alrivel.doweing.fragment.group.item.GroupItem;
import com.alrivel.doweing.fragment.group.item.SharingAdapter;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.util.ArrayList;

public class GroupSharePopup implements View.OnClickListener {
    private ImageView othersButton;
    private ImageView closeButton;
    private RecyclerView itemList;
    private TextView titleText;
    private TextView shareText;
    private PopupWindow popup;
    private SharingAdapter adapter;
    private ArrayList<GroupItem> shareItems = new ArrayList<>();
    private Context context;
    /**
     * The current group. Its type decides how the others button behaves, and its id is left out of
     * the share list.
     */
    private Group2 user;
    private GroupInfo group;
    /**
     * The item being shared. Only Pin, Route and Drawing are handled; for any other type nothing
     * is sent.
     */
    private RealmBackedCache target;
    /**
     * Number of selected entries in shareItems. It is recounted on every toggle and becomes the
     * pending count in shareSelected.
     */
    private int selectedCount = 0;
    private AutoScaler host;
    private OnOthersClickListener listener;

    // True when the target has not been shared from somewhere else, so it may be shared to groups.
    private boolean isTargetUnset() {
        // A null target or an unhandled type also returns false, which sends show4 to the disabled
        // entry.
        if (target != null) {
            if (target instanceof Pin) {
                if (((Pin) target).getSharedFrom() == null) {
                    return true;
                }
            } else if (target instanceof Route) {
                if (((Route) target).getSharedFrom() == null) {
                    return true;
                }
            } else if (target instanceof Drawing) {
                if (((Drawing) target).getSharedFrom() == null) {
                    return true;
                }
            }
        }
        return false;
    }
    public GroupSharePopup(Context ctx, AutoScaler scaler, Group2 user, GroupInfo group, RealmBackedCache target, OnOthersClickListener othersListener) {
        context = ctx;
        host = scaler;
        this.user = user;
        this.group = group;
        this.target = target;
        listener = othersListener;
    }

    private SharingAdapter.SharingItemListener itemListener = new SharingAdapter.SharingItemListener() {
        @Override
        public void onItemSelected(int index, GroupItem data) {
            // The disabled entry only explains, with a toast, why sharing is off.
            if (data.type.equals(GroupItem.ItemType.TYPE_DISABLE)) {
                ToastHelper.makeText(context, context.getString(R.string.share_not_enable_for_shared_object), Toast.LENGTH_SHORT).show();
            } else if (data.type.equals(GroupItem.ItemType.TYPE_ENABLE)) {
                // The enable entry opens the full sharing screen with the current list and target,
                // then closes this popup.
                GroupSharingFragment.show(user, group, false, shareItems, target);
                dismiss();
            } else {
                // Any other entry is a group the adapter toggled. Its new selected flag is copied
                // onto the matching entry, and every selected entry is counted again from zero, so
                // the count reflects the whole list.
                selectedCount = 0;
                for (GroupItem item : shareItems) {
                    if (item.equals(data)) {
                        item.selected = data.selected;
                    }
                    if (item.selected) {
                        selectedCount++;
                    }
                }
                if (selectedCount > 0) {
                    // With 3 selections, ${NUM} in the title string becomes 3 and the share text
                    // turns the primary colour. With none, both return to the prompt and gray.
                    titleText.setText(context.getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
                    shareText.setTextColor(context.getResources().getColor(R.color.dw_primary));
                } else {
                    titleText.setText(context.getString(R.string.share_to_message));
                    shareText.setTextColor(context.getResources().getColor(R.color.dw_gray5));
                }
            }
        }
    };

    private void shareSelected() {
        // Pending requests and successful shares; the result is reported once all requests have finished.
        final int[] count = new int[1];
        // With nothing selected the loop sends nothing and the popup stays open.
        count[0] = selectedCount;
        final int[] success = new int[1];
        for (GroupItem item : shareItems) {
            // Only plain group entries are sent; the enable and disable entries are skipped even
            // if flagged.
            if (item.selected && item.type.equals(GroupItem.ItemType.TYPE_NONE)) {
                if (target != null) {
                    if (target instanceof Pin) {
                        PointShareApi.share((Pin) target, item.group, new PointShareCallback<Group2>() {
                            @Override
                            public void onResult(ApiError err, final Group2 g, final Pin point) {
                                // Every reply, success or error, lowers the pending count. An
                                // error also shows a toast with its code in parentheses.
                                count[0]--;
                                if (err == null) {
                                    success[0]++;
                                } else {
                                    ToastHelper.makeText(context, context.getString(R.string.msg_share_point_fail) + "(" + err.code + ")", Toast.LENGTH_SHORT).show();
                                }
                                // The last reply reports the total. With 2 of 3 successes the
                                // toast shows 2, and the popup closes even when every request
                                // failed.
                                if (count[0] <= 0) {
                                    if (success[0] > 0) {
                                        ToastHelper.makeText(context, context.getString(R.string.msg_share_point_success).replace("${NUM}", String.valueOf(success[0])), Toast.LENGTH_SHORT).show();
                                    }
                                    dismiss();
                                }
                            }
                        });
                    } else if (target instanceof Route) {
                        // Same counting as the pin branch, with route messages.
                        RouteShareApi.share((Route) target, item.group, new RouteCreateCallback<Group2>() {
                            @Override
                            public void onResult(ApiError err, final Group2 g, final Route route) {
                                count[0]--;
                                if (err == null) {
                                    success[0]++;
                                } else {
                                    ToastHelper.makeText(context, context.getString(R.string.msg_share_route_fail) + "(" + err.code + ")", Toast.LENGTH_SHORT).show();
                                }
                                if (count[0] <= 0) {
                                    if (success[0] > 0) {
                                        ToastHelper.makeText(context, context.getString(R.string.msg_share_route_success).replace("${NUM}", String.valueOf(success[0])), Toast.LENGTH_SHORT).show();
                                    }
                                    dismiss();
                                }
                            }
                        });
                    } else if (target instanceof Drawing) {
                        // Same counting again, with drawing messages.
                        DrawingShareApi.share((Drawing) target, item.group, new ResultCallback<Group2>() {
                            @Override
                            public void onResult(ApiError err, final Group2 g, final Drawing draw) {
                                count[0]--;
                                if (err == null) {
                                    success[0]++;
                                } else {
                                    ToastHelper.makeText(context, context.getString(R.string.msg_share_drawing_fail) + "(" + err.code + ")", Toast.LENGTH_SHORT).show();
                                }
                                if (count[0] <= 0) {
                                    if (success[0] > 0) {
                                        ToastHelper.makeText(context, context.getString(R.string.msg_share_drawing_success).replace("${NUM}", String.valueOf(success[0])), Toast.LENGTH_SHORT).show();
                                    }
                                    dismiss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Does nothing before show4 has created the window.
     */
    public void dismiss() {
        ThreadChecker.checkMainThread();
        if (popup != null)
            popup.dismiss();
    }

    public void show4(View root) {
        ThreadChecker.checkMainThread();
        View view = LayoutInflater.from(context).inflate(R.layout.view_group_sharing, null);
        host.scaleView(view);
        othersButton = view.findViewById(R.id.img_others);
        itemList = view.findViewById(R.id.rv_group_list);
        closeButton = view.findViewById(R.id.img_close);
        titleText = view.findViewById(R.id.txt_title);
        shareText = view.findViewById(R.id.txt_share);
        // Secret groups get the disabled link-share icon, and onClick repeats the same type check
        // before acting.
        othersButton.setImageResource(user.getType().equals(GroupRoles.GroupType.SECRET) ? R.drawable.btn_actionsheet_linkshare_disable : R.drawable.btn_actionsheet_linkshare_normal);
        adapter = new SharingAdapter(context, shareItems, host, itemListener);
        // Five columns of group entries, filled top to bottom.
        LinearLayoutManager ml = new GridLayoutManager(context, 5);
        ml.setOrientation(RecyclerView.VERTICAL);
        itemList.setLayoutManager(ml);
        itemList.setAdapter(adapter);
        othersButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        shareText.setOnClickListener(this);
        // A tap on the root outside any clickable child closes the popup, without the click sound.
        view.setSoundEffectsEnabled(false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The window covers the whole screen, so the inflated root acts as the backdrop. root is
        // used only to attach the window.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.popup_animation);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        if (isTargetUnset()) {
            // Both loads report to loadListener, and each successful result rebuilds the list from
            // scratch. A later result therefore replaces an earlier one and clears any selection
            // made in between.
            ChannelRepository.loadCachedGroups(group, null, loadListener);
            ChannelRepository.loadGroups(group, null, loadListener);
        } else {
            // A target shared from elsewhere gets one disabled entry and no group list.
            shareItems.clear();
            shareItems.add(new GroupItem(GroupItem.ItemType.TYPE_DISABLE));
            adapter.setItems(shareItems);
        }
    }

    private ResultCallback2<GroupInfo> loadListener = new ResultCallback2<GroupInfo>() {
        @Override
        public void onResult(ApiError err, GroupInfo groups, ArrayList<Group2> group2List) {
            ThreadChecker.checkMainThread();
            // On error the current list and selection are left as they are.
            if (err == null) {
                shareItems.clear();
                selectedCount = 0;
                titleText.setText(context.getString(R.string.share_to_message));
                shareText.setTextColor(context.getResources().getColor(R.color.dw_gray5));
                // The enable entry always comes first, ahead of the groups.
                shareItems.add(new GroupItem(GroupItem.ItemType.TYPE_ENABLE));
                for (Group2 item : group2List) {
                    // Skips the current group by id, so it never appears among the share targets.
                    if (item.getId() != user.getId())
                        shareItems.add(new GroupItem(item, false));
                }
                adapter.setItems(shareItems);
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_others) {
            if (user.getType().equals(GroupRoles.GroupType.SECRET)) {
                ToastHelper.makeText(context, context.getString(R.string.share_not_enable_in_secret_group), Toast.LENGTH_SHORT).show();
            } else {
                // Hands off to the listener, then closes this popup.
                listener.onOthersClicked();
                dismiss();
            }
        } else if (view.getId() == R.id.img_close) {
            dismiss();
        } else if (view.getId() == R.id.txt_share) {
            shareSelected();
        }
    }

    public void show(View root) {
        show4(root);
    }

    public void showAt(View root) {
        show4(root);
    }

    public void showOn(View root) {
        show4(root);
    }

    public interface OnOthersClickListener {
        void onOthersClicked();
    }
}
