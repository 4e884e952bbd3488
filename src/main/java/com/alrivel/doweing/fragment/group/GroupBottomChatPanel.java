package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.ChatSendResult;
import com.alrivel.doweing.challenge.ChatSendType;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeUtils;
import com.alrivel.doweing.widget.AutoScaler;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The group chat at the bottom of a map screen. Collapsed it is a bar (with a dot for new
 * messages); expanded it shows the messages, oldest first, and the input row: the "+" menu of
 * what can be created on the map, the gallery, voice recording, the text field and send. Tapping
 * a message opens what it refers to (a pin, post, route or drawing), a photo opens the album and a
 * voice message plays. A message that failed to send offers to send it again or delete it.
 * Everything the screen must act on goes to its ChatPanelListener.
 */
public class GroupBottomChatPanel extends LinearLayout {

    /**
     * The chat panel's events. Each has the name the group map uses, which passes it on to the
     * channel map's name and then to the post map's, so a screen overrides the names it knows.
     */
    public interface ChatPanelListener {
        /** The bar was tapped. */
        default void onPanelToggled() {
            onChatToggle();
        }

        default void onChatToggle() {
            onChatButtonClick();
        }

        default void onChatButtonClick() {
        }

        /** An item of the "+" menu: 0-3 pin types, 4 drawing, 5 route, 6 post, 9 tracking. */
        default void onMenuItemSelected(int item) {
            onActionSelected(item);
        }

        default void onActionSelected(int item) {
        }

        /** A message referring to a pin was tapped. */
        default void onGroupClicked(Pin pin) {
            onPinSelected(pin);
        }

        default void onPinSelected(Pin pin) {
            onPinClick(pin);
        }

        default void onPinClick(Pin pin) {
        }

        /** A message referring to a post was tapped. */
        default void onLocationEvent(GroupPost post) {
            onPostSelected(post);
        }

        default void onPostSelected(GroupPost post) {
            onPostClick(post);
        }

        default void onPostClick(GroupPost post) {
        }

        /** A message referring to a route was tapped. */
        default void onMapEvent(Route route) {
            onRouteSelected(route);
        }

        default void onRouteSelected(Route route) {
            onRouteDelete(route);
        }

        default void onRouteDelete(Route route) {
        }

        /** A message referring to a drawing was tapped. */
        default void onFolderSelected(Drawing drawing) {
            onDrawingSelected(drawing);
        }

        default void onDrawingSelected(Drawing drawing) {
            onDrawingDelete(drawing);
        }

        default void onDrawingDelete(Drawing drawing) {
        }

        /** The user sent a text, as the given member. */
        default void onMessageSent(Member member, String text) {
            onMemberAction(member, text);
        }

        default void onMemberAction(Member member, String text) {
            onMemberMessage(member, text);
        }

        default void onMemberMessage(Member member, String text) {
        }

        /** Delete a message that failed to send. */
        default void onDeleteRequested(Chat chat) {
            onChatRemoveRequested(chat);
        }

        default void onChatRemoveRequested(Chat chat) {
            onChatDelete(chat);
        }

        default void onChatDelete(Chat chat) {
        }

        /** The panel was expanded (EXPANDED) or collapsed (COLLAPSED). */
        default void onPanelStateChanged(PanelState state) {
        }

        /** The record button: true starts a voice message, false stops it. */
        default void onRecordingToggled(boolean recording) {
            onAudioPlaybackChanged(recording);
        }

        default void onAudioPlaybackChanged(boolean recording) {
            onVoiceRecord(recording);
        }

        default void onVoiceRecord(boolean recording) {
        }

        /** A photo message was tapped: open the chat's photos. */
        default void onItemRemoved(Chat chat) {
            onChatSelected(chat);
        }

        default void onChatSelected(Chat chat) {
            onChatClick(chat);
        }

        default void onChatClick(Chat chat) {
        }

        /**
         * The "+" button was tapped; true lets the panel open its menu, false means the screen
         * handled the tap.
         */
        default boolean isBackEnabled() {
            return isCollapsible();
        }

        default boolean isCollapsible() {
            return onMoreClick();
        }

        default boolean onMoreClick() {
            return true;
        }

        /** The gallery button: pick photos or videos to send. */
        default void onGridRequested() {
            onAddMedia();
        }

        default void onAddMedia() {
            onGalleryClick();
        }

        default void onGalleryClick() {
        }

        /** Send again a message that failed to send. */
        default void onPinCreated(Chat chat) {
            onChatUpdateRequested(chat);
        }

        default void onChatUpdateRequested(Chat chat) {
            onChatResend(chat);
        }

