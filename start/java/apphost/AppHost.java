package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.R;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import signin.SignIn;

/**
 * Drives the app as a user would on this machine, with Robolectric as its host: finds what a
 * screen shows, taps it, lets the app's threads run, and draws screens into PNG files. Used by
 * the start command (AppStart) and by the tests.
 */
public final class AppHost {

    /** Where snap() writes its PNG files. */
    public static final File SCREENS = new File("target/screens");

    /** The activity that openHome started last. */
    private static ActivityController<MainActivity> home;

    private AppHost() {
    }

    /**
     * Ends the activity that openHome started, as leaving the app does; a test calls it when it is
     * done, so that its screens do not go on running into the next test on the same JVM.
     */
    public static void closeHome() {
        if (home != null) home.pause().stop().destroy();
        home = null;
    }

    /** The user leaves the app for another and comes back to it. */
    public static void leaveAndComeBack() {
        home.pause().stop();
        home.restart().start().resume();
    }

    /** The host hands out the location service's binder when the app binds it, as a device does. */
    public static void provideLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, FNLocationTrackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.setupService(FNLocationTrackService.class).onBind(service));
        // A device does not report a lost connection when the app itself unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * A returning user: signs the account in through the sign-in stand-in (which reads the user
     * from the server stand-in), marks the tutorial as seen, starts MainActivity and waits for
     * Home, with the first-use guides tapped away.
     */
    public static FragmentActivity openHome(long userId, String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("signin.token", token);
        System.setProperty("signin.userId", String.valueOf(userId));
        provideLocationService();
        AppPreferences.putBoolean("teach_page", false);
        final boolean[] done = new boolean[1];
        SignIn.signIn(app, user -> done[0] = true);
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) pause(100);
        home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        FragmentActivity main = home.get();
        waitFor(main, () -> visibleTab(main) != null, 20000);
        pause(1000);
        closeGuides(main);
        return main;
    }

    /** On Home: the tab (0 channels, 1 groups), the row of that list, then the map button. */
    public static Fragment openMap(FragmentActivity main, int tab, int row) throws Exception {
        visibleTab(main).getTabAt(tab).select();
        waitFor(main, () -> firstRow(main) != null, 20000);
        pause(500);
        closeGuides(main);
        ListView list = firstRow(main);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        pause(300);
        final Fragment home = top(main);
        click(findImage(main, R.drawable.btn_nav_arrow_left_back));
        waitFor(main, () -> top(main) != home, 20000);
        pause(3000);
        closeGuides(main);
        return top(main);
    }

    /** The first-use guide steps: the user taps each away. */
    public static void closeGuides(Activity activity) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            View guide = null;
            for (View v : views(activity.getWindow().getDecorView())) {
                if (v.getClass().getSimpleName().equals("GuideOverlay")) guide = v;
            }
            if (guide == null) return;
            long now = android.os.SystemClock.uptimeMillis();
            guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            pause(300);
        }
    }

    public static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public static TabLayout visibleTab(Activity activity) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof TabLayout && v.isShown()) return (TabLayout) v;
        }
        return null;
    }

    public static ListView firstRow(Activity activity) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof ListView && v.isShown() && ((ListView) v).getChildCount() > 0) return (ListView) v;
        }
        return null;
    }

    public static View findText(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    public static View findImage(Activity activity, int drawable) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof ImageView && v.isShown()) {
                Drawable d = ((ImageView) v).getDrawable();
                if (d != null && shadowOf(d).getCreatedFromResId() == drawable) return v;
            }
        }
        return null;
    }

    public static View largestClickable(Activity activity) {
        View best = null;
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v.isShown() && v.hasOnClickListeners()
                    && (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight())) {
                best = v;
            }
        }
        return best;
    }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int j = 0; j < g.getChildCount(); j++) all.add(g.getChildAt(j));
            }
        }
        return all;
    }

    public static void click(View view) {
        if (view == null) throw new IllegalStateException("nothing to tap on this screen");
        view.performClick();
    }

    /**
     * A finger's tap on the middle of the view, given to the screen there: whatever lies on top at
     * that place gets it, as on a device.
     */
    public static void tap(View view) throws InterruptedException {
        if (view == null || !view.isShown()) throw new IllegalStateException("nothing to tap on this screen");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pause(100);
    }

    /** Lets the main thread and the app's background threads run for a while. */
    public static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Activity activity, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app did not get there");
            pause(100);
        }
    }

    public static void snap(Activity activity, String name) throws Exception {
        write(activity.getWindow().getDecorView(), name);
    }

    public static void snapDialog(Activity activity, Dialog dialog, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        View box = dialog.getWindow().getDecorView();
        canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
        box.draw(canvas);
        save(bitmap, name);
    }

    private static void write(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
