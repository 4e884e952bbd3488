/*
 * Drives the channel map's challenge screens against a StubServer seeded once per class.
 * startServer creates two users and a channel, then eleven challenges, each with two missions and
 * a one-stamp achievement. It also seeds stamps collected beforehand through ApiClient as the
 * user, a two-stamp achievement, and a challenge with a bare mission. CHALLENGES, MISSIONS and
 * ACHIEVEMENTS map titles to the seeded ids that tests pass to progress to read the server's
 * records. Each test opens the map with ChannelMapHost.open and moves through helpers that click
 * and then pause for the app's asynchronous work. It checks both the screen and the server, and
 * closeApp ends the screens after every test.
 */
package com.alrivel.doweing.groupmap;

import static apphost.AppHost.*;
import static com.alrivel.doweing.groupmap.ChannelMapHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.action.map.GroupChallengeMapFragment;
import com.alrivel.doweing.fragment.group.AchievementRedeemDialog;
import com.alrivel.doweing.fragment.group.BadgeDialog;
import com.alrivel.doweing.fragment.group.GroupChallengeMissionViewPager;
import com.alrivel.doweing.fragment.group.MissionDetailDialog;
import com.alrivel.doweing.fragment.group.MissionListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * Challenges on the channel map: the challenge panel, its comments, the mission map, collecting
 * badges, the mission card and achievements. Each test has a challenge of its own in the channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChannelChallengeTest {
    /**
     * Shared by every test; started in startServer and stopped in stopServer.
     */
    private static StubServer server;
    private static long me;
    private static long friend;
    private static long channel;
    /**
     * Title to challenge id, filled by seedChallenge.
     */
    private static final Map<String, Long> CHALLENGES = new HashMap<>();
    /**
     * Title to the challenge's two mission ids: index 0 is North peak and index 1 is South gate.
     */
    private static final Map<String, long[]> MISSIONS = new HashMap<>();
    /**
     * Title to the id of the challenge's one-stamp achievement.
     */
    private static final Map<String, Long> ACHIEVEMENTS = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        channel = server.seedGroup("channel", "Trail news", friend, me);
        // All before the app runs, so that no test's app sees another's seeding arrive.
        for (String title : new String[]{"Summit stamps", "Trail talk", "Island hop", "Peak run", "Far away",
                "Walk by", "Card view", "Reward run", "Half done", "All done", "Two rewards"}) {
            // Eleven titles, each seeded the same way; every test uses its own title, so progress
            // made in one test never shows up in another.
            seedChallenge(title);
        }
        // Posted as friend before the app runs, so the comment test has an older row to order its
        // new comment against.
        ApiClient.createComment(server.token(friend), null, null, String.valueOf(CHALLENGES.get("Trail talk")), "Who is in?");
        // Reward run and Half done get their first stamp and All done gets both; this drives the
        // redeem and certificate tests.
        collectElsewhere(MISSIONS.get("Reward run")[0]);
        collectElsewhere(MISSIONS.get("Half done")[0]);
        collectElsewhere(MISSIONS.get("All done")[0]);
        collectElsewhere(MISSIONS.get("All done")[1]);
        // A second achievement on Two rewards asks for two stamps. After the single stamp
        // collected below, only the one-stamp achievement is earned and this one stays locked.
        seed("achievements", Map.of("challenge_id", String.valueOf(CHALLENGES.get("Two rewards")), "title", "Both peaks",
                "content", "[requirement:{\"mission_completed_count\":2,\"message\":\"Collect both stamps\"}]"));
        collectElsewhere(MISSIONS.get("Two rewards")[0]);
        // Loose ends goes into none of the maps; its test only looks for the mission title Old
        // well.
        long loose = server.seedChallenge(channel, friend, "Loose ends", "## *Stamps (event_stamp)\n---");
        server.seedMission(loose, "Old well", 25.0330, 121.5654);
        seed("achievements", Map.of("challenge_id", String.valueOf(loose), "title", "Well found",
                "content", "## *Reward (achievement_award)\n[picture:well.png]"));
    }

    /** The test's screens end with it. */
    @After
    public void closeApp() {
        closeHome();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A challenge with two stamps (one bingo row), an achievement for one stamp, a certificate and
     * a description, as the channel's owner publishes it.
     */
    private static void seedChallenge(String title) throws Exception {
        // Every section ends with a --- line, unlike the award block seeded for Loose ends.
        long challenge = server.seedChallenge(channel, friend, title, "## *Stamps (event_stamp)\n---\n"
                + "## *Awards (event_achievements)\n---\n## *Certificate (event_certificate)\n[picture:cert.png]\n---\n"
                + "## *About (event_description)\n### Collect both stamps\n---");
        CHALLENGES.put(title, challenge);
        // The order is fixed: North peak is at index 0 with group index 0, South gate at index 1
        // with group index 1. Both have range 500, and focus, collect and MISSIONS lookups rely on
        // this order.
        MISSIONS.put(title, new long[]{
                seed("missions", Map.of("challenge_id", String.valueOf(challenge), "title", "North peak",
                        "content", "### The north top", "lat", "25.0330", "lng", "121.5654",
                        "params", "{\"range\":500,\"mission_group_index\":0}")),
                seed("missions", Map.of("challenge_id", String.valueOf(challenge), "title", "South gate",
                        "content", "### The south gate", "lat", "25.0380", "lng", "121.5700",
                        "params", "{\"range\":500,\"mission_group_index\":1}"))});
        // A requirement of one completed mission, so any single stamp earns it.
        ACHIEVEMENTS.put(title, seed("achievements", Map.of("challenge_id", String.valueOf(challenge), "title", "Peak bagger",
                "content", "[requirement:{\"mission_completed_count\":1}]")));
    }

    /**
     * A mission or achievement with the content and params the stand-in's seed methods take no
     * arguments for, made through the stand-in's own create.
     */
    private static long seed(String kind, Map<String, String> values) throws Exception {
        // Reads the server's private store field and calls its create(String, Map, long, boolean)
        // by reflection with 0 and false, then returns the id of the JsonObject it gives back. If
        // either member is renamed, getDeclaredField or getDeclaredMethod throws and seeding
        // fails.
        Field field = StubServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(server);
        Method create = store.getClass().getDeclaredMethod("create", String.class, Map.class, long.class, boolean.class);
        create.setAccessible(true);
        return ((JsonObject) create.invoke(store, kind, values, 0L, false)).get("id").getAsLong();
    }

    /** On the channel map: the challenge's row in the media panel. */
    private static View openChallenge(Activity main, String title) throws InterruptedException {
        openFromMediaPanel(main, title);
        return main.findViewById(R.id.challenge_sliding_up_panel);
    }

    /** From the challenge panel to its mission map. */
    private static Activity openMissionMap(GroupMapFragment map, String title) throws InterruptedException {
        Activity main = map.requireActivity();
        // txt_into_map on the challenge panel opens the mission map; the 2000 ms pause lets it
        // load before callers look up its views.
        click(openChallenge(main, title).findViewById(R.id.txt_into_map));
        pause(2000);
        return main;
    }

    /** On the mission map: the mission in the action bar's list, which brings up its card. */
    private static void focus(Activity main, int mission) throws InterruptedException {
        // The mission index is used as a child position of the list, so it only reaches rows that
        // are laid out; with two missions both are.
        RecyclerView items = find(main.getWindow().getDecorView(), MissionListView.class).findViewById(R.id.rv_items);
        click(items.getChildAt(mission));
        pause(1500);
    }

    /** The card's collect button, then the badge in the dialog it opens. */
    private static void collect(Activity main) throws InterruptedException {
        // The collect button is found by its literal label. rl_cover is then taken from the newest
        // dialog, and the 3000 ms pause covers the server round trip and the toast.
        click(findText(main, "集章"));
        pause(500);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_cover));
        pause(3000);
    }

    /** The position in the list of the row showing this text. */
    private static int rowOf(RecyclerView list, String text) {
        View view = text(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return list.getChildAdapterPosition(view);
    }

    /** The user collected the stamp earlier, on another device. */
    private static void collectElsewhere(long mission) {
        // Start, then finish, through the API as me, so the mission is already complete before the
        // app ever loads.
        ApiClient.startMission(server.token(me), String.valueOf(mission));
        ApiClient.finishMission(server.token(me), String.valueOf(mission));
    }

    /** The user's progress on a mission or achievement, as the server has it, or null. */
    private static JsonObject progress(String kind, long id) {
        // Any kind other than "missions" is read as achievements. The loop scans all of the user's
        // records for this id, and null means the server holds no progress row at all.
        String list = (kind.equals("missions") ? ApiClient.listUserMissions(server.token(me), String.valueOf(me), "")
                : ApiClient.searchUserAchievements(server.token(me), String.valueOf(me), "")).data;
        for (JsonElement e : JsonParser.parseString(list).getAsJsonObject().getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void theChallengePanelShowsTheChallengeOpenedFromTheMediaPanel() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        View panel = openChallenge(map.requireActivity(), "Summit stamps");
        assertNotNull(text(panel, "Summit stamps"));
        // Both mission titles appearing shows that the panel lists the challenge's missions, not
        // just its name.
        assertNotNull(text(panel, "North peak"));
        assertNotNull(text(panel, "South gate"));
    }

    /** A mission sent without params and an award block with no closing line do not stop the challenge. */
    @Test
    public void aChallengeWithABareMissionAndAnOpenAwardBlockShowsItsMission() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        assertNotNull(text(openChallenge(map.requireActivity(), "Loose ends"), "Old well"));
    }

    @Test
    public void aCommentIsAddedToTheChallengeAndDeletedAgain() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        View panel = openChallenge(map.requireActivity(), "Trail talk");
        RecyclerView list = panel.findViewById(R.id.rv_main);
        // Scrolls to the last row, where the comment box sits, so that it is laid out before
        // findViewById looks for it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        pause(500);
        ((EditText) list.findViewById(R.id.et_comment)).setText("Great views");
        click(list.findViewById(R.id.img_send));
        pause(2000);
        // The newest stored comment is the last entry in server.all, which is the one this test
        // just sent.
        JsonObject comment = server.all("comments").get(server.all("comments").size() - 1);
        assertEquals("Great views", comment.get("content").getAsString());
        // Newest first: the user's comment is listed above the one made before.
        assertTrue(rowOf(list, "Great views") < rowOf(list, "Who is in?"));

        // findViewById returns the first img_more in the list, which the ordering check above puts
        // on the user's own comment.
        click(list.findViewById(R.id.img_more));
        pause(300);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete));
        pause(2000);
        // Deletion is soft: the server keeps the row and sets deleted_at, while the list stops
        // showing it.
        assertFalse(server.find("comments", comment.get("id").getAsLong()).get("deleted_at").isJsonNull());
        assertNull(text(list, "Great views"));
    }

    @Test
    public void theMissionMapListsTheMissionsAndShowsTheCardOfTheOneTapped() throws Exception {
        Activity main = openMissionMap(open(me, server.token(me)), "Island hop");
        assertTrue(top((FragmentActivity) main) instanceof GroupChallengeMapFragment);
        // Nothing has been collected yet, so the counter reads zero out of the two missions.
        assertNotNull(findText(main, "0/2"));

        // Index 1 is South gate, which the pager must then bring to its current page.
        focus(main, 1);
        GroupChallengeMissionViewPager pager = main.findViewById(R.id.vp_missions);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals("South gate", pager.getMission(pager.getCurrentItem()).getTitle());
    }

    @Test
    public void aBadgeIsCollectedInRangeAndItsAchievementAwarded() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        // The position is set before the mission map opens and lies a little off North peak, which
        // is mission 0 and is focused next.
        locate(map.requireContext(), 25.0331, 121.5655);
        Activity main = openMissionMap(map, "Peak run");
        focus(main, 0);
        collect(main);
        assertEquals("集章成功", ShadowToast.getTextOfLatestToast());
        assertFalse(progress("missions", MISSIONS.get("Peak run")[0]).get("completed_at").isJsonNull());
        // The counter moves to one of two once the server records the stamp.
        assertNotNull(findText(main, "1/2"));
        // One stamp is what the achievement asks for: it is awarded at once.
        assertNotNull(progress("achievements", ACHIEVEMENTS.get("Peak run")));
    }

    @Test
    public void outOfRangeNothingIsCollected() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        // A position more than a degree away from both seeded missions.
        locate(map.requireContext(), 24.0, 120.0);
        Activity main = openMissionMap(map, "Far away");
        focus(main, 0);
        collect(main);
        assertEquals(map.getString(R.string.point_checkin_card_not_in_range), ShadowToast.getTextOfLatestToast());
        // No progress row at all, not merely an unfinished one, so a refused collect never reaches
        // startMission on the server.
        assertNull(progress("missions", MISSIONS.get("Far away")[0]));
    }

    @Test
    public void enteringAMissionsRangeCollectsItsBadge() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        Activity main = openMissionMap(map, "Walk by");
        // The location arrives only after the mission map is open and nothing is tapped; the 4000
        // ms pause is the window in which the app must collect on its own.
        locate(main, 25.0330, 121.5654);
        pause(4000);
        assertFalse(progress("missions", MISSIONS.get("Walk by")[0]).get("completed_at").isJsonNull());
    }

    @Test
    public void theMissionCardShowsItsTextAndLeadsToTheBadge() throws Exception {
        Activity main = openMissionMap(open(me, server.token(me)), "Card view");
        focus(main, 0);
        GroupChallengeMissionViewPager pager = main.findViewById(R.id.vp_missions);
        // Tapping the pager's card opens MissionDetailDialog, whose own collect label then leads
        // to the badge dialog.
        click(pager.getChildAt(0));
        pause(500);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof MissionDetailDialog);
        View content = card.getWindow().getDecorView();
        assertNotNull(text(content, "North peak"));
        assertNotNull(text(content, "The north top"));
        click(text(content, "集章"));
        pause(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BadgeDialog);
    }

    @Test
    public void anEarnedAchievementIsAwardedAndRedeemed() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        View panel = openChallenge(map.requireActivity(), "Reward run");
        // Already awarded from the stamp seeded in startServer, before any action in the app.
        assertNotNull(progress("achievements", ACHIEVEMENTS.get("Reward run")));

        click(text(panel, "成就"));
        pause(500);
        // Two taps on txt_redeem pass through two successive dialogs, each found as the newest
        // one, before the confirm label.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_redeem));
        pause(500);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_redeem));
        pause(500);
        click(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "確認兌換"));
        pause(3000);
        assertEquals("兌換成功", ShadowToast.getTextOfLatestToast());
        // redeemed_at being set shows that the redeem reached the server, not just the toast.
        assertFalse(progress("achievements", ACHIEVEMENTS.get("Reward run")).get("redeemed_at").isJsonNull());
    }

    @Test
    public void theCertificateBearsTheNameOnlyOnceEveryStampIsCollected() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        click(text(openChallenge(map.requireActivity(), "Half done"), "證書"));
        pause(500);
        // Half done has one of two stamps, so the certificate must not carry the user's name.
        assertNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Demo User"));
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog is dismissed and back is pressed to return to the map before the next
        // challenge is opened from the media panel.
        map.requireActivity().onBackPressed();
        pause(500);

        click(text(openChallenge(map.requireActivity(), "All done"), "證書"));
        pause(500);
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Demo User"));
    }

    /** A finger on the dialog where the view shows: the tap goes to whatever is on top there. */
    private static void touch(Dialog dialog, View view) throws InterruptedException {
        // Aims at the view's centre in window coordinates and sends a down, then an up 50 ms
        // later, at the same point through the decor view. The tap lands on whatever is drawn
        // there, such as a mask over the button.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pause(500);
    }

    @Test
    public void onlyTheEarnedAchievementCanBeRedeemedTheLockedOneShowsItsMask() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        click(text(openChallenge(map.requireActivity(), "Two rewards"), "成就"));
        pause(500);
        Dialog achievements = ShadowDialog.getLatestDialog();
        RecyclerView list = achievements.findViewById(R.id.rv_items);
        // The locked row's position depends on the list's order, so it is looked up by its label;
        // the other row is 1 - locked, which assumes exactly two rows.
        int locked = rowOf(list, "成就未解鎖");
        assertNotNull(text(list, "Collect both stamps"));

        touch(achievements, list.getChildAt(locked).findViewById(R.id.txt_redeem));
        // The newest dialog is still the list, so the tap on the locked row opened nothing.
        assertEquals(achievements, ShadowDialog.getLatestDialog());
        touch(achievements, list.getChildAt(1 - locked).findViewById(R.id.txt_redeem));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AchievementRedeemDialog);
    }
}