        default void onChatResend(Chat chat) {
        }

        /** The user started typing while the panel was collapsed: it should open. */
        default void onChatHidden() {
            onChatDismiss();
        }

        default void onChatDismiss() {
            onChatOpen();
        }

        default void onChatOpen() {
        }
    }

    /** The "+" menu: its labels and the item numbers reported for them. */
    private static final int[][] MENU = {
            {R.string.title_chat_tool_box_pin, 0}, {R.string.title_check_in, 1},
            {R.string.pin_type_audio_guide, 2}, {R.string.pin_type_speed_cam, 3},
            {R.string.group_filter_show_drawing, 4}, {R.string.point_route_title, 5},
            {R.string.label_post, 6}, {R.string.label_tracking, 9}};
    private static final Pattern REFERENCE = Pattern.compile("\\[(\\d+)\\]\\s*$");

    private final ArrayList<Chat> chats = new ArrayList<>();
    private final HashMap<Long, Member> members = new HashMap<>();
    private Map<Long, Pin> pins = Collections.emptyMap();
    private Map<Long, Drawing> drawings = Collections.emptyMap();
    private Map<Long, Route> routes = Collections.emptyMap();
    private Map<Long, GroupPost> posts = Collections.emptyMap();

    private ChatPanelListener listener;
    private Member userMember;
    private AutoScaler scaler;
    private boolean expanded;
    private boolean menuShown;
    private boolean recording;
    private MediaPlayer player;
    private Chat playing;

    private View newMessageDot;
    private LinearLayout body;
    private LinearLayout menu;
    private ListView list;
    private LinearLayout inputRow;
    private ImageView moreButton;
    private ImageView recordButton;
    private EditText input;
    private final ChatAdapter adapter = new ChatAdapter();

    public GroupBottomChatPanel(Context context) {
        super(context);
        init();
    }

