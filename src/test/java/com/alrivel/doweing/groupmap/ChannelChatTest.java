/*
 * Exercises the channel map's chat against a StubServer seeded once for the class. The seed is
 * friend's two text messages, an uploaded picture message, a post, a pin and a check-in message
 * that ends with the pin's id. Tests open the map as me, toggle the chat panel through its bar and
 * act through taps. They pause for the app's polling and uploads, then compare the server's stored
 * messages with the rows of the chat's ListView. Some tests stop and restart the server to make
 * sends fail, and two change the voice take length, one by preference and one through Home's Me
 * page.
 */
package com.alrivel.doweing.groupmap;

import static apphost.AppHost.*;
import static com.alrivel.doweing.groupmap.ChannelMapHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.AppPreferences;
import com.alrivel.doweing.R;
import com.alrivel.doweing.action.dialog.PreviewFragment;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.home.HomeFragmentTest;
import com.alrivel.doweing.ui.BaseFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import app.client.core.api.ApiClient;
import stubserver.StubServer;

/**
 * The chat of the channel map: reading it and its bulletins, sending text, voice and photos, and
 * the chat's photo album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ChannelMapHost.ShadowMic.class)
public class ChannelChatTest {
    /**
     * Shared by every test; started in startServer and stopped in stopServer.
     */
    private static StubServer server;
    private static long me;
    private static long friend;
    private static long channel;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        me = server.seedUser("demo", "Demo User");
        friend = server.seedUser("sam", "Sam Lee");
        channel = server.seedGroup("channel", "Trail news", friend, me);
        String token = server.token(friend);
        ApiClient.createMessage(token, String.valueOf(channel), "text", "Bridge closed today", null, 0);
        // Created with 1 as the last argument, unlike the other messages; the first test finds
        // this message, with both its lines, in the popup opened from the map.
        ApiClient.createMessage(token, String.valueOf(channel), "text", "Meeting at the gate\nBring water", null, 1);
        File photo = File.createTempFile("summit", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Uploads a three-byte file and reads the server's stored name from file1.filename, which
        // the picture message then refers to.
        String upload = ApiClient.uploadFiles(token, new File[]{photo}, progress -> { }).data;
        String filename = JsonParser.parseString(upload).getAsJsonObject()
                .getAsJsonObject("file1").get("filename").getAsString();
        ApiClient.createMessage(token, String.valueOf(channel), "picture", null, filename, 0);
        ApiClient.createPost(token, String.valueOf(channel), "Bring snacks", "For the long climb", null);
        String pin = ApiClient.createPoint(token, String.valueOf(channel), "normal", "", "Trail head", "Meet here",
                25.0330, 121.5654, null).data;
        // The pin's id from the create response goes in brackets at the end of the text; the pin
        // test matches the message by that suffix.
        ApiClient.createMessage(token, String.valueOf(channel), "text",
                "Sam Lee 在「Trail head」手動簽到 [" + JsonParser.parseString(pin).getAsJsonObject().get("id") + "]", null, 0);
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

    /** Opens the chat panel by its bar, as the user taps it. */
    private static void openChat(GroupMapFragment map) throws InterruptedException {
        // The tap goes to the label's parent, the bar itself, and the same call closes the chat
        // again when it is open.
        tap((View) text(map.chatPanel, map.getString(R.string.label_chat)).getParent());
        pause(300);
    }

    private static void send(GroupMapFragment map, String message) throws InterruptedException {
        // The text goes into the panel's first EditText and is sent with the send icon; 3000 ms
        // covers the upload to the server.
        find(map.chatPanel, EditText.class).setText(message);
        tap(findImage(map.requireActivity(), R.drawable.lbl_send));
        pause(3000);
    }

    /** The user's newest message, as the server has it. */
    private static JsonObject lastMessageOf(long user) {
        List<JsonObject> all = server.all("messages");
        // Scans from the end on the basis that server.all keeps creation order; returns null when
        // the user has sent nothing.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).get("user_id").getAsLong() == user) return all.get(i);
        }
        return null;
    }

    /** Taps the newest message of the chat that matches. */
    private static void tapMessage(GroupMapFragment map, Predicate<Chat> which) throws InterruptedException {
        ListView list = find(map.chatPanel, ListView.class);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each match overwrites position, so the last match, the newest, wins; with no match
            // position stays -1.
            if (which.test((Chat) list.getAdapter().getItem(i))) position = i;
        }
        // Selecting the row first lays it out, so its child index is position minus the first
        // visible position.
        list.setSelection(position);
        pause(300);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        pause(1500);
    }

    /** How many of the chat's rows (shown or scrolled away) show this text. */
    private static int rowsWith(GroupMapFragment map, String text) {
        int count = 0;
        ListView list = find(map.chatPanel, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with getView, so rows scrolled out of view count too. Every
            // TextView whose text equals the string adds one, so duplicated rows show up as a
            // count above one.
            for (View v : views(list.getAdapter().getView(i, null, list))) {
                if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) count++;
            }
        }
        return count;
    }

    @Test
    public void theChatAndTheNewestBulletinAreShownAndANewMessageIsMarked() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        FragmentActivity main = map.requireActivity();
        click(findText(main, "Meeting at the gate"));
        pause(300);
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        assertNotNull(text(board.getContentView(), "Meeting at the gate\nBring water"));
        // The popup is dismissed before the chat is opened, so it cannot take the bar's tap.
        board.dismiss();
        openChat(map);
        assertEquals(1, rowsWith(map, "Bridge closed today"));
        // The next message arrives with the chat collapsed, where txt_chat_new_msg has to become
        // visible.
        map.chatPanel.collapse();

        ApiClient.createMessage(server.token(friend), String.valueOf(channel), "text", "See you at noon", null, 0);
        pause(3000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_chat_new_msg).getVisibility());
        openChat(map);
        assertNotNull(text(map.chatPanel, "See you at noon"));

        // Posted with 1 as the last argument while the chat is open; it must appear in the
        // activity within the 3000 ms pause.
        ApiClient.createMessage(server.token(friend), String.valueOf(channel), "text", "Trail reopened", null, 1);
        pause(3000);
        assertNotNull(findText(main, "Trail reopened"));
    }

    @Test
    public void aMessageAboutAPinMarksThePinOnTheMap() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        openChat(map);
        tapMessage(map, chat -> chat.getContent() != null && chat.getContent().endsWith("[" + pinId() + "]"));
        assertTrue(map.trackingManager.isPinned(pinId()));
    }

    private static long pinId() {
        return server.all("points").get(0).get("id").getAsLong();
    }

    @Test
    public void aTextMessageIsSent() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        View media = map.requireActivity().findViewById(R.id.media_sliding_up_panel);
        openChat(map);
        // While the chat is open the media panel is hidden.
        assertFalse(media.isShown());
        send(map, "On my way");
        assertEquals("On my way", lastMessageOf(me).get("content").getAsString());
        assertNotNull(text(map.chatPanel, "On my way"));
        assertNull(text(map.chatPanel, map.getString(R.string.label_send_again)));
        // The bar closes the chat again, and the media panel is back.
        openChat(map);
        assertTrue(media.isShown());
    }

    @Test
    public void aMessageThatFailedOfflineIsSentAgainOrDeleted() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        FragmentActivity main = map.requireActivity();
        openChat(map);
        // Counted before the outage, so a send with the server down must leave the count
        // unchanged.
        int sent = server.all("messages").size();
        server.stop();
        send(map, "Lost signal here");
        assertEquals(sent, server.all("messages").size());
        server.start();
        // After the restart, the failed row's send-again label resends the same text.
        click(text(map.chatPanel, map.getString(R.string.label_send_again)));
        pause(3000);
        assertEquals("Lost signal here", lastMessageOf(me).get("content").getAsString());

        server.stop();
        send(map, "Never mind");
        server.start();
        // Deleting the failed row removes it on the device only; the server ends one message above
        // the starting count, from the resend.
        click(text(map.chatPanel, map.getString(R.string.confirm_delete)));
        pause(1000);
        assertEquals(sent + 1, server.all("messages").size());
        assertNull(text(map.chatPanel, "Never mind"));

        // Back from another screen, the chat is read again: each message once, none pending.
        click(findImage(main, R.drawable.icon_img_cam_photo_2));
        pause(1000);
        main.onBackPressed();
        pause(3000);
        assertEquals(1, rowsWith(map, "Lost signal here"));
        assertEquals(0, rowsWith(map, "Never mind"));
    }

    @Test
    public void aCommentOnAPostPutsAnActivityLineInTheChat() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        openFromMediaPanel(map.requireActivity(), "Bring snacks");
        View post = map.requireActivity().findViewById(R.id.post_sliding_up_panel);
        RecyclerView list = find(post, RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        pause(500);
        ((EditText) post.findViewById(R.id.et_comment)).setText("Count me in");
        click(post.findViewById(R.id.img_send));
        pause(4000);
        // The activity line must reach the server as sent by me and appear exactly once in the
        // chat.
        String line = "Demo User 在貼文創建一個新的評論 [Bring snacks]";
        assertEquals(line, lastMessageOf(me).get("content").getAsString());
        assertEquals(1, rowsWith(map, line));
    }

    @Test
    public void aVoiceMessageIsRecordedAndSent() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        openChat(map);
        // The first tap starts a take and the second stops and sends it; the uploaded file must
        // hold the four bytes 0 to 3.
        tap(findImage(map.requireActivity(), R.drawable.ic_gen_audio_file_normal));
        pause(1500);
        tap(findImage(map.requireActivity(), R.drawable.ic_gen_audio_file_normal));
        pause(4000);
        JsonObject message = lastMessageOf(me);
        assertEquals("audio", message.get("type").getAsString());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, server.file(message.get("filename").getAsString()));
        assertNotNull(text(map.chatPanel, map.getString(R.string.point_voice_message)));
    }

    @Test
    public void aVoiceMessageThatReachesItsLengthLimitIsSentByItself() throws Exception {
        // With this preference at 1, a single tap followed by 4000 ms must send a message without
        // a second tap. The finally block removes the preference so other tests keep the default.
        AppPreferences.putInt("voice_message_send_settings", 1);
        try {
            GroupMapFragment map = open(me, server.token(me));
            openChat(map);
            int sent = server.all("messages").size();
            View record = findImage(map.requireActivity(), R.drawable.ic_gen_audio_file_normal);
            tap(record);
            pause(4000);
            assertEquals(sent + 1, server.all("messages").size());
            assertEquals("audio", lastMessageOf(me).get("type").getAsString());
            // The button is off again: one tap starts the next take.
            assertNull(record.getBackground());
            tap(record);
            pause(4000);
            assertEquals(sent + 2, server.all("messages").size());
        } finally {
            AppPreferences.remove("voice_message_send_settings");
        }
    }

    @Test
    public void aPhotoFromTheGalleryIsSent() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        FragmentActivity main = map.requireActivity();
        openChat(map);
        click(findImage(main, R.drawable.icon_img_cam_photo_2));
        pause(1000);
        Fragment gallery = top(main);
        assertTrue(gallery instanceof GalleryFragment);

        // The user picks a photo: the gallery hands back its path and closes.
        File photo = new File(main.getCacheDir(), "lake.jpg");
        Files.write(photo.toPath(), new byte[]{4, 5, 6});
        Intent picked = new Intent().putExtra("EXTRA_MULTI_MEDIA_PATH", new String[]{photo.getAbsolutePath()});
        ((BaseFragment) gallery.getTargetFragment()).deliverResult(gallery.getTargetRequestCode(), Activity.RESULT_OK, picked);
        main.onBackPressed();
        pause(4000);
        JsonObject message = lastMessageOf(me);
        assertEquals("picture", message.get("type").getAsString());
        assertArrayEquals(new byte[]{4, 5, 6}, server.file(message.get("filename").getAsString()));
    }

    @Test
    public void aPhotoInTheChatOpensTheAlbum() throws Exception {
        GroupMapFragment map = open(me, server.token(me));
        openChat(map);
        // The only picture message in the chat is the one seeded in startServer.
        tapMessage(map, chat -> chat.getSendType() == ChatSendType.PICTURE_SEND);
        assertTrue(top(map.requireActivity()) instanceof PreviewFragment);
    }

    /** "Voice message length" on Home's Me page, 15 s chosen: the next voice take runs 15 s, then is sent by itself. */
    @Test
    public void theLengthChosenOnTheMePageEndsTheNextVoiceTake() throws Exception {
        FragmentActivity main = home(me, server.token(me));
        // Tab index 2 holds the voice length setting.
        visibleTab(main).getTabAt(2).select();
        pause(500);
        click(findText(main, main.getString(R.string.title_voice_message_length)));
        pause(500);
        // The option's label is built from unit_sec with ${NUM} replaced by 15, and its parent row
        // is clicked.
        click((View) HomeFragmentTest.windowText(main, main.getString(R.string.unit_sec).replace("${NUM}", "15")).getParent());
        click(HomeFragmentTest.windowText(main, main.getString(R.string.confirm_confirm)));

        GroupMapFragment map = (GroupMapFragment) openMap(main, 0, 0);
        openChat(map);
        int sent = server.all("messages").size();
        click(findImage(main, R.drawable.ic_gen_audio_file_normal));
        // Moves the main looper's clock 14 s forward, one second short of the chosen 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // the app's threads run while the clock stands at 14 s: nothing is sent yet
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals(sent, server.all("messages").size());
        // Real time then runs past the limit, and exactly one audio message must arrive.
        pause(4000);
        assertEquals(sent + 1, server.all("messages").size());
        assertEquals("audio", lastMessageOf(me).get("type").getAsString());
    }
}
