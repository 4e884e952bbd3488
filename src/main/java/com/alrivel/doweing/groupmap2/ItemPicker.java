/*
 * Lets the user select items of one kind from a group and returns their ids to the fragment that
 * opened the picker. pick stores owner and kind straight into fields and sets the target fragment
 * and request code. onCreate makes the adapter and starts one GroupApi.load with the listener for
 * that kind. The listener rebuilds rows, and each Row keeps its own selected flag, which the row's
 * click handler toggles. Confirm stores a result Intent built from selectedIds, and
 * finishWithResult sends RESULT_OK or RESULT_CANCELED depending on whether that Intent exists.
 */
package com.alrivel.doweing.groupmap2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupApi;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.callback.DrawingList;
import com.alrivel.doweing.challenge.callback.PinReloadListener;
import com.alrivel.doweing.drawing.CreateDrawingFragment;
import com.alrivel.doweing.model.callback.CommentCallback;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;

/**
 * Screen on which the post editor picks pins, routes or drawings of the group for the post. It
 * lists the group's items of one kind; a tap on a row selects or unselects it. Confirm hands the
 * ids of the selected items, in list order, to the target fragment as the long[] extra
 * EXTRA_CHOOSE_POST_ITEMS under the kind's request code (8 pins, 11 routes, 14 drawings). Back
 * hands over RESULT_CANCELED with no data. For drawings, "New drawing" opens the drawing screen, which
 * hands the saved drawing to the target under request code 15.
 */
public class ItemPicker extends BaseFragment {

    /**
     * requestCode is the code passed to setTargetFragment and later returned with the result;
     * titleRes is the action bar title; iconRes is drawn on the avatar of every row.
     */
    public enum Kind {
        PIN(8, R.string.title_chat_tool_box_pin, R.drawable.ic_pin_gen_point_dk_normal),
        ROUTE(11, R.string.point_route_title, R.drawable.ic_pin_route_dk_normal),
        DRAWING(14, R.string.group_filter_show_drawing, R.drawable.ic_pin_drawlines_dk_normal);

        final int requestCode;
        final int titleRes;
        final int iconRes;

        Kind(int requestCode, int titleRes, int iconRes) {
            this.requestCode = requestCode;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * One listed item: its id, the texts shown, and whether it is selected.
     */
    private static class Row {
        final long id;
        final String title;
        final String subtitle;
        /**
         * Starts false. It lives on the Row rather than the view, so it survives view recycling,
         * but it is lost whenever a listener rebuilds rows.
         */
        boolean selected;

        /**
         * The subtitle is formatted once, here, with the pattern "yyyy-MM-dd HH:mm", and is not
         * recomputed on bind.
         */
        Row(long id, String title, long createdTime) {
            this.id = id;
            this.title = title;
            this.subtitle = TimeUtils.formatTimestamp(createdTime, "yyyy-MM-dd HH:mm");
        }
    }

    /**
     * owner and kind are set only by pick and are not kept in fragment arguments. A null kind
     * makes the switch in onCreate throw NullPointerException.
     */
    private Group3 owner;
    private Kind kind;
    private AutoScaler screenScaler;
    private final ArrayList<Row> rows = new ArrayList<>();
    private RowAdapter rowAdapter;
    /**
     * Stays null until Confirm is tapped; finishWithResult uses that null to choose
     * RESULT_CANCELED.
     */
    private Intent resultIntent;

    /**
     * Opens the picker for the items of kind in owner's group; target receives the result.
     */
    public static void pick(GroupInfo group, Group3 owner, Kind kind, BaseFragment target) {
        ItemPicker fragment = new ItemPicker();
        // The request code set here is what getTargetRequestCode returns when finishWithResult
        // delivers.
        fragment.setTargetFragment(target, kind.requestCode);
        fragment.owner = owner;
        fragment.kind = kind;
        FragmentNavigator.getInstance().add(fragment, false, 2);
    }

    /**
     * The three listeners below work the same way: drop the result when the fragment is detached
     * or the load failed, otherwise rebuild rows in the order the list arrives. Only the item type
     * differs, and drawings take their title from getName.
     */
    private PinReloadListener<Group3> pinListener = new PinReloadListener<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Pin> list) {
            ThreadChecker.check();
            if (!isAdded() || error != null) {
                return;
            }
            // Clearing before the refill makes a second result replace the rows instead of
            // appending to them, and it also clears every selection.
            rows.clear();
            for (Pin pin : list) {
                rows.add(new Row(pin.getId(), pin.getTitle(), pin.getCreatedTime()));
            }
            // rowAdapter already exists here, because onCreate assigns it before starting the
            // load.
            rowAdapter.notifyDataSetChanged();
        }
    };

