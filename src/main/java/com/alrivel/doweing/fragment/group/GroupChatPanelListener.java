/*
 * Turns chat-panel events into actions on GroupMapFragment: it opens and closes the chat panel,
 * starts pin, route, post, sharing and tracking flows from the menu, shows pins, routes and
 * drawings, drives audio recording and opens the gallery. Changes to a single Chat run on a
 * TaskThread (PinAddTask, PinRemoveTask), whose main-thread follow-ups edit messagesById and
 * refresh the chat panel. The chat panel and the main panel are kept in opposite states through
 * onPanelStateChanged.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;

import com.zenlavik.fnmapkit.model.CameraPosition;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.challenge.Chat;
import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.Group;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.GroupRoles;
import com.alrivel.doweing.challenge.Member;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.challenge.Route;
import com.alrivel.doweing.data.TaskThread;
import com.alrivel.doweing.gallery.GalleryFragment;
import com.alrivel.doweing.pin.create.CreatePinFragment;
import com.alrivel.doweing.groupmap2.CreatePostContentFragment;
import com.alrivel.doweing.util.ThreadChecker;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;

class GroupChatPanelListener implements GroupBottomChatPanel.ChatPanelListener {

    final GroupMapFragment fragment;

    GroupChatPanelListener(GroupMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPanelToggled() {
        // Expanding also clears the new-message indicator and hides cropTextView; collapsing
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
    public void onMenuItemSelected(int menuItem) {
        Group group;
        CameraPosition cameraPosition = null;
        PinType pinType;
        // Items 0 to 3 differ only in pin type (NORMAL, CHECK_IN, AUDIO_GUIDE, SPEED_CAM) and
        // reach CreatePinFragment below. Items 4, 5, 6 and 9 start their own flow and return, and
        // any other value, such as 7 or 8, does nothing.
        switch (menuItem) {
            case 0:
                // The camera position is taken only when a map exists, so without a map the pin
                // screen gets null; for example, item 1 with no map yields
                // newCreateInstance(currentGroup, null, CHECK_IN).
                if (fragment.map != null) {
                    group = GroupMapFragment.currentGroup;
                    cameraPosition = fragment.map.getCameraPosition();
                } else {
                    group = GroupMapFragment.currentGroup;
                }
                pinType = GroupRoles.PinType.NORMAL;
                break;
            case 1:
                if (fragment.map != null) {
                    group = GroupMapFragment.currentGroup;
                    cameraPosition = fragment.map.getCameraPosition();
                } else {
                    group = GroupMapFragment.currentGroup;
                }
                pinType = GroupRoles.PinType.CHECK_IN;
                break;
            case 2:
                if (fragment.map != null) {
                    group = GroupMapFragment.currentGroup;
                    cameraPosition = fragment.map.getCameraPosition();
                } else {
                    group = GroupMapFragment.currentGroup;
                }
                pinType = GroupRoles.PinType.AUDIO_GUIDE;
                break;
            case 3:
                if (fragment.map != null) {
                    group = GroupMapFragment.currentGroup;
                    cameraPosition = fragment.map.getCameraPosition();
                } else {
                    group = GroupMapFragment.currentGroup;
                }
                pinType = GroupRoles.PinType.SPEED_CAM;
                break;
            case 4:
                fragment.startSharing();
                return;
            case 5:
                fragment.startCreatingRoute();
                return;
            case 6:
                CreatePostContentFragment.startNewPost(fragment, fragment.groupInfo, GroupMapFragment.currentGroup);
                return;
            case 9:
                fragment.startTracking();
                return;
            default:
                return;
        }
        CreatePinFragment.newCreateInstance(group, cameraPosition, pinType);
    }

    @Override
    public void onGroupClicked(Pin pin) {
        ThreadChecker.checkMainThread();
        // Pinned pins open the panel ANCHORED; for any other pin, null is passed as the panel
        // state.
        boolean anchored = fragment.clusterTracker.isPinned(pin.getId());
        fragment.showPinPanel(pin, false,
                anchored ? SlidingUpPanelLayout.PanelState.ANCHORED : null, false);
    }

    @Override
    public void onLocationEvent(GroupPost post) {
        ThreadChecker.checkMainThread();
        if (!fragment.isAdded()) {
            return;
        }
        fragment.showRoute(post, true);
    }

    @Override
    public void onMapEvent(Route route) {
        fragment.hideRoute(route);
    }

    @Override
    public void onFolderSelected(Drawing drawing) {
        fragment.updateDrawingMarker(drawing);
    }

    @Override
    public void onMessageSent(Member member, String str) {
        ThreadChecker.checkMainThread();
        fragment.openPostDetail(GroupMapFragment.currentGroup.getId(), member.getId(), str);
    }

    @Override
    public void onDeleteRequested(Chat chat) {
        // Deletion runs on a TaskThread, where PinRemoveTask marks the chat completed before
        // removing it from messagesById on the main thread.
        new TaskThread(new PinRemoveTask(this, chat)).start();
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
        // EXPANDED collapses the main panel, DRAGGING changes nothing so a drag in progress does
        // not move the main panel, and any other state expands it again.
        switch (state) {
            case EXPANDED:
                fragment.getMainPanel().collapse();
                break;
            case DRAGGING:
                break;
            default:
                fragment.getMainPanel().expand();
                break;
        }
    }

    @Override
    public void onRecordingToggled(boolean recording) {
        // Recording files go under MyApplication.audioDirectory, and recording events go to the
        // fragment's voiceListener.
        if (recording) {
            File file = new File(MyApplication.audioDirectory);
            fragment.mapKitHelper.startRecording(file.getAbsolutePath(), fragment.voiceListener);
        } else if (fragment.dataLoader.recording) {
            fragment.dataLoader.cancelled = false;
            fragment.mapKitHelper.stopRecording();
        }
    }

    @Override
    public void onItemRemoved(Chat chat) {
        GroupMapFragment host = fragment;
        // The photo album gets every cached message together with the chosen chat.
        host.showPhotoAlbum(host.messagesById.values(), chat);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public void onGridRequested() {
        ThreadChecker.checkMainThread();
        GalleryFragment.launchWithSelection(fragment, 2, 82, GalleryFragment.LayoutMode.GRID, 9);
    }

    @Override
    public void onPinCreated(Chat chat) {
        // The new Chat is built on a TaskThread by PinAddTask, then swapped in and sent on the
        // main thread by PinSyncTask.
        new TaskThread(new PinAddTask(this, chat)).start();
    }

    @Override
    public void onChatHidden() {
        // Only a collapsed panel is expanded, with the same side steps as onPanelToggled; an
        // already expanded panel is left alone, indicator included.
        if (!fragment.chatPanel.isExpanded()) {
            fragment.chatPanel.expand();
            fragment.chatPanel.setNewMsgIndicator(false);
            fragment.cropTextView.setVisibility(View.GONE);
        }
    }
}
