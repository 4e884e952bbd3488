/*
 * Receives the group chat panel's callbacks and forwards each one to the GroupMapFragment it
 * holds, reading and changing the fragment's panels, map and chat collections directly. Create
 * actions either open pin creation at the camera position or switch the fragment into a mode. Chat
 * removal and update run as background tasks that post back to the main thread. Several handlers
 * check that they run on the main thread before touching fragment state.
 */
package com.alrivel.doweing.groupmap;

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
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;

class GroupPanelListener implements GroupBottomChatPanel.ChatPanelListener {
    final GroupMapFragment fragment;

    GroupPanelListener(GroupMapFragment fr) {
        fragment = fr;
    }

    @Override
    public void onChatToggle() {
        // Expanding also clears the new-message indicator and hides cropTextView, while collapsing
        // leaves both as they are.
        if (fragment.chatPanel.isExpanded()) {
            fragment.chatPanel.collapse();
        } else {
            fragment.chatPanel.expand();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.cropTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActionSelected(int action) {
        CameraPosition position = null;
        // group and pinType are set in every case that breaks, and every other case returns, so
        // both are definitely assigned by the time the pin creation call is reached.
        Group3 group;
        PinType pinType;
        // actions 0-3 create a pin of the matching type at the current camera position
        switch (action) {
            // With no map, position stays null and CreatePinFragment.newCreateInstance receives a
            // null position.
            case 0:
                group = fragment.currentGroup;
                if (fragment.map != null) {
                    position = fragment.map.getCameraPosition();
                }
                pinType = PinType.NORMAL;
                break;
            case 1:
                group = fragment.currentGroup;
                if (fragment.map != null) {
                    position = fragment.map.getCameraPosition();
                }
                pinType = PinType.CHECK_IN;
                break;
            case 2:
                group = fragment.currentGroup;
                if (fragment.map != null) {
                    position = fragment.map.getCameraPosition();
                }
                pinType = PinType.AUDIO_GUIDE;
                break;
            case 3:
                group = fragment.currentGroup;
                if (fragment.map != null) {
                    position = fragment.map.getCameraPosition();
                }
                pinType = PinType.SPEED_CAM;
                break;
            // Cases 4, 5, 6 and 9 hand off and return, so only actions 0-3 reach
            // CreatePinFragment.newCreateInstance; any other value, including 7 and 8, does nothing.
            case 4:
                fragment.startPinMode();
                return;
            case 5:
                fragment.startRouteMode();
                return;
            case 6:
                CreatePostContentFragment.startNewPost(fragment, fragment.groupInfo, fragment.currentGroup);
                return;
            case 9:
                fragment.startTracking();
                return;
            default:
                return;
        }
        CreatePinFragment.newCreateInstance(group, position, pinType);
    }

    @Override
    public void onPinSelected(Pin pin) {
        ThreadChecker.checkMainThread();

        // A pin that the tracking manager reports as pinned opens with the panel ANCHORED; for any
        // other pin, null is passed as the panel state.
        boolean isTracking = fragment.trackingManager.isPinned(pin.getId());
        fragment.focusPin(pin, false, isTracking ? SlidingUpPanelLayout.PanelState.ANCHORED : null, false);
    }

    @Override
    public void onPostSelected(GroupPost post) {
        ThreadChecker.checkMainThread();

        // A post can be selected after the fragment is detached, and such selections are ignored.
        if (!fragment.isAdded()) {
            return;
        }
        fragment.showGroupRoute(post, true);
    }

    @Override
    public void onRouteSelected(Route route) {
        fragment.focusRoute(route);
    }

    @Override
    public void onDrawingSelected(Drawing drawing) {
        fragment.showDrawing(drawing);
    }

    @Override
    public void onMemberAction(Member member, String action) {
        ThreadChecker.checkMainThread();

        // The action string is passed through unchanged, together with the current group's id and
        // the member's id.
        fragment.startBackgroundTask(fragment.currentGroup.getId(), member.getId(), action);
    }

    @Override
    public void onChatDismiss() {
        // This only expands the panel: a dismiss on an already expanded panel does nothing, and it
        // never collapses the panel.
        if (!fragment.chatPanel.isExpanded()) {
            fragment.chatPanel.expand();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.cropTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAudioPlaybackChanged(boolean play) {
        // The record button: true records a voice message into the audio directory. Stop acts
        // only while a recording runs, and clears discard first so the take is sent.
        if (play) {
            File audioDir = new File(MyApplication.audioDirectory);
            fragment.accountManager2.startRecording(audioDir.getAbsolutePath(), fragment.voiceRecordListener);
        } else if (fragment.voiceRecordState.recording) {
            fragment.voiceRecordState.discard = false;
            fragment.accountManager2.stopRecording();
        }
    }

    @Override
    public void onAddMedia() {
        ThreadChecker.checkMainThread();

        GalleryFragment.launchWithSelection(fragment, 2, 82, GalleryFragment.LayoutMode.GRID, 9);
    }

    @Override
    public void onChatRemoveRequested(Chat chat) {
        // The chat is marked sent in the background, and then PinRemoveRunnable drops it from
        // chatMap and refreshes the panel on the main thread.
        new BackgroundTask2(new PinRemoveTask(this, chat)).start();
    }

    @Override
    public void onChatUpdateRequested(Chat chat) {
        // PinUpdateTask rebuilds the chat with the same text, and then PinUpdateRunnable swaps the
        // rebuilt chat into chatMap and sends it.
        new BackgroundTask2(new PinUpdateTask(this, chat)).start();
    }

    @Override
    public void onChatSelected(Chat chat) {
        fragment.openPhotosAlbum(fragment.chatMap.values(), chat);
    }

    @Override
    public boolean isCollapsible() {
        // The panel reports itself as collapsible in every state.
        return true;
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState panelState) {
        // Only EXPANDED reaches onPanelExpanded. DRAGGING is ignored, so a drag in progress does
        // not switch the bottom panel, and every other state, ANCHORED included, counts as
        // collapsed.
        switch (panelState) {
            case EXPANDED:
                fragment.getBottomPanel().onPanelExpanded();
                break;
            case DRAGGING:
                break;
            default:
                fragment.getBottomPanel().onPanelCollapsed();
        }
    }
}