    public GroupBottomChatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.dw_white));

        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(40, 20, 40, 20);
        bar.addView(text(getResources().getString(R.string.label_chat), 44, R.color.dw_gray1));
        newMessageDot = new View(getContext());
        newMessageDot.setBackgroundResource(R.drawable.shape_dot_danger);
        newMessageDot.setVisibility(GONE);
        LayoutParams dotParams = new LayoutParams(30, 30);
        dotParams.leftMargin = 16;
        bar.addView(newMessageDot, dotParams);
        bar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPanelToggled();
            }
        });
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, 110));

        body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        body.setVisibility(GONE);

        list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(chats.get(position));
            }
        });
        body.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 700));

        menu = new LinearLayout(getContext());
        menu.setOrientation(VERTICAL);
        menu.setVisibility(GONE);
        LinearLayout menuRow = null;
        for (int i = 0; i < MENU.length; i++) {
            if (i % 4 == 0) {
                menuRow = new LinearLayout(getContext());
                menuRow.setOrientation(HORIZONTAL);
                menu.addView(menuRow);
            }
            final int item = MENU[i][1];
            TextView entry = text(getResources().getString(MENU[i][0]), 38, R.color.dw_primary);
            entry.setGravity(Gravity.CENTER);
            entry.setPadding(10, 30, 10, 30);
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    if (listener != null) listener.onMenuItemSelected(item);
                }
            });
            menuRow.addView(entry, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        body.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        inputRow = new LinearLayout(getContext());
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(20, 10, 20, 10);
        moreButton = icon(R.drawable.btn_com_plus_more, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuShown) {
                    closeMenu();
                } else if (listener == null || listener.isBackEnabled()) {
                    menuShown = true;
                    menu.setVisibility(VISIBLE);
                }
            }
        });
        inputRow.addView(moreButton, iconParams());
        inputRow.addView(icon(R.drawable.icon_img_cam_photo_2, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onGridRequested();
            }
        }), iconParams());
        recordButton = icon(R.drawable.ic_gen_audio_file_normal, new OnClickListener() {
            @Override
            public void onClick(View v) {
                recording = !recording;
                recordButton.setBackgroundResource(recording ? R.drawable.shape_dot_danger : 0);
                if (listener != null) listener.onRecordingToggled(recording);
            }
        });
        inputRow.addView(recordButton, iconParams());
        input = new EditText(getContext());
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        input.setMaxLines(3);
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !expanded && listener != null) listener.onChatHidden();
            }
        });
        inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        inputRow.addView(icon(R.drawable.lbl_send, new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        }), iconParams());
        body.addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setAutoScaler(new AutoScaler(getContext(), 1080, 1920, 0));
    }

    public void setGroupBottomChatPanelListener(ChatPanelListener listener) {
        this.listener = listener;
    }

    /**
     * The scaler the panel's design sizes are scaled with.
     */
    public void setAutoScaler(AutoScaler scaler) {
        this.scaler = scaler;
        scaler.scaleView(this);
    }

    public void setHost(AutoScaler scaler) {
        setAutoScaler(scaler);
    }

    /**
     * The member the user sends as.
     */
    public void setUserMember(Member member) {
        this.userMember = member;
    }

    /**
     * Shows the group's messages. Bulletins are left out; references in the messages are looked
     * up in the given pins, drawings, routes and posts.
     */
    public void setData(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                        Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        this.members.clear();
        for (Member member : members) {
            this.members.put(member.getId(), member);
        }
        this.chats.clear();
        for (Chat chat : chats) {
            if (!chat.isBulletin()) this.chats.add(chat);
        }
        Collections.sort(this.chats, new Comparator<Chat>() {
            @Override
            public int compare(Chat l, Chat r) {
                return Long.compare(l.getTime(), r.getTime());
            }
        });
        this.pins = pins;
        this.drawings = drawings;
        this.routes = routes;
        this.posts = posts;
        adapter.notifyDataSetChanged();
        list.setSelection(this.chats.size() - 1);
    }

    public void updateData(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                           Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void updateItems(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                            Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void update(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                       Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void updateChats(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                            Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void refreshPanels(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                              Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void refresh(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                        Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void refreshItems(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                             Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void updateContent(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                              Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    public void setItems(Collection<Member> members, Collection<Chat> chats, Map<Long, Pin> pins,
                         Map<Long, Drawing> drawings, Map<Long, Route> routes, Map<Long, GroupPost> posts) {
        setData(members, chats, pins, drawings, routes, posts);
    }

    /**
     * The recorder ended the take (stopped, at its length limit, or failed): the record button is
     * off, and its next tap starts a new take.
     */
    public void onRecordingEnded() {
        recording = false;
        recordButton.setBackgroundResource(0);
    }

    public void setNewMsgIndicator(boolean shown) {
        newMessageDot.setVisibility(shown ? VISIBLE : GONE);
    }

    public void expand() {
        if (expanded) return;
        expanded = true;
        body.setVisibility(VISIBLE);
        list.setSelection(chats.size() - 1);
        if (listener != null) listener.onPanelStateChanged(PanelState.EXPANDED);
    }

    public void open() {
        expand();
    }

    public void show() {
        expand();
    }

    public void showChat() {
        closeMenu();
        expand();
    }

    /**
     * Opens the panel on its "+" menu, the choice of what to create.
     */
    public void showModeSelector() {
        expand();
        menuShown = true;
        menu.setVisibility(VISIBLE);
    }

    /**
     * Collapses the panel to its bar. Returns whether it was expanded.
     */
    public boolean collapse() {
        if (!expanded) return false;
        stopEditing();
        closeMenu();
        expanded = false;
        body.setVisibility(GONE);
        if (listener != null) listener.onPanelStateChanged(PanelState.COLLAPSED);
        return true;
    }

    public void close() {
        collapse();
    }

    public void hide() {
        collapse();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isOpen() {
        return isExpanded();
    }

    public boolean isShowing() {
        return isExpanded();
    }

    public boolean isPanelExpanded() {
        return isExpanded();
    }

    /**
     * Whether the panel shows the chat rather than its "+" menu.
     */
    public boolean isChatMode() {
        return expanded && !menuShown;
    }

    public boolean isCollapsed() {
        return !expanded;
    }

    public boolean isChatHidden() {
        return isCollapsed();
    }

    public void closeMenu() {
        menuShown = false;
        menu.setVisibility(GONE);
    }

    /**
     * Back closes the "+" menu, else collapses the panel. Returns whether it did either.
     */
    public boolean handleBackPressed() {
        if (menuShown) {
            closeMenu();
            return true;
        }
        return collapse();
    }

    /**
     * For members who may not create content: the "+" menu is gone.
     */
    public void restrictToMember() {
        closeMenu();
        moreButton.setVisibility(GONE);
    }

    /**
     * For users who may only read: the input row is gone.
     */
    public void hideInput() {
        closeMenu();
        inputRow.setVisibility(GONE);
    }

    public boolean isInputOpen() {
        return expanded && inputRow.getVisibility() == VISIBLE;
    }

    public boolean isEditing() {
        return input.hasFocus();
    }

    public void stopEditing() {
        input.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText("");
        if (listener != null) listener.onMessageSent(userMember, text);
    }

    /**
     * What a tap on a message does: a photo opens the album, a voice message plays (or stops),
     * and a message that refers to something opens it.
     */
    private void openChat(Chat chat) {
        if (listener == null) return;
        ChatSendType type = chat.getSendType();
        if (type == ChatSendType.PICTURE_SEND) {
            listener.onItemRemoved(chat);
            return;
        }
        if (type == ChatSendType.AUDIO_SEND) {
            play(chat);
            return;
        }
        Long pinId = chat.getTargetId();
        Long id = pinId != null ? pinId : referenceOf(chat.getContent());
        if (id == null) return;
        if (pins.containsKey(id)) {
            listener.onGroupClicked(pins.get(id));
        } else if (posts.containsKey(id)) {
            listener.onLocationEvent(posts.get(id));
        } else if (routes.containsKey(id)) {
            listener.onMapEvent(routes.get(id));
        } else if (drawings.containsKey(id)) {
            listener.onFolderSelected(drawings.get(id));
        }
    }

    /**
     * The id at the end of an activity line, e.g. "... [42]".
     */
    private static Long referenceOf(String content) {
        if (content == null) return null;
        Matcher matcher = REFERENCE.matcher(content);
        return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
    }

    private void play(Chat chat) {
        boolean same = chat == playing;
        stopPlaying();
        if (same) return;
        GroupMedia media = chat.getMedia();
        if (media == null) return;
        String source = media.getLocalFile() != null && media.getLocalFile().exists()
                ? media.getLocalFile().getAbsolutePath() : media.getRemoteUrl();
        if (source == null) return;
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp == player) mp.start();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == player) stopPlaying();
                    return true;
                }
            });
            player.prepareAsync();
            playing = chat;
        } catch (IOException | RuntimeException e) {
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlaying();
        super.onDetachedFromWindow();
    }

    private TextView text(CharSequence value, int sizePx, int colorRes) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        view.setTextColor(getResources().getColor(colorRes));
        view.setText(value);
        return view;
    }

    private ImageView icon(int drawableRes, OnClickListener click) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(drawableRes);
        view.setOnClickListener(click);
        return view;
    }

    private LayoutParams iconParams() {
        LayoutParams params = new LayoutParams(100, 100);
        params.rightMargin = 12;
        return params;
    }

    /**
     * One row per message: who and when, then the text, photo or voice message, and for a failed
     * message of the user the actions to send it again or delete it.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public Chat getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Chat chat = getItem(position);
            Context context = getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(VERTICAL);
            row.setPadding(40, 16, 40, 16);

            Member sender = members.get(chat.getSenderId());
            String who = sender != null ? sender.getName() : "";
            row.addView(text(who + "  " + TimeUtils.formatTimestamp(chat.getTime(), "MM-dd HH:mm"), 32, R.color.dw_gray4));

            ChatSendType type = chat.getSendType();
            GroupMedia media = chat.getMedia();
            if (type == ChatSendType.PICTURE_SEND && media != null) {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageResource(R.drawable.place_holder_pic2);
                ImageLoaderManager.getInstance().displayObject(media, image);
                row.addView(image, new LayoutParams(300, 300));
            } else if (type == ChatSendType.AUDIO_SEND) {
                TextView voice = text(context.getString(R.string.point_voice_message), 40, R.color.dw_primary);
                voice.setCompoundDrawablesWithIntrinsicBounds(chat == playing ? R.drawable.btn_com_paulse_black
                        : R.drawable.btn_com_play_voice_black, 0, 0, 0);
                row.addView(voice);
            } else if (type == ChatSendType.VIDEO_SEND) {
                ImageView video = new ImageView(context);
                video.setImageResource(R.drawable.btn_square_media_play_normal);
                row.addView(video, new LayoutParams(150, 150));
            } else {
                row.addView(text(chat.getContent(), 40, R.color.dw_gray1));
            }

            if (chat.getSendResult() == null) {
                row.addView(new ProgressBar(context), new LayoutParams(60, 60));
            } else if (chat.getSendResult() == ChatSendResult.FAIL) {
                LinearLayout actions = new LinearLayout(context);
                actions.setOrientation(HORIZONTAL);
                TextView resend = text(context.getString(R.string.label_send_again), 36, R.color.dw_primary);
                resend.setPadding(0, 10, 40, 10);
                resend.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onPinCreated(chat);
                    }
                });
                actions.addView(resend);
                TextView delete = text(context.getString(R.string.confirm_delete), 36, R.color.dw_danger);
                delete.setPadding(0, 10, 40, 10);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onDeleteRequested(chat);
                    }
                });
                actions.addView(delete);
                row.addView(actions);
            }
            if (scaler != null) scaler.scaleView(row);
            return row;
        }
    }
}
