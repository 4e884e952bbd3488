/*
 * Keeps several independent sets of long ids (selected, pinned, highlighted, focused, hidden,
 * active), and for each point, drawing and route inside a group post it keeps the set of posts
 * that contain it. Changes are reported to an optional Listener as lists of added and removed ids.
 * The list-taking set methods either replace a set or, when built with the append flag, only add
 * to it; add, remove and clear methods change a set in place. addFeatures and removeFeatures
 * reference-count content ids by owning post, so a point, drawing or route is reported when its
 * first owner arrives and again when its last owner leaves. The last-id getters depend on the
 * insertion order of the linked sets, and the trailing methods map screen-level names onto these
 * sets.
 */
package com.alrivel.doweing.fragment.group.r0;

import android.util.LongSparseArray;

import com.alrivel.doweing.challenge.Drawing;
import com.alrivel.doweing.challenge.GroupPost;
import com.alrivel.doweing.challenge.ContentItem;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class SelectionTracker {

    /**
     * Bit tested by the two-argument constructor; when set, setSelected, setHighlighted and
     * setPinned only add ids, never clear anything and always send an empty removal list.
     */
    private static final int FLAG_APPEND = 0x01;
    /**
     * May be null; every notification checks for null first, so the tracker still keeps its state
     * without a listener.
     */
    private Listener listener;

    /**
     * Linked sets keep insertion order, which getLast*Id reads; adding an id that is already
     * present does not move it to the end.
     */
    private LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();
    private LinkedHashSet<Long> pinnedIds = new LinkedHashSet<>();
    private LinkedHashSet<Long> highlightedIds = new LinkedHashSet<>();
    private LinkedHashSet<Long> focusedIds = new LinkedHashSet<>();
    private LinkedHashSet<Long> hiddenIds = new LinkedHashSet<>();
    /**
     * Ids of posts passed to addFeatures and not yet passed to removeFeatures.
     */
    private LinkedHashSet<Long> activeIds = new LinkedHashSet<>();

    /**
     * Point id to the ids of active posts containing it; an entry exists only while its set is
     * non-empty, so a present key means at least one owner.
     */
    private LongSparseArray<HashSet<Long>> pointOwners = new LongSparseArray<>();
    /**
     * Same reference counting as pointOwners, keyed by drawing id.
     */
    private LongSparseArray<HashSet<Long>> drawingOwners = new LongSparseArray<>();
    /**
     * Same reference counting as pointOwners, keyed by route id.
     */
    private LongSparseArray<HashSet<Long>> routeOwners = new LongSparseArray<>();

    private boolean appendOnly;

    /**
     * Each callback gets lists built fresh for that call. The added lists copy the caller's ids
     * even when some were already present, so an event can report ids whose state did not change.
     */
    public interface Listener {
        void onSelectedChanged(
                ArrayList<Long> added, ArrayList<Long> removed
        );

        void onHiddenChanged(ArrayList<Long> added, ArrayList<Long> removed);

        void onHighlightedChanged(
                ArrayList<Long> added, ArrayList<Long> removed
        );

        void onFocusedChanged(
                ArrayList<Long> added, ArrayList<Long> removed
        );

        /**
         * addFeatures fills only the four added lists and removeFeatures only the four removed
         * lists; the other four arrive empty.
         */
        void onFeaturesChanged(
                ArrayList<Long> addedFeatureIds,
                ArrayList<Long> addedPointIds,
                ArrayList<Long> addedDrawingIds,
                ArrayList<Long> addedRouteIds,
                ArrayList<Long> removedFeatureIds,
                ArrayList<Long> removedPointIds,
                ArrayList<Long> removedDrawingIds,
                ArrayList<Long> removedRouteIds
        );

        void onPinnedChanged(
                ArrayList<Long> added, ArrayList<Long> removed
        );
    }

    /**
     * Flags of 0 select replace mode, where the set methods clear before adding.
     */
    public SelectionTracker(Listener listener) {
        this(0, listener);
    }

    public SelectionTracker(int flags, Listener listener) {
        this.listener = listener;
        this.appendOnly = (flags & FLAG_APPEND) != 0;
    }

    public boolean isActive(final long id) {
        return activeIds.contains(id);
    }

    public ArrayList<Long> getHighlightedIds() {
        return new ArrayList<>(highlightedIds);
    }

    public boolean isSelected(final long id) {
        return selectedIds.contains(id);
    }

    /**
     * Goes through the list version, so in replace mode it also clears the selection and leaves
     * only this id highlighted.
     */
    public void setHighlighted(final long id) {
        setHighlighted(Collections.singletonList(id));
    }

    /**
     * Changes the set without notifying the listener; addFocused and removeFocused are the
     * variants that fire onFocusedChanged.
     */
    public void setFocused(final long id, boolean isFocused) {
        if (isFocused) {
            focusedIds.add(id);
        } else {
            focusedIds.remove(id);
        }
    }

    /**
     * Example in replace mode: selected {1,2,3} and ids [3,4] give removeIds [1,2], addIds [3,4]
     * (3 is listed as added although it was already selected), and the selection becomes {3,4}.
     */
    public void setSelected(final List<Long> ids, boolean needClearPin, boolean needClearHighlighted) {

        final ArrayList<Long> addIds = new ArrayList<>(ids);
        final ArrayList<Long> removeIds;

        // In append mode both clear flags are ignored and the existing selection stays.
        if (appendOnly) {
            // append only mode, no remove event
            removeIds = new ArrayList<>();
        } else {
            // These clears run before the selection changes, so the listener hears onPinnedChanged
            // and then onHighlightedChanged before onSelectedChanged.
            if (needClearPin) {
                clearPinned();
            }

            if (needClearHighlighted) {
                clearHighlighted();
            }

            // Removed ids are the old selection minus anything being set again; a HashSet is used
            // for the difference, so their order is not kept.
            final HashSet<Long> tempSet = new HashSet<>(selectedIds);
            tempSet.removeAll(ids);
            removeIds = new ArrayList<>(tempSet);
            selectedIds.clear();
        }

        // After the clear in replace mode, order follows the ids list, and a repeated id keeps its
        // first position.
        selectedIds.addAll(ids);

        // Because addIds copies the input, any non-empty ids list fires the event even when
        // nothing changed.
        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onSelectedChanged(addIds, removeIds);
        }
    }

    public ArrayList<Long> getPinnedIds() {
        return new ArrayList<>(pinnedIds);
    }

    public void setPinned(long id) {
        setPinned(Collections.singletonList(id));
    }

    /**
     * Like setFocused, this changes state silently; addHidden and removeHidden fire
     * onHiddenChanged.
     */
    public void setHidden(long id, boolean isHidden) {
        if (isHidden) {
            hiddenIds.add(id);
        } else {
            hiddenIds.remove(id);
        }
    }

    public void setHighlighted(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>(ids);
        final ArrayList<Long> removeIds;

        if (appendOnly) {
            // append only mode, no remove event
            removeIds = new ArrayList<>();
        } else {
            // Highlighting in replace mode drops the whole selection first, so onSelectedChanged
            // fires before onHighlightedChanged.
            clearSelected();

            final HashSet<Long> tempSet = new HashSet<>(highlightedIds);
            tempSet.removeAll(ids);
            removeIds = new ArrayList<>(tempSet);

            highlightedIds.clear();
        }
        highlightedIds.addAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onHighlightedChanged(addIds, removeIds);
        }
    }

    public void setPinned(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>(ids);
        final ArrayList<Long> removeIds;

        if (appendOnly) {
            // append only mode, no remove event
            removeIds = new ArrayList<>();
        } else {
            // Pinning in replace mode also drops the whole selection first and reports it through
            // onSelectedChanged.
            clearSelected();

            final HashSet<Long> tempSet = new HashSet<>(pinnedIds);
            tempSet.removeAll(ids);
            removeIds = new ArrayList<>(tempSet);

            pinnedIds.clear();
        }
        pinnedIds.addAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onPinnedChanged(addIds, removeIds);
        }
    }

    /**
     * Copies to a list to reach the last element, which is the earliest-inserted id among those
     * added since the set was last emptied; returns null when nothing is pinned.
     */
    public Long getLastPinnedId() {
        if (pinnedIds.size() > 0) {
            final ArrayList<Long> tempIds = new ArrayList<>(pinnedIds);
            return tempIds.get(pinnedIds.size() - 1);
        }

        return null;
    }

    /**
     * Replace-mode selection of one id that also clears pins and highlights.
     */
    public void select(final long id) {
        setSelected(id, true, true);
    }

    /**
     * The removal event lists every id passed, whether or not it was focused, and the added list
     * is always empty.
     */
    public void removeFocused(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(ids);

        focusedIds.removeAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onFocusedChanged(addIds, removeIds);
        }
    }

    public Long getLastFocusedId() {
        if (focusedIds.size() > 0) {
            final ArrayList<Long> tempIds = new ArrayList<>(focusedIds);
            return tempIds.get(focusedIds.size() - 1);
        }

        return null;
    }

    public void removeFocused(long id) {
        removeFocused(Collections.singletonList(id));
    }

    public void addFeature(GroupPost feature) {
        addFeatures(Collections.singletonList(feature));
    }

    public void removeFeature(GroupPost feature) {
        removeFeatures(Collections.singletonList(feature));
    }

    public void setSelected(final long id, boolean needClearPin, boolean needClearHighlighted) {
        setSelected(Collections.singletonList(id), needClearPin, needClearHighlighted);
    }

    /**
     * Reverses addFeatures: each post leaves the active set and releases its claim on its
     * contents. Example: pin 5 owned by posts 10 and 11; removing 10 leaves owners {11} and
     * reports nothing for pin 5; removing 11 then empties the set, deletes the entry and reports
     * pin 5 as removed.
     */
    public void removeFeatures(List<GroupPost> features) {
        final ArrayList<Long> addedFeatureIds = new ArrayList<>();
        final ArrayList<Long> addedPointIds = new ArrayList<>();
        final ArrayList<Long> addedDrawingIds = new ArrayList<>();
        final ArrayList<Long> addedRouteIds = new ArrayList<>();

        final ArrayList<Long> removedFeatureIds = new ArrayList<>(features.size());
        final ArrayList<Long> removedPointIds = new ArrayList<>();
        final ArrayList<Long> removedDrawingIds = new ArrayList<>();
        final ArrayList<Long> removedRouteIds = new ArrayList<>();

        for (final GroupPost grPost : features) {
            final long featureId = grPost.getId();
            activeIds.remove(featureId);

            // Every post passed is reported as removed, even one that was not active, so the event
            // fires for any non-empty list.
            removedFeatureIds.add(featureId);

            final List<ContentItem> items = grPost.getItems();

            for (final ContentItem item : items) {

                // Content is cast according to the item type; types other than these three have no
                // case and are skipped.
                switch (item.getType()) {
                    case POINT: {
                        final long pId = ((Pin)item.getContent()).getId();
                        HashSet<Long> owners = pointOwners.get(pId);
                        // remove returns false when this post was not an owner, so removing an
                        // unknown post never lowers a count or reports a point.
                        if (owners != null && owners.remove(featureId) && owners.size() == 0) {
                            pointOwners.remove(pId);
                            removedPointIds.add(pId);
                        }
                        break;
                    }

                    case DRAWING: {
                        final long drawingId = ((Drawing)item.getContent()).getId();
                        HashSet<Long> owners = drawingOwners.get(drawingId);
                        if (owners != null && owners.remove(featureId) && owners.size() == 0) {
                            drawingOwners.remove(drawingId);
                            removedDrawingIds.add(drawingId);
                        }
                        break;
                    }

                    case ROUTE: {
                        final long routeId = ((Route)item.getContent()).getId();
                        HashSet<Long> owners = routeOwners.get(routeId);
                        if (owners != null && (owners.remove(featureId) && owners.size() == 0)) {
                            routeOwners.remove(routeId);
                            removedRouteIds.add(routeId);
                        }
                        break;
                    }
                }
            }
        }

        // The added lists are always empty here, so the condition reduces to having been given at
        // least one post.
        if (listener != null && (addedFeatureIds.size() > 0 || removedFeatureIds.size() > 0)) {
            listener.onFeaturesChanged(
                    addedFeatureIds, addedPointIds,
                    addedDrawingIds, addedRouteIds,
                    removedFeatureIds, removedPointIds,
                    removedDrawingIds, removedRouteIds
            );
        }
    }

    /**
     * Same copy-and-take-last lookup as getLastPinnedId, over the active post ids.
     */
    public Long getLastActiveId() {
        if (activeIds.size() > 0) {
            final ArrayList<Long> tempIds = new ArrayList<>(activeIds);
            return tempIds.get(activeIds.size() - 1);
        }

        return null;
    }

    public void removeHidden(long id) {
        removeHidden(Collections.singletonList(id));
    }

    public void removeHidden(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(ids);

        // The removal event again echoes every id passed, present or not.
        hiddenIds.removeAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onHiddenChanged(addIds, removeIds);
        }
    }

    public Long getLastHiddenId() {
        if (hiddenIds.size() > 0) {
            final ArrayList<Long> tempIds = new ArrayList<>(hiddenIds);
            return tempIds.get(hiddenIds.size() - 1);
        }

        return null;
    }

    /**
     * Adds without clearing; the event lists every id passed, including ones already focused.
     */
    public void addFocused(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>(ids);
        final ArrayList<Long> removeIds = new ArrayList<>();

        focusedIds.addAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onFocusedChanged(addIds, removeIds);
        }
    }

    public boolean isFocused(final long id) {
        return focusedIds.contains(id);
    }

    /**
     * Leaves focused, hidden, active and ownership state untouched; fires up to three events in
     * this order, skipping any set that was already empty.
     */
    public void clearAll() {
        clearSelected();
        clearPinned();
        clearHighlighted();
    }

    public void removeSelected(long id) {
        removeSelected(Collections.singletonList(id));
    }

    /**
     * Each post becomes active and claims each point, drawing and route it contains. Example:
     * adding post 10 with pin 5 creates owners {10} and reports pin 5; adding post 11 with pin 5
     * makes owners {10,11} and reports nothing new for it.
     */
    public void addFeatures(List<GroupPost> features) {
        final ArrayList<Long> addedFeatureIds = new ArrayList<>(features.size());
        final ArrayList<Long> addedPointIds = new ArrayList<>();
        final ArrayList<Long> addedDrawingIds = new ArrayList<>();
        final ArrayList<Long> addedRouteIds = new ArrayList<>();

        final ArrayList<Long> removedFeatureIds = new ArrayList<>();
        final ArrayList<Long> removedPointIds = new ArrayList<>();
        final ArrayList<Long> removedDrawingIds = new ArrayList<>();
        final ArrayList<Long> removedRouteIds = new ArrayList<>();

        for (final GroupPost grPost : features) {
            final long featureId = grPost.getId();
            activeIds.add(featureId);
            // Every post passed is reported as added, even one already active, so the event fires
            // for any non-empty list.
            addedFeatureIds.add(featureId);

            final List<ContentItem> items = grPost.getItems();
            for (final ContentItem item : items) {

                switch (item.getType()) {
                    case POINT: {
                        final long pId = ((Pin)item.getContent()).getId();
                        HashSet<Long> owners = pointOwners.get(pId);
                        if (owners == null) {
                            owners = new HashSet<>();
                            pointOwners.put(pId, owners);
                        }
                        // add returns false when the post already owns this point, so adding the
                        // same post twice does not report the point again; a size of 1 after a
                        // successful add means this post is the first owner.
                        if (owners.add(featureId) && owners.size() == 1) {
                            addedPointIds.add(pId);
                        }
                        break;
                    }

                    case DRAWING: {
                        final long drawingId = ((Drawing)item.getContent()).getId();
                        HashSet<Long> owners = drawingOwners.get(drawingId);
                        if (owners == null) {
                            owners = new HashSet<>();
                            drawingOwners.put(drawingId, owners);
                        }
                        if (owners.add(featureId) && owners.size() == 1) {
                            addedDrawingIds.add(drawingId);
                        }
                        break;
                    }

                    case ROUTE: {
                        final long routeId = ((Route)item.getContent()).getId();
                        HashSet<Long> owners = routeOwners.get(routeId);
                        if (owners == null) {
                            owners = new HashSet<>();
                            routeOwners.put(routeId, owners);
                        }
                        if (owners.add(featureId) && owners.size() == 1) {
                            addedRouteIds.add(routeId);
                        }
                        break;
                    }
                }
            }
        }

        if (listener != null && (addedFeatureIds.size() > 0 || removedFeatureIds.size() > 0)) {
            listener.onFeaturesChanged(
                    addedFeatureIds, addedPointIds,
                    addedDrawingIds, addedRouteIds,
                    removedFeatureIds, removedPointIds,
                    removedDrawingIds, removedRouteIds
            );
        }
    }

    public boolean isHighlighted(final long id) {
        return highlightedIds.contains(id);
    }

    /**
     * Reports the whole previous content as removed; no event fires when the set was already
     * empty.
     */
    public void clearHighlighted() {
        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(highlightedIds);

        highlightedIds.clear();

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onHighlightedChanged(addIds, removeIds);
        }
    }

    /**
     * Adds without clearing and reports every id passed as added, including ones already hidden.
     */
    public void addHidden(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>(ids);
        final ArrayList<Long> removeIds = new ArrayList<>();

        hiddenIds.addAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onHiddenChanged(addIds, removeIds);
        }
    }

    public boolean isPinned(final long id) {
        return pinnedIds.contains(id);
    }

    /**
     * Called by setSelected when needClearPin is true and by clearAll.
     */
    public void clearPinned() {
        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(pinnedIds);

        pinnedIds.clear();

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onPinnedChanged(addIds, removeIds);
        }
    }

    public void removeHighlighted(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(ids);

        // The removal event lists every id passed, not only those that were highlighted.
        highlightedIds.removeAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onHighlightedChanged(addIds, removeIds);
        }
    }

    public boolean hasDrawing(long id) {
        // indexOfKey is non-negative only when the key is present, and empty owner sets are always
        // deleted, so this is true only while some active post contains the drawing.
        return drawingOwners.indexOfKey(id) >= 0;
    }

    /**
     * Called by setHighlighted and setPinned in replace mode and by clearAll, so those calls can
     * fire onSelectedChanged.
     */
    public void clearSelected() {
        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(selectedIds);

        selectedIds.clear();

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onSelectedChanged(addIds, removeIds);
        }
    }

    public void removePinned(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(ids);

        pinnedIds.removeAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onPinnedChanged(addIds, removeIds);
        }
    }

    public boolean hasPoint(long id) {
        return pointOwners.indexOfKey(id) >= 0;
    }

    public void removeSelected(final List<Long> ids) {

        final ArrayList<Long> addIds = new ArrayList<>();
        final ArrayList<Long> removeIds = new ArrayList<>(ids);

        // The removal event lists every id passed, whether it was selected or not.
        selectedIds.removeAll(ids);

        if (listener != null && (addIds.size() > 0 || removeIds.size() > 0)) {
            listener.onSelectedChanged(addIds, removeIds);
        }
    }

    public boolean hasRoute(long id) {
        return routeOwners.indexOfKey(id) >= 0;
    }

    public void addFocused(long id) {
        addFocused(Collections.singletonList(id));
    }

    public void addHidden(long id) {
        addHidden(Collections.singletonList(id));
    }

    public void removeHighlighted(final long id) {
        removeHighlighted(Collections.singletonList(id));
    }

    public void removePinned(long id) {
        removePinned(Collections.singletonList(id));
    }

    public boolean isHidden(long id) {
        return hiddenIds.contains(id);
    }

    // The screens name these sets by what they hold: pins are pinned, routes hidden, drawings
    // focused, posts active (features), members selected; has* is ownership through a feature.

    public boolean isPinShown(long id) {
        return isPinned(id);
    }

    public boolean isPinSelected(long id) {
        return isPinned(id);
    }

    public boolean contains(long id) {
        return isPinned(id);
    }

    public boolean isPinFocused(long id) {
        return hasPoint(id);
    }

    public boolean isPinHighlighted(long id) {
        return hasPoint(id);
    }

    public boolean isPinFeatured(long id) {
        return hasPoint(id);
    }

    /**
     * In replace mode this drops the selection and leaves this pin as the only pinned id.
     */
    public void selectPin(long id) {
        setPinned(id);
    }

    public void deselectPin(long id) {
        removePinned(id);
    }

    public Long getFocusedPinId() {
        return getLastPinnedId();
    }

    public Long getSelectedPinId() {
        return getLastPinnedId();
    }

    public boolean isRouteShown(long id) {
        return isHidden(id);
    }

    public boolean isRouteFocused(long id) {
        return isHidden(id);
    }

    public boolean isRouteSelected(long id) {
        return hasRoute(id);
    }

    public boolean isRouteHighlighted(long id) {
        return hasRoute(id);
    }

    public boolean isRouteFeatured(long id) {
        return hasRoute(id);
    }

    public Long getFocusedRouteId() {
        return getLastHiddenId();
    }

    public Long getSelectedRouteId() {
        return getLastHiddenId();
    }

    public boolean isDrawingShown(long id) {
        return isFocused(id);
    }

    public boolean isDrawingFocused(long id) {
        return isFocused(id);
    }

    public boolean isDrawingSelected(long id) {
        return hasDrawing(id);
    }

    public boolean isDrawingHighlighted(long id) {
        return hasDrawing(id);
    }

    public boolean isDrawingFeatured(long id) {
        return hasDrawing(id);
    }

    /**
     * Adds to the focused set and fires onFocusedChanged, unlike setDrawingHidden.
     */
    public void selectDrawing(long id) {
        addFocused(id);
    }

    /**
     * Passing true adds the id to the focused set and false removes it; no event is fired.
     */
    public void setDrawingHidden(long id, boolean isHidden) {
        setFocused(id, isHidden);
    }

    public Long getFocusedDrawingId() {
        return getLastFocusedId();
    }

    public Long getSelectedDrawingId() {
        return getLastFocusedId();
    }

    public boolean isPostShown(long id) {
        return isActive(id);
    }

    /**
     * Called for a post already shown: it leaves the active features, as a toggle.
     */
    public void selectPost(GroupPost post) {
        // Also releases the post's points, drawings and routes and fires onFeaturesChanged.
        removeFeature(post);
    }

    public Long getFocusedPostId() {
        return getLastActiveId();
    }

    public Long getSelectedPostId() {
        return getLastActiveId();
    }

    public boolean isTracking(long id) {
        return isSelected(id);
    }

    public void track(long id) {
        // Goes through select, so in replace mode tracking one id clears pins, highlights and any
        // other tracked ids.
        select(id);
    }

    public void stopTracking(long id) {
        // Fires onSelectedChanged with this id as removed even when it was not tracked.
        removeSelected(id);
    }
}
