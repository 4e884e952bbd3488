package com.alrivel.doweing.ui;

import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.widget.FNActionBar;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

/**
 * Base of every screen that FragmentNavigator shows in R.id.fl_main. It hands out the activity's
 * shared action bar, drawer and drawer panel, leaves the screen on Back, and passes results
 * between screens: a screen opened for a result is given its caller with setTargetFragment, and
 * hands the result back through the caller's deliverResult.
 */
public class BaseFragment extends Fragment {

    /**
     * Step of the Back dispatch under way, -1 when none; see dispatchBack.
     */
    private int backStep = -1;
    private int backEntry;

    //region Action bar, drawer and drawer panel
    // ----------------------------------------------------------------------------------------------

    public FNActionBar getActionBar() {
        return FragmentNavigator.getInstance().getActionBar();
    }

    public FNActionBar getFNActionBar() {
        return getActionBar();
    }

    public FNActionBar getFnActionBar() {
        return getActionBar();
    }

    public FNActionBar getActionBarView() {
        return getActionBar();
    }

    public FNActionBar getTitleBar() {
        return getActionBar();
    }

    public FNActionBar getDetailDialog() {
        return getActionBar();
    }

    public DrawerLayout getDrawerLayout() {
        return FragmentNavigator.getInstance().getDrawerLayout();
    }

    public DrawerLayout getDrawer() {
        return getDrawerLayout();
    }

    /**
     * The drawer panel (R.id.nav_view), which holds the group drawer views.
     */
    public View getRootView() {
        return FragmentNavigator.getInstance().getNavView();
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    //region Main thread
    // ----------------------------------------------------------------------------------------------

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public void runOnUiThread(Runnable runnable) {
        MyApplication.runOnMainThread(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        MyApplication.postDelayed(runnable, delayMillis);
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    //region Back and leaving the screen
    // ----------------------------------------------------------------------------------------------

    /**
     * Back, the action bar's back button and the screen's own calls all arrive here under one of
     * three names, and a screen takes Back over by overriding one of them. Whichever name is
     * called, the screen's override runs, and its call to super goes on to leave the screen.
     */
    public void onBackPressed() {
        dispatchBack(0);
    }

    public void goBack() {
        dispatchBack(1);
    }

    public void navigateBack() {
        dispatchBack(2);
    }

    /**
     * Calls the other names in turn, so the one a subclass overrides is reached, and a call that
     * comes back here from that override (super) moves on to the next step. The name entered by is
     * not called again: either it is not overridden, or its override is the one calling super.
     * Past the three names the screen is left through finishWithResult.
     */
    private void dispatchBack(int entry) {
        if (backStep >= 0) {
            nextBackStep();
            return;
        }
        backStep = 0;
        backEntry = entry;
        try {
            nextBackStep();
        } finally {
            backStep = -1;
        }
    }

    private void nextBackStep() {
        if (backStep == backEntry) {
            backStep++;
        }
        switch (backStep++) {
            case 0:
                onBackPressed();
                break;
            case 1:
                goBack();
                break;
            case 2:
                navigateBack();
                break;
            default:
                finishWithResult();
                break;
        }
    }

    /**
     * A screen opened for a result hands it to its target first and then calls super, which
     * leaves the screen.
     */
    public void finishWithResult() {
        onClose();
    }

    public void onClose() {
        close();
    }

    /**
     * Takes this screen off the navigator's stack.
     */
    public void close() {
        FragmentNavigator.getInstance().remove(this);
    }

    /**
     * Takes the screens above the newest one of the given class off the stack, so that one shows.
     */
    public void popBackTo(Class<?> fragmentClass) {
        FragmentNavigator.getInstance().popBackTo(fragmentClass);
    }

    public void popTo(Class<?> fragmentClass) {
        popBackTo(fragmentClass);
    }

    public void popToFragment(Class<?> fragmentClass) {
        popBackTo(fragmentClass);
    }

    public void popBackStackTo(Class<?> fragmentClass) {
        popBackTo(fragmentClass);
    }

    /**
     * Called by the navigator just before another screen is shown over this one.
     */
    public void onHide() {
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    //region Results from the screens this one opened
    // ----------------------------------------------------------------------------------------------

    /**
     * A screen hands its result to its target fragment under one of these names; the target
     * receives it in whichever of onFragmentResult, handleResult, handleActivityResult or
     * onPageResult it overrides.
     */
    public void deliverResult(int requestCode, int resultCode, Intent data) {
        onFragmentResult(requestCode, resultCode, data);
    }

    public void sendResult(int requestCode, int resultCode, Intent data) {
        onFragmentResult(requestCode, resultCode, data);
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        handleResult(requestCode, resultCode, data);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onPageResult(requestCode, resultCode, data);
    }

    /**
     * A screen that opens no screen for a result ignores results.
     */
    public void onPageResult(int requestCode, int resultCode, Intent data) {
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    //region Pushes and permissions
    // ----------------------------------------------------------------------------------------------

    /**
     * A received push. A screen that shows what a push changes overrides this; one with pages
     * passes it on to them.
     */
    public void onPushMessage(RemoteMessage remoteMessage) {
    }

    /**
     * The navigator hands the activity's permission answers to the showing screen; a screen with
     * pages passes them on to its added pages.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> children = getChildFragmentManager().getFragments();
        for (Fragment child : children) {
            if (child.isAdded()) {
                child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    //endregion
}
