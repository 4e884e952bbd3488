package com.alrivel.doweing.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.FNActionBar;

import java.util.ArrayList;

/**
 * Shows the app's screens in MainActivity's R.id.fl_main, one at a time, as a stack. A screen
 * shown over another keeps the one below, whose view is destroyed and made again when it shows
 * again (its fields stay). It also holds the activity's action bar, drawer and drawer panel, which
 * every screen shares.
 *
 * The show calls take (fragment, replaceRoot[, transition]). replaceRoot true makes the fragment
 * the only screen (the stack is cleared), false shows it over the current one. The transition is
 * how the screen comes in: 1 from the right, 2 from the bottom (for create and edit screens);
 * without one a screen shown over another comes in from the right.
 */
public class FragmentNavigator {

    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_SLIDE_RIGHT = 1;
    public static final int TRANSITION_SLIDE_UP = 2;

    private static FragmentNavigator instance;

    private FragmentActivity activity;
    private FNActionBar actionBar;
    private DrawerLayout drawerLayout;
    private View navView;

    /**
     * The screens, bottom first, and the transition each came in with.
     */
    private final ArrayList<Fragment> stack = new ArrayList<>();
    private final ArrayList<Integer> transitions = new ArrayList<>();

    /**
     * Set while handleBackPressed asks the top screen, so that the bottom screen leaving is
     * handed back to the activity.
     */
    private boolean handlingBack;
    private boolean backDeclined;

    public static synchronized FragmentNavigator getInstance() {
        if (instance == null) {
            instance = new FragmentNavigator();
        }
        return instance;
    }

    /**
     * Called by the activity's onCreate. A new activity starts with no screens.
     */
    public void init(FragmentActivity activity, FNActionBar actionBar, DrawerLayout drawerLayout, View navView) {
        this.activity = activity;
        this.actionBar = actionBar;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
        stack.clear();
        transitions.clear();
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public FNActionBar getActionBar() {
        return actionBar;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public View getNavView() {
        return navView;
    }

    /**
     * The screen on top, null when none is shown.
     */
    public Fragment getCurrentFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    //region Showing a screen
    // ----------------------------------------------------------------------------------------------

    public void show(Fragment fragment, boolean replaceRoot, int transition) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (replaceRoot) {
            for (Fragment old : stack) {
                transaction.remove(old);
            }
            stack.clear();
            transitions.clear();
            transaction.add(R.id.fl_main, fragment);
        } else {
            Fragment current = getCurrentFragment();
            if (current != null) {
                if (current instanceof BaseFragment) {
                    ((BaseFragment) current).onHide();
                }
                // A transaction of its own, so the view below is destroyed before the new one is
                // made: screens reset the shared action bar when their view is destroyed.
                transaction.detach(current);
                transaction.commitAllowingStateLoss();
                transaction = manager.beginTransaction();
            }
            setEnterAnimations(transaction, transition);
            transaction.add(R.id.fl_main, fragment);
        }
        stack.add(fragment);
        transitions.add(transition);
        transaction.commitAllowingStateLoss();
    }

    public void show(Fragment fragment, boolean replaceRoot) {
        show(fragment, replaceRoot, replaceRoot ? TRANSITION_NONE : TRANSITION_SLIDE_RIGHT);
    }

    public void open(Fragment fragment, boolean replaceRoot) {
        show(fragment, replaceRoot);
    }

    public void addFragment(Fragment fragment, boolean replaceRoot) {
        show(fragment, replaceRoot);
    }

    public void navigateTo(Fragment fragment, boolean replaceRoot) {
        show(fragment, replaceRoot);
    }

    public void showFragment(Fragment fragment, boolean replaceRoot) {
        show(fragment, replaceRoot);
    }

    public void add(Fragment fragment, boolean replaceRoot, int transition) {
        show(fragment, replaceRoot, transition);
    }

    public void push(Fragment fragment, boolean replaceRoot, int transition) {
        show(fragment, replaceRoot, transition);
    }

    public void navigate(Fragment fragment, boolean replaceRoot, int transition) {
        show(fragment, replaceRoot, transition);
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    //region Leaving screens
    // ----------------------------------------------------------------------------------------------

    /**
     * Takes the screens from index on off the stack and shows the one below them.
     */
    private void popFrom(int index) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        setExitAnimations(transaction, transitions.get(stack.size() - 1));
        while (stack.size() > index) {
            transaction.remove(stack.remove(stack.size() - 1));
            transitions.remove(transitions.size() - 1);
        }
        // As in show: the leaving views are destroyed before the screen below makes its view again.
        transaction.commitAllowingStateLoss();
        transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.attach(stack.get(index - 1));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes the given screen off the stack, with the ones above it. The bottom screen has nothing
     * to go back to: when Back asked it to leave, the activity handles Back itself, otherwise the
     * activity is finished.
     */
    public void remove(Fragment fragment) {
        int index = stack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        if (index == 0) {
            if (handlingBack) {
                backDeclined = true;
            } else {
                activity.finish();
            }
            return;
        }
        popFrom(index);
    }

    /**
     * Takes every screen off the stack, leaving R.id.fl_main empty.
     */
    public void clear() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (Fragment old : stack) {
            transaction.remove(old);
        }
        stack.clear();
        transitions.clear();
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes the top screen off the stack.
     */
    public void pop() {
        Fragment current = getCurrentFragment();
        if (current != null) {
            remove(current);
        }
    }

    /**
     * Takes the screens above the newest screen of the given class off the stack. Without such a
     * screen only the top one is taken off.
     */
    public void popBackTo(Class<?> fragmentClass) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (fragmentClass.isInstance(stack.get(i))) {
                if (i < stack.size() - 1) {
                    popFrom(i + 1);
                }
                return;
            }
        }
        pop();
    }

    /**
     * Asks the top screen to handle Back. Returns false when there is no screen, or when the
     * bottom screen would leave, so the activity's own Back handling runs.
     */
    public boolean handleBackPressed() {
        Fragment current = getCurrentFragment();
        if (current == null) {
            return false;
        }
        handlingBack = true;
        backDeclined = false;
        try {
            if (current instanceof BaseFragment) {
                ((BaseFragment) current).onBackPressed();
            } else {
                remove(current);
            }
        } finally {
            handlingBack = false;
        }
        return !backDeclined;
    }

    // ----------------------------------------------------------------------------------------------
    //endregion

    public void hideKeyboard() {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The activity's permission answers go to the showing screen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment current = getCurrentFragment();
        if (current != null && current.isAdded()) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static void setEnterAnimations(FragmentTransaction transaction, int transition) {
        if (transition == TRANSITION_SLIDE_RIGHT) {
            transaction.setCustomAnimations(R.anim.slide_in_right, 0);
        } else if (transition == TRANSITION_SLIDE_UP) {
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0);
        }
    }

    private static void setExitAnimations(FragmentTransaction transaction, int transition) {
        if (transition == TRANSITION_SLIDE_RIGHT) {
            transaction.setCustomAnimations(0, R.anim.slide_out_right);
        } else if (transition == TRANSITION_SLIDE_UP) {
            transaction.setCustomAnimations(0, R.anim.slide_out_bottom);
        }
    }
}
