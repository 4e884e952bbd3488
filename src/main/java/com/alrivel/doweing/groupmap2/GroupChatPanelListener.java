/*
 * Handles the group chat panel's user actions for GroupMapFragment, mostly by calling into the
 * fragment or its panels. Chat deletion and resend do their storage work in BackgroundTask2
 * instances (RemoveRecordTask, CreateRecordTask), which then update the fragment's chats map and
 * chat panel. Menu items lead to pin creation of four types, route or path drawing, a new post or
 * tracking. Voice recording is started and stopped through the fragment's audio recorder and group
 * settings.
 */
package com.alrivel.doweing.groupmap2;

import android.view.View;

import com.zenlavik.fnmapkit.model.CameraPosition;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.challenge.BackgroundTask2;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group3;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;

class GroupChatPanelListener implements GroupBottomChatPanel.ChatPanelListener {
    final GroupMapFragment fragment;

    GroupChatPanelListener(GroupMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChatButtonClick() {
        // Opening the panel also clears the new-message indicator and hides cropTextView; closing
        // leaves both as they are.
        if (fragment.chatPanel.isOpen()) {
            fragment.chatPanel.close();
        } else {
            fragment.chatPanel.open();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.cropTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMenuItemSelected(int menuId) {
        Group3 group;
        PinType type;
        // The position stays null when there is no map, so the pin creator gets no camera
        // position; the group is currentGroup2 in both branches.
        CameraPosition position = null;
        // Menu ids 7, 8 and any other unlisted value fall to default and do nothing.
        switch (menuId) {
            case 0:
                if (fragment.map != null) {
                    group = fragment.currentGroup2;
                    position = fragment.map.getCameraPosition();
                } else {
                    group = fragment.currentGroup2;
                }

                type = PinType.NORMAL;
                CreatePinFragment.newCreateInstance(group, position, type);
                return;
            case 1:
                if (fragment.map != null) {
                    group = fragment.currentGroup2;
                    position = fragment.map.getCameraPosition();
                } else {
                    group = fragment.currentGroup2;
                }

                type = PinType.CHECK_IN;
                CreatePinFragment.newCreateInstance(group, position, type);
                return;
            case 2:
                if (fragment.map != null) {
                    group = fragment.currentGroup2;
                    position = fragment.map.getCameraPosition();
                } else {
                    group = fragment.currentGroup2;
                }

                type = PinType.AUDIO_GUIDE;
                CreatePinFragment.newCreateInstance(group, position, type);
                return;
            case 3:
                if (fragment.map != null) {
                    group = fragment.currentGroup2;
                    position = fragment.map.getCameraPosition();
                } else {
                    group = fragment.currentGroup2;
                }

                type = PinType.SPEED_CAM;
                CreatePinFragment.newCreateInstance(group, position, type);
                return;
            case 4:
                fragment.startDrawingRoute();
                return;
            case 5:
                fragment.startDrawingPath();
                return;
            case 6:
                CreatePostContentFragment.startNewPost(fragment, fragment.currentGroup, fragment.currentGroup2);
                return;
            case 9:
                fragment.startTracking();
                return;
            default:
                return;
        }
    }

    @Override
    public void onPinClick(Pin pin) {
        ThreadChecker.checkThread();

        // Pins held by routeManager open the info panel anchored. Other pins pass a null state.
        boolean hasRoute = fragment.routeManager.isPinned(pin.getId());
        fragment.showPinInfo(pin, false, hasRoute ? PanelState.ANCHORED : null, false);
    }

    @Override
    public void onPostClick(GroupPost post) {

    }

    @Override
    public void onRouteDelete(Route route) {
        fragment.deleteRoute(route);
    }

    @Override
    public void onDrawingDelete(Drawing drawing) {
        fragment.deleteDrawing(drawing);
    }

    @Override
    public void onMemberMessage(Member member, String message) {
        ThreadChecker.checkThread();

        // The member is identified by user id and sent together with currentGroup2's id.
        fragment.fetchRouteInBackground(fragment.currentGroup2.getId(), member.getUserId(), message);
    }

    @Override
    public void onChatDelete(Chat chat) {
        // The chat leaves the fragment's map only when RefreshListRunnable runs, after the delete
        // has finished.
        new BackgroundTask2(new RemoveRecordTask(this, chat)).start();
    }

    @Override
    public void onPanelStateChanged(PanelState panelState) {
        // Every state other than EXPANDED and DRAGGING calls showPanel.
        switch (panelState) {
            case EXPANDED:
                fragment.hideBottomLayout();
                break;
            case DRAGGING:
                break;
            default:
                fragment.showPanel();
                break;
        }
    }

    @Override
    public void onVoiceRecord(boolean startVoice) {
        if (startVoice) {
            File dir = new File(MyApplication.audioDirectory);
            // Recordings are written under MyApplication.audioDirectory, and
            // fragment.audioRecorderListener receives the recorder's events.
            fragment.audioRecorder.startRecording(dir.getAbsolutePath(), fragment.audioRecorderListener);
        } else {
            if (fragment.groupSettings.recording) {
                // sendAfterStop is cleared before stopRecording is called, so the flag is already
                // false when the stop runs; when groupSettings.recording is not set, nothing
                // happens.
                fragment.groupSettings.sendAfterStop = false;
                fragment.audioRecorder.stopRecording();
            }
        }
    }

    @Override
    public void onChatClick(Chat chat) {
        // The album opens over all of the fragment's chats, starting at the clicked one.
        fragment.openPhotoAlbum(fragment.chats.values(), chat);
    }

    @Override
    public boolean onMoreClick() {
        fragment.hidePanels();
        fragment.showPostMoreMenu();
        return false;
    }

    @Override
    public void onGalleryClick() {
        ThreadChecker.checkThread();

        GalleryFragment.launchWithSelection(fragment, 2, 82, GalleryFragment.LayoutMode.GRID, 9);
    }

    @Override
    public void onChatResend(Chat chat) {
        // CreateRecordTask deletes the old chat and creates its replacement before the panel is
        // refreshed.
        new BackgroundTask2(new CreateRecordTask(this, chat)).start();
    }

    @Override
    public void onChatOpen() {
        // Unlike onChatButtonClick, this never closes the panel; a panel that is already open is
        // left as it is.
        if (!fragment.chatPanel.isOpen()) {
            fragment.chatPanel.open();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.cropTextView.setVisibility(View.GONE);
        }
    }
}
