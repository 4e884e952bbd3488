/*
 * Applies a finished background load to the media panel on the main thread. MediaListLoadTask
 * builds the item list and hands it here together with itself, so this task reads the panel, the
 * source collections, the load id and the completion callback through loadTask. Results are
 * dropped when their load id no longer matches the panel's. Otherwise the task swaps the adapter's
 * items, shows or hides the empty view, sets the column count and scrolls to a pending cursor item
 * if one is found. It then sizes the content frame to the panel state and queues PanelRefreshTask.
 */
package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.ViewGroup;

import com.alrivel.doweing.R;
import com.alrivel.doweing.fragment.group.item.GroupAlbum;
import com.alrivel.doweing.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Objects;

class MediaListApplyTask implements Runnable {

    /**
     * The load that produced items; its panel, source collections, loadId and onComplete are read
     * through it.
     */
    final MediaListLoadTask loadTask;

    /**
     * GroupAlbum entries built by the load, already sorted when the panel asks for it;
     * MediaListLoadTask passes a list that may be empty but is not null.
     */
    final ArrayList items;

    MediaListApplyTask(MediaListLoadTask loadTask, ArrayList items) {
        this.loadTask = loadTask;
        this.items = items;
    }

    @Override
    public void run() {
        // A newer load has started; these results are stale
        if (this.loadTask.loadId != this.loadTask.panel.loadId) {
            return;
        }

        // Stays -1, meaning no scroll target, unless pendingRefresh is set, a listener exists, the
        // cursor id is non-null and it matches an item.
        int index = -1;

        // Each case mirrors the matching case in MediaListLoadTask; an unhandled display type
        // skips the list work but still runs the frame, progress, callback and refresh steps
        // below.
        switch (this.loadTask.panel.displayType) {
            case 2:
                // setItems and the empty view are touched only when the load had a source
                // collection; with a null one the adapter keeps its earlier items but is still
                // notified below.
                if (this.loadTask.pins != null) {
                    if (items.size() > 0) {
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.GONE);
                    } else {
                        this.loadTask.panel.emptyImage.setImageResource(R.drawable.icon_media_empty);
                        this.loadTask.panel.emptyText.setText(R.string.list_photo_empty_title);
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadTask.panel.mediaAdapter.setItems(items);
                }

                // Display mode 0 shows one column and any other mode a three-column grid; every
                // other display type always uses one column.
                if (this.loadTask.panel.displayMode == 0) {
                    this.loadTask.panel.layoutManager.setSpanCount(1);
                } else {
                    this.loadTask.panel.layoutManager.setSpanCount(3);
                }
                this.loadTask.panel.mediaAdapter.notifyDataSetChanged();

                if (this.loadTask.panel.pendingRefresh && this.loadTask.panel.listener != null) {
                    // The cursor is searched in the adapter's current items, so the found index is
                    // the same position the layout manager later scrolls to.
                    Long targetAlbumId = this.loadTask.panel.listener.getPinCursor();
                    if (targetAlbumId != null) {
                        ArrayList albumList = this.loadTask.panel.mediaAdapter.getItems();
                        for (int i = 0; i < albumList.size(); i++) {
                            GroupAlbum album = (GroupAlbum) albumList.get(i);
                            if (album.pin.getId() == targetAlbumId) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                break;
            // Drawings list: same steps as above, always one column, matched on the drawing id.
            case 4:
                if (this.loadTask.drawings != null) {
                    if (items.size() > 0) {
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.GONE);
                    } else {
                        this.loadTask.panel.emptyImage.setImageResource(R.drawable.icom_drawing_empty);
                        this.loadTask.panel.emptyText.setText(R.string.list_drawing_empty_title);
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadTask.panel.mediaAdapter.setItems(items);
                }

                this.loadTask.panel.layoutManager.setSpanCount(1);
                this.loadTask.panel.mediaAdapter.notifyDataSetChanged();

                if (this.loadTask.panel.pendingRefresh && this.loadTask.panel.listener != null) {
                    Long targetDrawingId = this.loadTask.panel.listener.getDrawingCursor();
                    if (targetDrawingId != null) {
                        ArrayList drawingList = this.loadTask.panel.mediaAdapter.getItems();
                        for (int i = 0; i < drawingList.size(); i++) {
                            GroupAlbum album = (GroupAlbum) drawingList.get(i);
                            if (album.drawing.getId() == targetDrawingId) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                break;
            // Pin list, built from the pins collection and matched on the pin cursor.
            case 8:
                if (this.loadTask.pins != null) {
                    if (items.size() > 0) {
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.GONE);
                    } else {
                        this.loadTask.panel.emptyImage.setImageResource(R.drawable.icon_pin_empty);
                        this.loadTask.panel.emptyText.setText(R.string.list_pin_empty_title);
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadTask.panel.mediaAdapter.setItems(items);
                }

                this.loadTask.panel.layoutManager.setSpanCount(1);
                this.loadTask.panel.mediaAdapter.notifyDataSetChanged();

                if (this.loadTask.panel.pendingRefresh && this.loadTask.panel.listener != null) {
                    Long targetPinId = this.loadTask.panel.listener.getPinCursor();
                    if (targetPinId != null) {
                        ArrayList pinList = this.loadTask.panel.mediaAdapter.getItems();
                        for (int i = 0; i < pinList.size(); i++) {
                            GroupAlbum album = (GroupAlbum) pinList.get(i);
                            if (album.pin.getId() == targetPinId) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                break;
            case 16:
                if (this.loadTask.posts != null) {
                    if (items.size() > 0) {
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.GONE);
                    } else {
                        this.loadTask.panel.emptyImage.setImageResource(R.drawable.icon_post_empty);
                        this.loadTask.panel.emptyText.setText(R.string.list_post_empty_title);
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadTask.panel.mediaAdapter.setItems(items);
                }

                this.loadTask.panel.layoutManager.setSpanCount(1);
                this.loadTask.panel.mediaAdapter.notifyDataSetChanged();

                // Posts and challenges share one list, so both cursors are read and an item
                // matches on whichever object it holds.
                if (this.loadTask.panel.pendingRefresh && this.loadTask.panel.listener != null) {
                    Long targetPostId = this.loadTask.panel.listener.getPostCursor();
                    Long targetChallengeId = this.loadTask.panel.listener.getChallengeCursor();
                    if (targetPostId != null || targetChallengeId != null) {
                        ArrayList postList = this.loadTask.panel.mediaAdapter.getItems();
                        for (int i = 0; i < postList.size(); i++) {
                            GroupAlbum album = (GroupAlbum) postList.get(i);
                            // An item without a post is treated as a challenge. Objects.equals
                            // lets a null cursor never match a non-null id: a post cursor of 7
                            // with a null challenge cursor finds only the post whose id is 7.
                            if (album.post != null) {
                                if (Objects.equals(album.post.getId(), targetPostId)) {
                                    index = i;
                                    break;
                                }
                            } else {
                                if (Objects.equals(album.challenge.getId(), targetChallengeId)) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case 32:
                // Route list, matched on the route cursor.
                if (this.loadTask.routes != null) {
                    if (items.size() > 0) {
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.GONE);
                    } else {
                        this.loadTask.panel.emptyImage.setImageResource(R.drawable.icom_route_empty);
                        this.loadTask.panel.emptyText.setText(R.string.list_route_empty_title);
                        this.loadTask.panel.emptyContentLayout.setVisibility(View.VISIBLE);
                    }
                    this.loadTask.panel.mediaAdapter.setItems(items);
                }

                this.loadTask.panel.layoutManager.setSpanCount(1);
                this.loadTask.panel.mediaAdapter.notifyDataSetChanged();

                if (this.loadTask.panel.pendingRefresh && this.loadTask.panel.listener != null) {
                    Long targetRouteId = this.loadTask.panel.listener.getRouteCursor();
                    if (targetRouteId != null) {
                        ArrayList routeList = this.loadTask.panel.mediaAdapter.getItems();
                        for (int i = 0; i < routeList.size(); i++) {
                            GroupAlbum album = (GroupAlbum) routeList.get(i);
                            if (album.route.getId() == targetRouteId) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                break;
        }

        // Scroll to the pending target item once it has been found
        if (index != -1) {
            // Clearing pendingRefresh makes later loads skip the cursor search until it is set
            // again; offset 0 puts the item's top at the list's top.
            this.loadTask.panel.pendingRefresh = false;
            this.loadTask.panel.layoutManager.scrollToPositionWithOffset(index, 0);
        }

        // Passes the panel's searchItems and current display type to applyFilterType once the
        // adapter holds the new items.
        this.loadTask.panel.applyFilterType(this.loadTask.panel.searchItems, this.loadTask.panel.displayType);

        ViewGroup.LayoutParams frameParams = this.loadTask.panel.contentFrame.getLayoutParams();
        // Expanded fills the parent, collapsed or anchored uses postItemHeight, and any other
        // panel state leaves the height unchanged.
        if (this.loadTask.panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            frameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.loadTask.panel.contentFrame.setLayoutParams(frameParams);
        } else if (this.loadTask.panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED || this.loadTask.panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            frameParams.height = this.loadTask.panel.postItemHeight;
            this.loadTask.panel.contentFrame.setLayoutParams(frameParams);
        }

        if (this.loadTask.panel.progressFrame.getVisibility() != View.GONE) {
            this.loadTask.panel.progressFrame.setVisibility(View.GONE);
        }

        // onComplete runs only when no scroll target was found, so a load that scrolled to the
        // cursor item skips the callback.
        if (index == -1) {
            if (this.loadTask.onComplete != null) {
                this.loadTask.onComplete.run();
            }
        }

        // Posted to mainList rather than called directly, so loadSpeedCamAddresses runs in a later
        // main-thread turn after this method returns.
        this.loadTask.panel.mainList.post(new PanelRefreshTask(this));
    }
}
