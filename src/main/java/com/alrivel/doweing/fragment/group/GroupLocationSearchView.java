/*
 * Builds its whole layout in code: a bar holding a back arrow, a single-line text field and a
 * search icon, above a list of results. A search runs the geocoder on a new thread and posts the
 * found addresses back to the view, where a numbered counter lets only the newest request replace
 * the list. The results list and the adapter's strings are kept at matching indexes, so a tapped
 * row maps straight to its Address. Showing the view focuses the field and hiding it hides the
 * keyboard, through the overridden setVisibility, which close and the back handlers rely on.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The place search laid over a map: the user types a place, the device's geocoder lists what it
 * finds, and picking one hands its name and position to the listener. The screen shows the view;
 * the close button or Back hides it again and tells the listener.
 */
public class GroupLocationSearchView extends LinearLayout {

    /**
     * onDismiss is called only from close, so hiding the view by calling setVisibility from
     * outside does not report a dismissal.
     */
    public interface OnLocationSelectedListener {
        void onLocationSelected(String name, GeoPoint location);

        void onDismiss();
    }

    /**
     * Adds no methods, so an implementation of it is handed to setListener like any
     * OnLocationSelectedListener.
     */
    public interface LocationSearchListener extends OnLocationSelectedListener {
    }

    /**
     * Upper bound passed to getFromLocationName; the geocoder may return fewer addresses, or none.
     */
    private static final int MAX_RESULTS = 10;

    /**
     * Addresses of the shown rows, in the same order as the adapter's strings; the item click
     * indexes this list by row position, so the two are always refilled together in showResults.
     */
    private final ArrayList<Address> results = new ArrayList<>();
    private OnLocationSelectedListener listener;
    private EditText input;
    private ArrayAdapter<String> adapter;
    /**
     * Number of searches started; each search keeps its own number and its result is dropped if
     * this has moved on. Example: searches 1 and 2 start, and 1 finishes later, when this is
     * already 2, so only 2's addresses are shown.
     */
    private int searchCount;

    public GroupLocationSearchView(Context context) {
        super(context);
        init();
    }

    public GroupLocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sizes are pixels on a 1080x1920 design; AutoScaler rescales the finished tree, so it must
     * run after every child has been added.
     */
    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.dw_white));
        // Being clickable, the panel takes touches on its empty area instead of letting them pass
        // to views behind it.
        setClickable(true);

        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(30, 20, 30, 20);

        ImageView back = new ImageView(getContext());
        back.setImageResource(R.drawable.btn_nav_arrow_left_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bar.addView(back, new LayoutParams(110, 110));

        input = new EditText(getContext());
        input.setSingleLine(true);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        input.setHint(R.string.label_location);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(input.getText().toString());
                    return true;
                }
                return false;
            }
        });
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageView searchButton = new ImageView(getContext());
        searchButton.setImageResource(R.drawable.lbl_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
        bar.addView(searchButton, new LayoutParams(110, 110));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(getContext());
        // Starts with an empty list; showResults clears and refills it.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is a valid index here because showResults fills results and the
                // adapter from the same list in the same order.
                Address address = results.get(position);
                hideKeyboard();
                if (listener != null) {
                    listener.onLocationSelected(nameOf(address), new GeoPoint(address.getLatitude(), address.getLongitude()));
                }
            }
        });
        // Zero height with weight 1 gives the list all the height left below the bar.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        new AutoScaler(getContext(), 1080, 1920, 0).scaleView(this);
    }

    public void setListener(OnLocationSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Same answer as isShowing; there is no separate searching state.
     */
    public boolean isSearching() {
        return isShowing();
    }

    /**
     * Back closes the search when it shows. Returns whether it did.
     */
    public boolean handleBackPressed() {
        if (!isShowing()) return false;
        close();
        return true;
    }

    public boolean handleBack() {
        return handleBackPressed();
    }

    public boolean onBackPressed() {
        return handleBackPressed();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // input is null until init has run, so calls made before then skip the focus and keyboard
        // handling.
        if (input == null) return;
        if (visibility == VISIBLE) {
            input.requestFocus();
        } else {
            hideKeyboard();
        }
    }

    private void close() {
        // Goes through setVisibility so the keyboard is hidden before the listener hears of the
        // dismissal.
        setVisibility(GONE);
        if (listener != null) listener.onDismiss();
    }

    private void search(String query) {
        query = query.trim();
        // A blank or whitespace-only query does nothing: no thread starts, the counter is
        // unchanged and the old results stay.
        if (query.isEmpty()) return;
        hideKeyboard();
        final int search = ++searchCount;
        final String place = query;
        final Geocoder geocoder = new Geocoder(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found;
                try {
                    found = geocoder.getFromLocationName(place, MAX_RESULTS);
                } catch (IOException e) {
                    found = null;
                }
                // Both null and a failure become an empty list, so the shown rows are cleared
                // rather than left from an earlier search.
                final List<Address> addresses = found != null ? found : new ArrayList<Address>();
                // Runs on the UI thread, where the adapter may be changed and searchCount is
                // compared against its latest value.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest search is shown.
                        if (search == searchCount) showResults(addresses);
                    }
                });
            }
        }).start();
    }

    private void showResults(List<Address> addresses) {
        results.clear();
        results.addAll(addresses);
        adapter.clear();
        for (Address address : addresses) {
            adapter.add(nameOf(address));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Joins the address lines with ", ", e.g. lines "1 Main St" and "Springfield" give "1 Main St,
     * Springfield"; with no lines the index is -1, the loop is skipped and the feature name is
     * used, else the name is empty.
     */
    private static String nameOf(Address address) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (name.length() > 0) name.append(", ");
            name.append(address.getAddressLine(i));
        }
        if (name.length() == 0 && address.getFeatureName() != null) name.append(address.getFeatureName());
        return name.toString();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped when there is no input service or the field has not been created yet.
        if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

}
