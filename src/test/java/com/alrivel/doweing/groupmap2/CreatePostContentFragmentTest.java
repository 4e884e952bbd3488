/*
 * Drives the block editor through the app's own screens against a stub server started once for the
 * class. Each test opens the editor from the group map's create menu or from a post's panel, adds,
 * removes or replaces blocks by tapping the sheets, dialogs and buttons a user would, then saves.
 * The result is read back from the server's stored posts or drawings, where a post's content is
 * its blocks as a JSON array of objects with a type and either a text or an id. The seeded user,
 * group, pin and route are shared by every test. Tests that create a post count the stored posts
 * first, so the new one is found at that index whatever earlier tests left.
 */
package com.alrivel.doweing.groupmap2;

import static apphost.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanelTest;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * Writing a post in the block editor, from the group map's create menu or the post panel's
 * "edit".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CreatePostContentFragmentTest {
    /**
     * One server for the whole class, so rows made by one test are still there in the next; tests
     * look up what they made rather than expect an empty store.
     */
    private static StubServer server;
    /**
     * The signed-in user in every test; the group's other member is the one who makes the pin and
     * the route.
     */
    private static long me;
    private static long group;
    /**
     * Id of the group pin the first test picks; the saved point block must carry this same id.
     */
    private static long pin;
    /**
     * Id of the group route written into the post that the edit test changes.
     */
    private static long route;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        long friend = server.seedUser("sam", "Sam Lee");
        me = server.seedUser("demo", "Demo User");
        group = server.seedGroup("open", "Hiking club", me, friend);
        String token = server.token(friend);
        // The pin is made through the API rather than seeded, so its id is the one the server
        // hands out, read from the JSON in the reply's data.
        pin = new JSONObject(ApiClient.createPoint(token, String.valueOf(group), "normal", "", "Trail head",
                "Meet here at 9", 25.0330, 121.5654, null).data).getLong("id");
        route = new JSONObject(ApiClient.createRoute(token, String.valueOf(group), "Ridge walk", "", 0, "#ff0000",
                "[{\"lat\":25.033,\"lng\":121.5654},{\"lat\":25.035,\"lng\":121.5674}]").data).getLong("id");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Group map as the user, then the create button and its post entry; each pause lets the next
     * screen appear before the following tap.
     */
    private FragmentActivity openEditorFromCreateMenu() throws Exception {
        FragmentActivity main = GroupPostSlidingUpPanelTest.openGroupMap(server, me);
        click(main.findViewById(R.id.fl_create));
        pause(300);
        click(main.findViewById(R.id.ll_post));
        pause(500);
        return main;
    }

    /** Taps a row of the "add content" sheet. */
    private static void choose(int text) throws InterruptedException {
        // The sheet is the latest popup window the app showed, so this must run right after the
        // tap that opens it.
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String label = sheet.getContext().getString(text);
        for (View v : views(sheet)) {
            // Clicks each text view whose text is the label, not only the first one found.
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) v.performClick();
        }
        pause(500);
    }

    /**
     * Only text views with a click listener count, so a label that merely shows the same words is
     * passed over.
     */
    private static void tapInDialog(Dialog dialog, int text) throws InterruptedException {
        String label = dialog.getContext().getString(text);
        for (View v : views(dialog.getWindow().getDecorView())) {
            if (v instanceof TextView && v.hasOnClickListeners() && label.contentEquals(((TextView) v).getText())) v.performClick();
        }
        pause(300);
    }

    /**
     * The content the server holds for a post, read from its store rather than through the app.
     */
    private static String content(long post) {
        return server.find("posts", post).get("content").getAsString();
    }

    @Test
    public void aPostMadeFromTheCreateMenuIsSavedWithItsBlocks() throws Exception {
        FragmentActivity main = openEditorFromCreateMenu();
        click(main.findViewById(R.id.ll_add_content));
        // The body row gives a text field; the editor's save then adds it to the post as a block.
        choose(R.string.basic_body);
        ((EditText) main.findViewById(R.id.et_content)).setText("Bring water");
        click(findText(main, main.getString(R.string.confirm_save)));
        pause(300);

        // A pin of the group after the text: the "+" under the block, then the picker.
        click(findImage(main, R.drawable.btn_com_plus_more));
        choose(R.string.title_chat_tool_box_pin);
        // The picker fills from the server, so the pin's row is waited for before it is tapped.
        waitFor(main, () -> findText(main, "Trail head") != null, 10000);
        // The clickable row is two levels above the title text.
        click((View) findText(main, "Trail head").getParent().getParent());
        click(findText(main, main.getString(R.string.confirm_confirm)));
        pause(500);
        RecyclerView blocks = main.findViewById(R.id.rv_object_list);
        // Two blocks: the body, then the pin.
        waitFor(main, () -> blocks.getAdapter().getItemCount() == 2, 5000);

        // Posts stored before the save; the new post lands at this index.
        int before = server.all("posts").size();
        click(findText(main, main.getString(R.string.confirm_save)));
        waitFor(main, () -> server.all("posts").size() > before, 10000);
        JsonObject post = server.all("posts").get(before);
        // Blocks are saved in the order they were added: the body with its text, then the point by
        // the pin's id.
        assertEquals("[{\"type\":\"body\",\"text\":\"Bring water\"},{\"type\":\"point\",\"id\":" + pin + "}]",
                post.get("content").getAsString());

        // The "saved" notice; OK goes back to the map.
        pause(500);
        tapInDialog(ShadowDialog.getLatestDialog(), R.string.dialog_ok);
        // The map reached is the fragment.group class, named in full.
        assertTrue(top(main) instanceof com.alrivel.doweing.fragment.group.GroupMapFragment);
    }

    @Test
    public void editingFromThePostPanelSavesTheChangedBlocks() throws Exception {
        // A body and the route; once the body is removed, only the route block should remain.
        String content = "[{\"type\":\"body\",\"text\":\"Bring water\"},{\"type\":\"route\",\"id\":" + route + "}]";
        // The post is made by the user, who then edits it.
        long post = new JSONObject(ApiClient.createPost(server.token(me), String.valueOf(group), "Sunday hike",
                content, null).data).getLong("id");
        FragmentActivity main = GroupPostSlidingUpPanelTest.openPost(server, me, "Sunday hike");

        // The panel's "more" on the cover, then "edit": the editor holds the post's blocks.
        for (View v : views(GroupPostSlidingUpPanelTest.find(main, GroupPostSlidingUpPanel.class))) {
            // The more button is found by its drawable resource, and the click goes to the image's
            // parent.
            if (v.isShown() && v instanceof ImageView
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_basic_more_dk_normal) {
                click((View) v.getParent());
                break;
            }
        }
        // The latest dialog is the post's menu; its edit row opens the editor.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_edit));
        pause(1000);
        RecyclerView blocks = main.findViewById(R.id.rv_object_list);
        // The editor is filled from the post: both blocks are there.
        assertEquals(2, blocks.getAdapter().getItemCount());

        // Remove the text block (its close button), keep the route, save.
        for (View v : views(blocks)) {
            // The loop stops at the first close button found, which belongs to the text block as
            // it comes first.
            if (v.hasOnClickListeners() && v instanceof ImageView
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_basic_close_normal) {
                click(v);
                break;
            }
        }
        click(findText(main, main.getString(R.string.confirm_save)));
        // The stored content changing from what was created shows the save reached the server.
        waitFor(main, () -> !content(post).equals(content), 10000);
        assertEquals("[{\"type\":\"route\",\"id\":" + route + "}]", content(post));
    }

    @Test
    public void aTitleTypedJustBeforeSaveIsThePostsTitle() throws Exception {
        FragmentActivity main = openEditorFromCreateMenu();
        click(main.findViewById(R.id.ll_add_content));
        choose(R.string.basic_body);
        ((EditText) main.findViewById(R.id.et_content)).setText("Bring water");
        click(findText(main, main.getString(R.string.confirm_save)));
        pause(300);
        // The title is typed with focus still on the field and saved at once, so the save has to
        // take the text still being edited.
        EditText title = main.findViewById(R.id.et_title);
        title.requestFocus();
        title.setText("Sunday hike");

        int before = server.all("posts").size();
        click(findText(main, main.getString(R.string.confirm_save)));
        waitFor(main, () -> server.all("posts").size() > before, 10000);
        assertEquals("Sunday hike", server.all("posts").get(before).get("title").getAsString());
    }

    @Test
    public void saveIsRefusedWithoutContentTitleOrConnection() throws Exception {
        // Counted before anything, so the end shows that none of the refused saves made a post.
        int before = server.all("posts").size();
        FragmentActivity main = openEditorFromCreateMenu();
        // The same save button is tapped for all three attempts.
        View save = findText(main, main.getString(R.string.confirm_save));

        // With no blocks, the save is refused with the content warning.
        click(save);
        assertEquals(main.getString(R.string.msg_post_content_create_warning), ShadowToast.getTextOfLatestToast());

        click(main.findViewById(R.id.ll_add_content));
        // A title block gives the post content, so the next refusal can only be for the empty post
        // title.
        choose(R.string.basic_title);
        ((EditText) main.findViewById(R.id.et_content)).setText("Day one");
        click(findText(main, main.getString(R.string.confirm_save)));
        pause(300);
        EditText title = main.findViewById(R.id.et_title);
        // Focus in, text cleared, focus out: the field is left as a user would leave it.
        title.requestFocus();
        title.setText("");
        title.clearFocus();
        click(save);
        assertEquals(main.getString(R.string.msg_create_group_pin_title_required), ShadowToast.getTextOfLatestToast());

        title.requestFocus();
        title.setText("Trip");
        title.clearFocus();
        // The server is down only for this save; finally starts it again for the later tests, even
        // if the click throws.
        server.stop();
        try {
            click(save);
            pause(1000);
        } finally {
            server.start();
        }
        // Keeps the last text in the latest dialog that matches the no-network message; finding
        // any one is enough.
        View message = null;
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && main.getString(R.string.msg_no_network).contentEquals(((TextView) v).getText())) message = v;
        }
        assertTrue(message != null);
        // No post was stored by any of the three attempts.
        assertEquals(before, server.all("posts").size());
    }

    @Test
    public void aVideoBlockTakesOnlyAYoutubeLinkAndThePreviewShowsTheDraft() throws Exception {
        FragmentActivity main = openEditorFromCreateMenu();
        click(main.findViewById(R.id.ll_add_content));
        choose(R.string.label_paste_a_video_link);
        EditText link = main.findViewById(R.id.et_content);
        // A link that is not YouTube's.
        link.setText("https://example.com/watch?v=abc123");
        click(findText(main, main.getString(R.string.confirm_save)));
        pause(300);
        // Saving such a link opens the YouTube screen instead of adding a block.
        assertTrue(top(main) instanceof CreateYoutubeFragment);

        link.setText("https://youtu.be/abc123&t=5");
        click(main.findViewById(R.id.txt_confirm));
        assertEquals("https://www.youtube.com/embed/abc123",
                shadowOf((WebView) main.findViewById(R.id.web_main)).getLastLoadedUrl());
        // Saving on the YouTube screen returns to the editor, now with one video block.
        click(findText(main, main.getString(R.string.confirm_save)));
        pause(300);
        assertTrue(top(main) instanceof CreatePostContentFragment);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_object_list)).getAdapter().getItemCount());

        // "Preview" shows the draft in the editor's own panel, as the user's.
        click(main.findViewById(R.id.fl_preview));
        pause(1000);
        // The preview panel's post has the signed-in user as author, and the user's name shows.
        GroupPostSlidingUpPanel panel = GroupPostSlidingUpPanelTest.find(main, GroupPostSlidingUpPanel.class);
        assertEquals(me, (long) panel.getCurrentPost().getAuthorId());
        assertTrue(findText(main, "Demo User") != null);
    }

    /** The drawing picker's "New drawing": drawn and saved on the drawing screen, it comes back as a block of the post. */
    @Test
    public void aNewDrawingFromThePickerIsSavedAndBecomesABlock() throws Exception {
        FragmentActivity main = openEditorFromCreateMenu();
        click(main.findViewById(R.id.ll_add_content));
        choose(R.string.group_filter_show_drawing);
        // The picker's new-drawing entry, then start, leads to the drawing canvas.
        click(findText(main, main.getString(R.string.title_create_drawing)));
        pause(500);
        click(findText(main, main.getString(R.string.confirm_start)));
        View canvas = main.findViewById(R.id.drawer_view);
        long time = SystemClock.uptimeMillis();
        // One stroke: down, move and up, with event times rising by 50 ms in a single gesture
        // begun at time.
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 600, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 500, 750, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 800, 900, 0));
        // Drawings stored before finishing; the new one lands at this index.
        int drawings = server.all("drawings").size();
        click(findText(main, main.getString(R.string.confirm_finish)));
        // Finishing uploads the drawing; up to 20 seconds are allowed for it to reach the server.
        waitFor(main, () -> server.all("drawings").size() > drawings, 20000);
        JsonObject drawing = server.all("drawings").get(drawings);
        // The server must also hold the drawing's file under the filename it recorded.
        assertTrue(server.file(drawing.get("filename").getAsString()) != null);

        // "Drawing created."; OK goes back to the editor, which holds the drawing.
        pause(500);
        tapInDialog(ShadowDialog.getLatestDialog(), R.string.dialog_ok);
        assertTrue(top(main) instanceof CreatePostContentFragment);
        RecyclerView blocks = main.findViewById(R.id.rv_object_list);
        // One block: the new drawing.
        waitFor(main, () -> blocks.getAdapter().getItemCount() == 1, 5000);

        int before = server.all("posts").size();
        click(findText(main, main.getString(R.string.confirm_save)));
        waitFor(main, () -> server.all("posts").size() > before, 10000);
        // The saved block refers to the drawing by the id the server gave it.
        assertEquals("[{\"type\":\"drawing\",\"id\":" + drawing.get("id").getAsLong() + "}]",
                server.all("posts").get(before).get("content").getAsString());
    }
}
