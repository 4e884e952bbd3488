/*
 * Edits a route's title and description and reports the saved route back to the fragment that
 * opened it. show records the target and request code, attaches the route, and adds the screen
 * with a slide-up transition. save sends the trimmed text through RouteShareApi.updateRoute. On
 * success the callback stores an Intent carrying the route id and calls finishWithResult, which
 * delivers it to the target with RESULT_OK and pops back to that target; any other finish goes
 * through BaseFragment's own handling.
 */
package com.alrivel.doweing.ui.drawing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrivel.doweing.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupInfo;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.RouteShareApi;
import com.alrivel.doweing.challenge.callback.RouteUpdateCallback;
import com.alrivel.doweing.ui.BaseFragment;
import com.alrivel.doweing.ui.FragmentNavigator;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.DialogHelper;
import com.alrivel.doweing.widget.FNActionBar;
import com.zenlavik.fnmapkit.model.GeoPoint;

import java.util.List;

/**
 * Edits a route of a post: its title and description, saved with "Save" in the action bar. The
 * saved route's id goes back to the target fragment under "EXTRA_EDIT_ROUTE".
 */
public class RouteSelectFragment extends BaseFragment {

    /**
     * Set directly by show; onCreateView prefills both inputs from it and save passes it to the
     * update.
     */
    private Route route;
    private EditText titleInput;
    private EditText descriptionInput;
    /**
     * Null until a save succeeds; finishWithResult uses it to tell a saved exit from any other.
     */
    private Intent resultIntent;

    /**
     * user is the signed-in user and group the group the post belongs to.
     */
    public static void show(GroupInfo user, Group3 group, Route route, BaseFragment target, int requestCode) {
        RouteSelectFragment fragment = new RouteSelectFragment();
        // requestCode comes back unchanged with the result so the target can tell which request it
        // answers.
        fragment.setTargetFragment(target, requestCode);
        fragment.route = route;
        FragmentNavigator.getInstance().add(fragment, false, FragmentNavigator.TRANSITION_SLIDE_UP);
    }

    private void save() {
        String title = titleInput.getText().toString().trim();
        // A title that is blank after trimming stops the save with no message; the description may
        // be empty.
        if (title.isEmpty()) {
            return;
        }
        String description = descriptionInput.getText().toString().trim();
        // Only the title and description are passed; the cast fixes the static type of the null
        // list argument so the call resolves to one overload.
        RouteShareApi.updateRoute(route, title, description, null, null, (List<GeoPoint>) null, new RouteUpdateCallback<Route>() {
            @Override
            public void onResult(ApiError error, Route updated) {
                ThreadChecker.checkMainThread();
                // Skips the result when the fragment was removed before the reply arrived.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    resultIntent = new Intent();
                    // The target gets the route's id under this key, not the whole Route.
                    resultIntent.putExtra("EXTRA_EDIT_ROUTE", updated.getId());
                    finishWithResult();
                } else {
                    DialogHelper.showError(requireContext(), getString(R.string.msg_update_route_failed), error);
                }
            }
        });
    }

    @Override
    public void finishWithResult() {
        // After a save the result goes straight back to the target; leaving without one delivers
        // nothing.
        if (resultIntent != null && getTargetFragment() instanceof BaseFragment) {
            BaseFragment target = (BaseFragment) getTargetFragment();
            target.deliverResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
            // Goes back to the target's screen, found by its class.
            popBackTo(target.getClass());
        } else {
            super.finishWithResult();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locked closed while editing so the drawer cannot open over the form.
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
        actionBar.setTitle(getString(R.string.title_update_route), Gravity.CENTER, null);
        actionBar.setRightText(getString(R.string.confirm_save),
                ContextCompat.getColor(requireContext(), R.color.dw_primary), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadChecker.checkMainThread();
                        save();
                    }
                });
        actionBar.show();

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        titleInput = new EditText(requireContext());
        titleInput.setSingleLine(true);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        titleInput.setHint(R.string.basic_title);
        // Prefilled from the route, so the hint shows only when the route has no value here.
        titleInput.setText(route.getTitle());
        layout.addView(titleInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        descriptionInput = new EditText(requireContext());
        descriptionInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        descriptionInput.setMinLines(3);
        descriptionInput.setGravity(Gravity.TOP | Gravity.START);
        descriptionInput.setHint(R.string.basic_description);
        descriptionInput.setText(route.getDescription());
        layout.addView(descriptionInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Runs after both inputs are added, so the whole form goes through the same AutoScaler.
        new AutoScaler(requireContext(), 1080, 1920, 0).scale(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view; resultIntent is kept because it belongs to the result rather
        // than to the view.
        titleInput = null;
        descriptionInput = null;
    }
}
