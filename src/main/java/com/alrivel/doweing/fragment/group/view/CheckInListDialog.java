/*
 * Shows a dialog that lists each member of an Event with their check-in state. The list can be
 * filtered to checked in, not checked in or all, and sorted by time or name. setData stores the
 * members and event and calls refresh, which rebuilds allItems from the event's comments and then
 * runs refreshList. refreshList updates the count labels and filter buttons, refills filteredItems
 * from allItems and notifies the RecyclerView adapter built on that list. Filter clicks go through
 * applyFilter, which swaps the sort spinner's options when the filter changes, and spinner
 * selections set sortType before refreshing again.
 */
package com.alrivel.doweing.fragment.group.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.CheckInComment;
import com.alrivel.doweing.challenge.CommentItem;
import com.alrivel.doweing.challenge.Event;
import com.alrivel.doweing.challenge.MediaFile;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInAdapter;
import com.alrivel.doweing.fragment.group.view.checkin.CheckInItem;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.FNCropRelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class CheckInListDialog extends Dialog {

  private FNCropRelativeLayout cropLayout;
  private TextView checkInCountView;
  private TextView noCheckInCountView;
  private TextView checkInButton;
  private TextView noCheckInButton;
  private TextView allButton;
  private Spinner sortSpinner;
  private RecyclerView recyclerView;

  private CheckInAdapter adapter;
  private ArrayList<CheckInItem> allItems = new ArrayList<>();
  private ArrayList<CheckInItem> filteredItems = new ArrayList<>();
  private Collection<Member> members;
  private Event group;
  /**
   * Filter codes: 0 shows every member, 1 those with a check-in (status 1 or 2), 2 those without
   * one (status 0). It starts at 1, which matches the check_in_sort1 spinner options set up in
   * initViews.
   */
  private int filterType = 1;
  /**
   * Sort codes read by the comparator: 0 is time newest first, 1 time oldest first, 2 name
   * ascending by String.compareTo, 3 name descending.
   */
  private int sortType = 0;

  public CheckInListDialog(Context context) {
    super(context);
    initViews(context);
  }

  private void initViews(Context context) {
    AutoScaler autoScaler = new AutoScaler(context, 1080, 1920, 0);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.fragment_check_in_list);

    cropLayout = findViewById(R.id.crl_check_in_layout);
    checkInCountView = findViewById(R.id.tv_check_in_count);
    noCheckInCountView = findViewById(R.id.tv_no_check_in_count);
    checkInButton = findViewById(R.id.tv_check_in);
    noCheckInButton = findViewById(R.id.tv_no_check_in);
    allButton = findViewById(R.id.tv_all);
    sortSpinner = findViewById(R.id.sp_sort);
    recyclerView = findViewById(R.id.rv_check_in);

    cropLayout.setRoundRectCrop(0.0f, 0.0f, 1.0f, 1.0f, 0.028f, 0.019f, Path.Direction.CW);

    LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) cropLayout.getLayoutParams();
    // The card's fixed size is assigned before autoScaler.scaleView runs on the main layout at the
    // end of this method.
    layoutParams.width = 1022;
    layoutParams.height = 1504;
    cropLayout.setLayoutParams(layoutParams);

    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    adapter = new CheckInAdapter(filteredItems);

    // This local ArrayAdapter shadows the adapter field, which is why the RecyclerView is given
    // this.adapter below.
    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(
            getContext(),
            R.array.check_in_sort1,
            android.R.layout.simple_spinner_dropdown_item);
    sortSpinner.setAdapter(adapter);
    recyclerView.setAdapter(this.adapter);
    // Runs before setData, so members and group are still null here and allItems, and therefore
    // filteredItems, are empty.
    refreshList();

    checkInButton.setOnClickListener(filterClickListener);
    noCheckInButton.setOnClickListener(filterClickListener);
    allButton.setOnClickListener(filterClickListener);
    sortSpinner.setOnItemSelectedListener(sortSelectedListener);

    autoScaler.scaleView(findViewById(R.id.main_layout));
  }

  // Returns true when the filter or the sort order has changed and the list needs a refresh.
  private boolean applyFilter(int filterType, int sortType) {
    boolean result = false;
    if (this.filterType != filterType) {
      this.filterType = filterType;
      Integer resourceId = null;
      // Changing the filter resets the sort: the all and not-checked-in lists use the name sort
      // options starting at type 2, while checked-in uses the time options starting at type 0.
      if (this.filterType == 0 || this.filterType == 2) {
        this.sortType = 2;
        resourceId = R.array.check_in_sort2;
      } else if (this.filterType == 1) {
        this.sortType = 0;
        resourceId = R.array.check_in_sort1;
      }
      if (resourceId != null) {
        ArrayAdapter<CharSequence> adapter =
            ArrayAdapter.createFromResource(
                getContext(),
                resourceId,
                android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
      }
      result = true;
    }

    // Click handlers pass the current sortType, so when the filter is unchanged this test is false
    // and the click triggers no refresh.
    if (this.sortType != sortType) {
      result = true;
    }

    return result;
  }

  private void rebuildItems() {
    // refresh is public, so this guards calls made before setData has stored both values.
    if (members == null || group == null) {
      return;
    }
    allItems.clear();
    ArrayList<CommentItem> comments = group.getComments();
    // Each member produces exactly one item, and the event's whole comment list is scanned again
    // for every member.
    for (Member member : members) {
      CheckInComment temp = null;
      for (CommentItem item : comments) {
        // A check-in is matched by comparing the commenter's user id with the member's id. The
        // first match wins.
        if (item instanceof CheckInComment && item.getUserId() == member.getId()) {
          temp = (CheckInComment) item;
          break;
        }
      }
      MediaFile mediaFile = member.getPhoto();
      String name = member.getName();
      if (temp != null) {
        long time = temp.getTime();
        // Status is 1 when the check-in's status equals the first entry of CheckInComment.STATUSES
        // and 2 for any other value. 0 is kept for members with no check-in.
        int status = temp.getStatus().equals(CheckInComment.STATUSES[0]) ? 1 : 2;
        allItems.add(new CheckInItem(0, mediaFile, name, time, status));
      } else {
        // With no check-in the time is 0 and the status 0, so filter 2 selects the item and a
        // newest-first sort places it after any later check-in time.
        allItems.add(new CheckInItem(0, mediaFile, name, 0, 0));
      }
    }
  }

  private void updateFilterButtons() {
    // counts[0] fills the checked-in label and counts[1] the not-checked-in label.
    int[] counts = GroupViewManager.getCheckInCounts(members, group);
    String checkInCountFormat = getContext().getString(R.string.title_checked_in_number);
    String noCheckInCountFormat = "．" + getContext().getString(R.string.title_no_check_in_number);
    // The ${NUM} placeholder in the string resource is replaced literally, e.g. a count of 5 turns
    // "${NUM}" into "5".
    checkInCountView.setText(checkInCountFormat.replace("${NUM}", String.valueOf(counts[0])));
    noCheckInCountView.setText(noCheckInCountFormat.replace("${NUM}", String.valueOf(counts[1])));
    // The button matching filterType gets the pressed background and white text, and the other two
    // get the plain border and primary color.
    if (filterType == 0) {
      checkInButton.setBackgroundResource(R.drawable.filter_shape_border);
      checkInButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
      noCheckInButton.setBackgroundResource(R.drawable.filter_shape_border);
      noCheckInButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
      allButton.setBackgroundResource(R.drawable.filter_shape_border_pressed);
      allButton.setTextColor(getContext().getResources().getColor(R.color.dw_white));
    } else if (filterType == 1) {
      checkInButton.setBackgroundResource(R.drawable.filter_shape_border_pressed);
      checkInButton.setTextColor(getContext().getResources().getColor(R.color.dw_white));
      noCheckInButton.setBackgroundResource(R.drawable.filter_shape_border);
      noCheckInButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
      allButton.setBackgroundResource(R.drawable.filter_shape_border);
      allButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
    } else if (filterType == 2) {
      checkInButton.setBackgroundResource(R.drawable.filter_shape_border);
      checkInButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
      noCheckInButton.setBackgroundResource(R.drawable.filter_shape_border_pressed);
      noCheckInButton.setTextColor(getContext().getResources().getColor(R.color.dw_white));
      allButton.setBackgroundResource(R.drawable.filter_shape_border);
      allButton.setTextColor(getContext().getResources().getColor(R.color.dw_primary));
    }
  }

  private void applyFilterAndSort() {
    // filteredItems is cleared and refilled in place rather than replaced, because the adapter was
    // constructed with this list.
    filteredItems.clear();
    if (filterType == 0) {
      filteredItems.addAll(allItems);
    } else if (filterType == 1) {
      for (CheckInItem item : allItems) {
        if (item.status == 1 || item.status == 2) {
          filteredItems.add(item);
        }
      }
    } else if (filterType == 2) {
      for (CheckInItem item : allItems) {
        if (item.status == 0) {
          filteredItems.add(item);
        }
      }
    }

    // With sortType 0, comparing items timed 100 and 200 gives Long.compare(200, 100) > 0, so the
    // 200 item comes first. An unrecognised sortType falls back to this newest-first order.
    Collections.sort(
        filteredItems,
        new Comparator<CheckInItem>() {
          @Override
          public int compare(CheckInItem o1, CheckInItem o2) {
            if (sortType == 0) {
              return Long.compare(o2.time, o1.time);
            } else if (sortType == 1) {
              return Long.compare(o1.time, o2.time);
            } else if (sortType == 2) {
              return o1.name.compareTo(o2.name);
            } else if (sortType == 3) {
              return o2.name.compareTo(o1.name);
            }
            return Long.compare(o2.time, o1.time);
          }
        });
  }

  /**
   * Use this when members or comments change, because refreshList alone only re-filters the
   * existing allItems.
   */
  public void refresh() {
    rebuildItems();
    refreshList();
  }

  /**
   * A null argument leaves the previous data and the shown list untouched.
   */
  public void setData(Collection<Member> members, Event group) {
    if (members == null || group == null) {
      return;
    }
    this.members = members;
    this.group = group;
    refresh();
  }

  public Event getGroup() {
    return group;
  }

  public void refreshList() {
    updateFilterButtons();
    applyFilterAndSort();
    adapter.notifyDataSetChanged();
  }

  private View.OnClickListener filterClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int id = view.getId();
          if (id == R.id.tv_check_in) {
            if (!applyFilter(1, sortType)) {
              return;
            }
          } else if (id == R.id.tv_no_check_in) {
            if (!applyFilter(2, sortType)) {
              return;
            }
          } else if (id == R.id.tv_all) {
            if (!applyFilter(0, sortType)) {
              return;
            }
          } else {
            return;
          }

          refreshList();
        }
      };

  private AdapterView.OnItemSelectedListener sortSelectedListener =
      new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          // The name-based sort list maps positions 0/1 to sort types 2/3
          if (filterType == 0 || filterType == 2) {
            if (i == 0) {
              sortType = 2;
            } else if (i == 1) {
              sortType = 3;
            }
          } else if (filterType == 1) {
            // For the checked-in filter the spinner position becomes the sort type unchanged, so
            // position 0 sorts newest first and position 1 oldest first.
            sortType = i;
          }
          // Refreshes even when the selection leaves sortType unchanged.
          refreshList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
      };
}
