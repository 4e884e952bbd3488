/*
 * Shows a portrait-only list of check-in entries that the user can filter and sort. show() puts
 * the entries and the two header counts straight into the new fragment's fields before navigating,
 * so both exist when onCreateView runs. Each filter tap or spinner selection updates filterMode
 * and sortMode, and refresh() then restyles the filter buttons, refills displayedItems from
 * allItems and notifies the adapter. Changing the filter also swaps the spinner's entry array and
 * resets sortMode to that array's first entry, so the two stay in step.
 */
package com.alrivel.doweing.fragment.group;

import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CheckInListFragment extends BaseFragment {
    private AutoScaler scaler;
    private FNCropRelativeLayout cropLayout;
    private TextView checkInCountText;
    private TextView noCheckInCountText;
    private TextView checkInFilter;
    private TextView noCheckInFilter;
    private TextView allFilter;
    private Spinner sortSpinner;
    private RecyclerView checkInList;

    private CheckInAdapter adapter;

    private ArrayList<CheckInItem> allItems;
    /**
     * counts[0] fills the checked-in label and counts[1] the not-checked-in label, so the array
     * needs at least two elements.
     */
    private int counts[];
    /**
     * The adapter is built with this instance, so rebuildList clears and refills it instead of
     * assigning a new list.
     */
    private ArrayList<CheckInItem> displayedItems = new ArrayList<>();

    /**
     * 0 shows every item, 1 only items with state 1 or 2, and 2 only items with state 0. The
     * default 1 matches the check_in_sort1 array the spinner starts with.
     */
    private int filterMode = 1;
    /**
     * 0 is newest time first, 1 oldest first, 2 name A to Z and 3 name Z to A. Filters 0 and 2 use
     * only 2 and 3.
     */
    private int sortMode = 0;

    /**
     * items and counts must be non-null, since refresh reads both as soon as the view is created.
     */
    public static void show(ArrayList<CheckInItem> items, final int counts[], boolean useAnimation) {
        CheckInListFragment fragment = new CheckInListFragment();
        fragment.allItems = items;
        fragment.counts = counts;
        FragmentNavigator.getInstance().navigate(fragment, useAnimation, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new AutoScaler(requireContext(), 1080, 1920, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.clear();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setLeftButton(R.drawable.ic_basic_close_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadChecker.check();
                goBack();
            }
        });
        actionBar.setTitle(getString(R.string.title_check_in_list), Gravity.CENTER, null);
        actionBar.apply();

        View rootView = inflater.inflate(R.layout.fragment_check_in_list, container, false);
        cropLayout = rootView.findViewById(R.id.crl_check_in_layout);
        checkInCountText = rootView.findViewById(R.id.tv_check_in_count);
        noCheckInCountText = rootView.findViewById(R.id.tv_no_check_in_count);
        checkInFilter = rootView.findViewById(R.id.tv_check_in);
        noCheckInFilter = rootView.findViewById(R.id.tv_no_check_in);
        allFilter = rootView.findViewById(R.id.tv_all);
        sortSpinner = rootView.findViewById(R.id.sp_sort);
        checkInList = rootView.findViewById(R.id.rv_check_in);

        cropLayout.setCropRoundRect(0f, 0f, 1f, 1f, 0.028f, 0.019f, Path.Direction.CW);

        checkInList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CheckInAdapter(displayedItems);

        // check_in_sort1 is the array for the initial filterMode 1; setFilter swaps it when the
        // filter changes.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.check_in_sort1, android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(spinnerAdapter);
        checkInList.setAdapter(adapter);

        // The first list is built here, before the listeners are attached, so this fill does not
        // pass through filterClickListener or sortSelectedListener.
        refresh();

        checkInFilter.setOnClickListener(filterClickListener);
        noCheckInFilter.setOnClickListener(filterClickListener);
        allFilter.setOnClickListener(filterClickListener);
        sortSpinner.setOnItemSelectedListener(sortSelectedListener);

        scaler.scaleView(rootView);

        return rootView;
    }

    /**
     * Applies a filter and reports whether a refresh is needed; sort is only compared with
     * sortMode, never stored. Example: with filterMode 1 and sortMode 0, tapping All calls
     * setFilter(0, 0). filterMode becomes 0, sortMode becomes 2, the spinner gets check_in_sort2
     * and true is returned. Tapping All again calls setFilter(0, 2), nothing differs, and false is
     * returned.
     */
    private boolean setFilter(int filter, int sort) {
        boolean changed = false;

        if (filterMode != filter) {
            filterMode = filter;
            Integer sortArrayId = null;

            if (filterMode == 0 || filterMode == 2) {
                sortMode = 2;
                sortArrayId = R.array.check_in_sort2;
            } else if (filterMode == 1) {
                sortMode = 0;
                sortArrayId = R.array.check_in_sort1;
            }

            if (sortArrayId != null) {
                ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                        sortArrayId, android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(spinnerAdapter);
            }

            changed = true;
        }

        if (sortMode != sort) {
            changed = true;
        }

        return changed;
    }

    private void refresh() {
        updateFilterButtons();
        rebuildList();
        adapter.notifyDataSetChanged();
    }

    private void updateFilterButtons() {
        // Both strings hold a ${NUM} placeholder that is replaced with the matching entry of
        // counts.
        String checkIn = getContext().getString(R.string.title_checked_in_number);
        String noCheckIn = "．" + getContext().getString(R.string.title_no_check_in_number);

        checkInCountText.setText(checkIn.replace("${NUM}", String.valueOf(counts[0])));
        noCheckInCountText.setText(noCheckIn.replace("${NUM}", String.valueOf(counts[1])));

        // The button for the current filter gets the pressed border and white text, and the other
        // two get the plain border and primary colour; filterMode 0 highlights All. Any other
        // value leaves the styles unchanged.
        if (filterMode == 0) {
            checkInFilter.setBackgroundResource(R.drawable.filter_shape_border);
            checkInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            noCheckInFilter.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            allFilter.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            allFilter.setTextColor(getContext().getResources().getColor(R.color.dw_white));
        } else if (filterMode == 1) {
            checkInFilter.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            checkInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_white));
            noCheckInFilter.setBackgroundResource(R.drawable.filter_shape_border);
            noCheckInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            allFilter.setBackgroundResource(R.drawable.filter_shape_border);
            allFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        } else if (filterMode == 2) {
            checkInFilter.setBackgroundResource(R.drawable.filter_shape_border);
            checkInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
            noCheckInFilter.setBackgroundResource(R.drawable.filter_shape_border_pressed);
            noCheckInFilter.setTextColor(getContext().getResources().getColor(R.color.dw_white));
            allFilter.setBackgroundResource(R.drawable.filter_shape_border);
            allFilter.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
        }
    }

    private void rebuildList() {
        displayedItems.clear();

        // For a filterMode outside 0 to 2, nothing is added and the list stays empty.
        if (filterMode == 0) {
            displayedItems.addAll(allItems);
        } else {
            if (filterMode == 1) {
                for (CheckInItem item : allItems) {
                    if (item.state == 1 || item.state == 2) {

                        displayedItems.add(item);
                    }
                }
            } else if (filterMode == 2) {
                for (CheckInItem item : allItems) {
                    if (item.state == 0) {
                        displayedItems.add(item);
                    }
                }
            }
        }

        // Collections.sort is stable, so entries with equal time or name keep their allItems
        // order; an unknown sortMode falls back to newest first. Example: times 100, 300, 200
        // under sortMode 0 come out as 300, 200, 100.
        Collections.sort(displayedItems, new Comparator<CheckInItem>() {
            @Override
            public int compare(CheckInItem o1, CheckInItem o2) {
                if (sortMode == 0) { // 最新
                    return Long.compare(o2.time, o1.time);
                } else if (sortMode == 1) { // 最舊
                    return Long.compare(o1.time, o2.time);
                } else if (sortMode == 2) { // 依英文順序(A-Z)
                    return o1.name.compareTo(o2.name);
                } else if (sortMode == 3) { // 依英文順序(Z-A)
                    return o2.name.compareTo(o1.name);
                }

                return Long.compare(o2.time, o1.time);
            }
        });

        if (filterMode == 1) { // Placeholder row when nothing is checked in
            if (displayedItems.size() == 0) {
                // This row is added after the sort, so the comparator never meets its null fields.
                // Filters 0 and 2 add no such row and can end up empty.
                displayedItems.add(new CheckInItem(2, null, null, 0L, 0));
            }
        }
    }

    /**
     * Maps each filter view to its mode and refreshes only when setFilter reports a change, so
     * tapping the active filter does nothing. Clicks from any other view are ignored.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_all:
                    if (!setFilter(0, sortMode)) {
                        return;
                    }
                    break;
                case R.id.tv_check_in:
                    if (!setFilter(1, sortMode)) {
                        return;
                    }
                    break;
                case R.id.tv_no_check_in:
                    if (!setFilter(2, sortMode)) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            refresh();
        }
    };

    /**
     * Turns a spinner position into sortMode and always refreshes, even when the selection is
     * unchanged. Under filters 0 and 2, position 0 gives 2 and position 1 gives 3, while other
     * positions leave sortMode unchanged. Under filter 1 the position is used as is, so position 1
     * gives 1, oldest first.
     */
    private AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (filterMode == 0 || filterMode == 2) {
                if (position == 0) {
                    sortMode = 2;
                } else if (position == 1) {
                    sortMode = 3;
                }
            } else if (filterMode == 1) {
                sortMode = position;
            }

            refresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