    private DrawingList<Group3> routeListener = new DrawingList<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Route> list) {
            ThreadChecker.check();
            if (!isAdded() || error != null) {
                return;
            }
            rows.clear();
            for (Route route : list) {
                rows.add(new Row(route.getId(), route.getTitle(), route.getCreatedTime()));
            }
            rowAdapter.notifyDataSetChanged();
        }
    };

    private CommentCallback<Group3> drawingListener = new CommentCallback<Group3>() {
        @Override
        public void onResult(ApiError error, Group3 group, ArrayList<Drawing> list) {
            ThreadChecker.check();
            if (!isAdded() || error != null) {
                return;
            }
            rows.clear();
            for (Drawing drawing : list) {
                rows.add(new Row(drawing.getId(), drawing.getName(), drawing.getCreatedTime()));
            }
            rowAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Holds the views of one adapter_group_sharing_list_item row; rl_item is the whole row and
     * takes the tap.
     */
    private class RowHolder extends RecyclerView.ViewHolder {
        final RelativeLayout itemLayout;
        final ImageView avatar;
        final ImageView selectIcon;
        final TextView title;
        final TextView subtitle;

        RowHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.rl_item);
            avatar = view.findViewById(R.id.img_avatar);
            selectIcon = view.findViewById(R.id.img_select);
            title = view.findViewById(R.id.txt_title);
            subtitle = view.findViewById(R.id.txt_subtitle);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_group_sharing_list_item, parent, false);
            // Each inflated row is scaled against the same 1080x1920 AutoScaler that is made in
            // onCreate.
            screenScaler.scaleView(view);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RowHolder holder, int position) {
            // The Row object is captured so a tap toggles that object's flag; the icon is updated
            // on the holder directly, with no adapter notification.
            final Row row = rows.get(position);
            holder.avatar.setImageResource(kind.iconRes);
            holder.title.setText(row.title);
            holder.subtitle.setText(row.subtitle);
            holder.selectIcon.setImageResource(row.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
            // A new listener replaces the old one on every bind, so a recycled holder always
            // toggles the row it currently shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.selected = !row.selected;
                    holder.selectIcon.setImageResource(row.selected ? R.drawable.ic_basic_choose_selected : R.drawable.ic_basic_choose_unselected);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Two passes over rows: one counts the selected rows to size the array exactly, and the second
     * fills it in list order. Example: ids 5, 7, 9 with 5 and 9 selected give count 2 and {5, 9}.
     * With nothing selected the result is an empty array, not null.
     */
    private long[] selectedIds() {
        int count = 0;
        for (Row row : rows) {
            if (row.selected) count++;
        }
        long[] ids = new long[count];
        int i = 0;
        for (Row row : rows) {
            if (row.selected) ids[i++] = row.id;
        }
        return ids;
    }

    @Override
    public void finishWithResult() {
        // A null resultIntent means the user left without confirming.
        if (getTargetFragment() instanceof BaseFragment) {
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment())
                        .deliverResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
            } else {
                ((BaseFragment) getTargetFragment())
                        .deliverResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }
        // Runs after the result is delivered, and also when the target is not a BaseFragment and
        // nothing is delivered.
        super.finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before RowAdapter inflates any row or onCreateView
        // scales the root.
        screenScaler = new AutoScaler(requireContext(), 1080, 1920, 0);
        // Created before the load starts, so a result arriving before onCreateView still finds an
        // adapter to notify.
        rowAdapter = new RowAdapter();
        // Exactly one load starts per onCreate, and only the listener for kind receives its
        // result.
        switch (kind) {
            case PIN:
                GroupApi.load(owner, null, pinListener);
                break;
            case ROUTE:
                GroupApi.load(owner, null, routeListener);
                break;
            case DRAWING:
                GroupApi.load(owner, null, drawingListener);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Portrait is requested only when the activity is not already locked to it.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DrawerLayout drawer = getDrawer();
        // The drawer is locked closed for this screen; nothing in this class unlocks it.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        // The shared action bar is cleared and rebuilt for this screen; refresh() below applies
        // the new title and buttons.
        actionBar.clear();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setTitleText(getString(kind.titleRes), Gravity.CENTER, null);
        actionBar.setLeftButton(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.check();
                finishWithResult();
            }
        });
        actionBar.setRightText(getString(R.string.confirm_confirm),
                getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThreadChecker.check();
                        // The selection is copied into the Intent at the moment of the tap, so the
                        // later non-null check in finishWithResult sends RESULT_OK.
                        resultIntent = new Intent();
                        resultIntent.putExtra("EXTRA_CHOOSE_POST_ITEMS", selectedIds());
                        finishWithResult();
                    }
                });
        actionBar.refresh();

        View root = inflater.inflate(R.layout.fragment_choose_media_files, container, false);
        RecyclerView list = root.findViewById(R.id.rv_media_files);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(rowAdapter);
        // Only the drawing picker gets the extra button, placed at the bottom center of the root.
        if (kind == Kind.DRAWING) {
            Button create = new Button(requireContext());
            create.setText(R.string.title_create_drawing);
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadChecker.check();
                    // The new drawing is handed to the target fragment, not to this picker, so
                    // these rows do not gain it unless the list is loaded again.
                    CreateDrawingFragment.showCreateDrawing(null, owner, (BaseFragment) getTargetFragment(), 15);
                }
            });
            ((ViewGroup) root).addView(create, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        // Scaling runs after the optional button is added, so the button is scaled along with the
        // list.
        screenScaler.scaleView(root);
        return root;
    }
}
