package com.zenlavik.fnmapkit.quadtree;

import com.zenlavik.fnmapkit.geometry.Bounds;
import com.zenlavik.fnmapkit.geometry.PointD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Point quadtree. A leaf node splits into four quadrants once it holds more than 50 items,
 * down to a depth of 40.
 */
public class QuadTree<T extends QuadTree.Positioned> {
    /**
     * The root is depth 0 and each split adds one. Nodes at depth 40 never split.
     */
    private final int depth;
    private final Bounds bounds;

    // Leaf node until split, so no children yet
    private List<QuadTree<T>> children = null;

    // Items held by this node while it is a leaf
    private Set<T> items;

    /**
     * Bounds take minX, maxX, minY, maxY in that order, not x/y pairs.
     */
    public QuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    private QuadTree(Bounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Inserts an item based on given coordinates into current QuadTree node.
     * <p>
     * Will propagate item down to leaf node.
     *
     * @param x    x-coordinate
     * @param y    y-coordinate
     * @param item item to add
     */
    private void insertAt(double x, double y, T item) {
        if (children != null) {
            // Determine correct quadrant, then stick item in respective slot
            Bounds b = bounds;
            // Child index: 0 = low x/low y, 1 = high x/low y, 2 = low x/high y, 3 = high x/high y.
            // This must match the order split() adds children. A point exactly on midX or midY
            // goes to the higher side.
            children.get(y < b.midY
                    ? x < b.midX ? 0 : 1
                    : x < b.midX ? 2 : 3)
                    .insertAt(x, y, item);
            return;
        }

        if (items == null) {
            items = new HashSet<>();
        }
        items.add(item);
        // At depth 40 a leaf keeps growing without limit, for example with many items at one
        // position. An item equal to one already in the set is not added twice.
        if (items.size() > 50 && depth < 40) {
            // if > 50 items in node and tree depth < 40, split further
            split();
        }
    }

    /**
     * Collects all items below current node that are within the given rect.
     *
     * @param bounds Rectangle that items must all reside within
     * @param result Collection of items
     */
    private void collectIn(Bounds bounds, Collection<T> result) {
        // Early out if our own node doesn't intersect given bounds
        if (!this.bounds.intersects(bounds)) {
            // Nodes that do not intersect the query are skipped, and so is everything below them.
            return;
        }

        if (children != null) {
            for (QuadTree<T> child : children) {
                // Found children, get contents and add
                child.collectIn(bounds, result);
            }
        } else if (items != null) {
            // Check if given bounds actually *contains* node
            if (bounds.contains(this.bounds)) {
                // Given bounds fully contain current node, so don't do per item checking and just add all
                result.addAll(items);
            } else {
                for (T item : items) {
                    // Node only partly covered, so do per item checking
                    if (bounds.contains(item.getPosition())) {
                        result.add(item);
                    }
                }
            }
        }
    }

    /**
     * Clear all items in current node and nodes further down the line.
     */
    public void clear() {
        // Dropping the children discards every item below this node. A split node already has
        // items set to null, so only a leaf keeps its emptied set.
        children = null;
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Inserts an new item based on its PointD coordinates.
     *
     * @param item the item to insert
     */
    public void insert(T item) {
        PointD p = item.getPosition();

        // Items outside the root bounds are dropped silently, and no error is raised.
        if (bounds.contains(p.x, p.y)) {
            insertAt(p.x, p.y, item);
        }
    }

    /**
     * Retrieves all elements in current node based on given frame.
     *
     * @param bounds rectangle to find elements in
     * @return collection of elements, possibly empty
     */
    public Collection<T> search(Bounds bounds) {
        // Each call returns a new list. Every item sits in one leaf only, so it appears at most
        // once.
        Collection<T> result = new ArrayList<>();
        collectIn(bounds, result);
        return result;
    }

    /**
     * Splits current quadtree node into four children, each covering a quadrant of the parent.
     * All items stored within the current node are transferred into the children.
     */
    private void split() {
        // Children must exist before the items are reinserted, so that insertAt routes each item
        // down instead of back into this node.
        children = new ArrayList<>(4);
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));

        Set<T> oldItems = items;
        // Self no longer needs items
        items = null;
        // Propagate
        for (T item : oldItems) {
            // A child can split again here if more than 50 items fall into the same quadrant.
            insertAt(item.getPosition().x, item.getPosition().y, item);
        }
    }

    /**
     * Removes an item from current QuadTree node, if possible.
     * Will propagate request through QuadTree's inner nodes down to the leaf node.
     *
     * @param x    x-coordinate of item to remove
     * @param y    y-coordinate of item to remove
     * @param item The item to remove
     * @return <code>true</code> iff item has been successfully removed
     */
    private boolean removeAt(double x, double y, T item) {
        // The item's current position picks the path. If the position changed since insert, the
        // search reaches another leaf and returns false. Emptied leaves are never merged back.
        if (children != null) {
            // propagate
            Bounds b = bounds;
            return children.get(y < b.midY
                    ? x < b.midX ? 0 : 1
                    : x < b.midX ? 2 : 3)
                    .removeAt(x, y, item);
        }
        if (items == null) {
            return false;
        }
        // Leaf-node removal
        return items.remove(item);
    }

    /**
     * Removes an item from tree, based on its PointD position.
     *
     * @param item the item to be removed
     * @return <code>true</code> iff the item has been removed
     */
    public boolean remove(T item) {
        PointD p = item.getPosition();

        if (bounds.contains(p.x, p.y)) {
            return removeAt(p.x, p.y, item);
        }
        return false;
    }

    /**
     * Interface that holds a PointD coordinate to be registered in QuadTrees.
     */
    public interface Positioned {
        /**
         * Must return the same coordinates from insert until remove, or the item cannot be
         * removed.
         */
        PointD getPosition();
    }
}
