package com.alrivel.doweing.widget.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout with a panel that slides up from its bottom edge over the rest of it.
 * <p>
 * Children: with one child, that child is the panel. With more, the first is the content behind
 * the panel, the second is the panel, and any others are bars laid over the top edge. The panel
 * fills the layout when fully up. The content shows only while the panel is above its collapsed
 * position, in the part the panel leaves uncovered (and moves up by up to the parallax offset as
 * the panel rises); the bars show only while the panel is expanded.
 * <p>
 * Slide offset: 0 is collapsed (only the panel height shows; 0 px shows nothing), 1 expanded
 * (the panel covers the layout), the anchor point anchored, below 0 hidden. States change at once
 * and fire onPanelStateChanged; the panel then moves there in a short animation that reports each
 * step to onPanelSlide. A panel starts hidden.
 * <p>
 * Dragging the drag view (the panel when none is set) moves the panel with the finger; on release
 * it settles in the nearest of collapsed, anchored and expanded, or in the direction of a fling.
 * With sliding over collapse, it can be dragged below collapsed and then hides. An expanded
 * panel whose scrollable view is not at its top lets that view scroll instead of dragging.
 * Touches that miss the panel and the content pass on to the views below the layout.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int SETTLE_DURATION = 250;
    /** Fling speed in pixels per second that decides the settling direction. */
    private static final float MIN_FLING_VELOCITY = 400f;
    /** A release at the last move's position this long after it means the finger had stopped. */
    private static final int STOPPED_TIME = 40;

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private PanelState state = PanelState.HIDDEN;
    private float slideOffset;
    private int panelHeight = 0;
    private float anchorPoint = 1f;
    private int parallaxOffset = 0;
    private int shadowHeight = 0;
    private boolean overlayed = false;
    private boolean slidingOverCollapse = false;
    private View dragView;
    private View scrollableView;
    private boolean laidOut = false;

    private ValueAnimator settleAnimator;
    private final GradientDrawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0x40000000, 0x00000000});

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastY;
    private long lastTime;
    private float velocity;
    private boolean touchOnDragView;
    private boolean dragging;
    private PanelState stateBeforeDrag;
    private float dragStartOffset;
    private float dragStartY;
    private final Rect hitRect = new Rect();

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        slideOffset = hiddenOffset();
        setWillNotDraw(false);
    }

    // ---- children ----

    private View getPanelView() {
        if (getChildCount() == 0) {
            return null;
        }
        return getChildCount() == 1 ? getChildAt(0) : getChildAt(1);
    }

    private View getMainView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---- properties ----

    public PanelState getPanelState() {
        return state;
    }

    /**
     * Moves the panel to the state; DRAGGING is not a target and is ignored.
     */
    public void setPanelState(PanelState newState) {
        if (newState == null || newState == PanelState.DRAGGING) {
            return;
        }
        float target = offsetOf(newState);
        changeState(newState);
        if (laidOut && isShown()) {
            animateTo(target);
        } else {
            cancelSettle();
            setSlideOffset(target);
        }
    }

    /**
     * Opens a hidden panel at its anchor point; a visible panel stays as it is.
     */
    public void show() {
        if (state == PanelState.HIDDEN) {
            setPanelState(PanelState.ANCHORED);
        }
    }

    public void hide() {
        setPanelState(PanelState.HIDDEN);
    }

    public void collapse() {
        setPanelState(PanelState.COLLAPSED);
    }

    public boolean isPanelHidden() {
        return state == PanelState.HIDDEN;
    }

    public boolean isClosed() {
        return isPanelHidden();
    }

    public boolean isExpanded() {
        return state == PanelState.EXPANDED;
    }

    /**
     * The visible height of the collapsed panel, in pixels.
     */
    public void setPanelHeight(int height) {
        if (panelHeight == Math.max(0, height)) {
            return;
        }
        panelHeight = Math.max(0, height);
        if (!isSettling() && !dragging) {
            slideOffset = offsetOf(state);
        }
        requestLayout();
    }

    /**
     * The anchored position as a fraction of the slide range, 0 < anchor <= 1.
     */
    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint <= 0 || anchorPoint > 1 || anchorPoint == this.anchorPoint) {
            return;
        }
        this.anchorPoint = anchorPoint;
        if (state == PanelState.ANCHORED && !isSettling() && !dragging) {
            slideOffset = anchorPoint;
        }
        requestLayout();
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    /**
     * How far, in pixels, the content moves up when the panel is fully up.
     */
    public void setParallaxOffset(int parallaxOffset) {
        if (this.parallaxOffset == parallaxOffset) {
            return;
        }
        this.parallaxOffset = parallaxOffset;
        requestLayout();
    }

    public int getParallaxOffset() {
        return parallaxOffset;
    }

    /**
     * The height of the shadow above the panel's top edge; 0 for none.
     */
    public void setShadowHeight(int shadowHeight) {
        this.shadowHeight = shadowHeight;
        invalidate();
    }

    /**
     * Whether the content reaches under the collapsed panel (true) or ends above it (false).
     */
    public void setOverlayed(boolean overlayed) {
        this.overlayed = overlayed;
        requestLayout();
    }

    /**
     * Whether the panel can be dragged below its collapsed position, to hide.
     */
    public void setSlidingOverCollapse(boolean slidingOverCollapse) {
        this.slidingOverCollapse = slidingOverCollapse;
    }

    public float getSlideOffset() {
        return slideOffset;
    }

    /**
     * The view that starts a drag; null for the whole panel.
     */
    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    /**
     * The scrolling view inside the panel, which keeps its scroll while it is not at its top.
     */
    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void addPanelListener(PanelSlideListener listener) {
        addPanelSlideListener(listener);
    }

    public void removePanelListener(PanelSlideListener listener) {
        removePanelSlideListener(listener);
    }

    public void addSlideListener(PanelSlideListener listener) {
        addPanelSlideListener(listener);
    }

    public void removeSlideListener(PanelSlideListener listener) {
        removePanelSlideListener(listener);
    }

    // ---- offsets and positions ----

    private int slideRange() {
        View panel = getPanelView();
        int panelFull = panel != null && panel.getMeasuredHeight() > 0 ? panel.getMeasuredHeight()
                : getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(1, panelFull - panelHeight);
    }

    private float hiddenOffset() {
        return -(panelHeight + 1) / (float) slideRange();
    }

    private float offsetOf(PanelState target) {
        switch (target) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return anchorPoint;
            case HIDDEN:
                return hiddenOffset();
            case DRAGGING:
                return slideOffset;
            case COLLAPSED:
            default:
                return 0f;
        }
    }

    private int panelTopFor(float offset) {
        return getMeasuredHeight() - getPaddingBottom() - panelHeight - Math.round(offset * slideRange());
    }

    private float offsetForTop(int top) {
        return (getMeasuredHeight() - getPaddingBottom() - panelHeight - top) / (float) slideRange();
    }

    private void changeState(PanelState newState) {
        if (state == newState) {
            return;
        }
        PanelState previous = state;
        state = newState;
        View panel = getPanelView();
        for (PanelSlideListener listener : listenersCopy()) {
            listener.onPanelStateChanged(panel, previous, newState);
        }
        updateChildVisibility();
    }

    private List<PanelSlideListener> listenersCopy() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        // A child waiting for a layout pass is placed by that pass: laying it out here, without
        // measuring it, would drop its pending layout (e.g. a list's new rows).
        boolean pending = false;
        for (int i = 0; i < getChildCount(); i++) {
            pending |= getChildAt(i).isLayoutRequested();
        }
        if (pending) {
            requestLayout();
        } else {
            positionChildren();
        }
        View panel = getPanelView();
        for (PanelSlideListener listener : listenersCopy()) {
            listener.onPanelSlide(panel, offset);
        }
    }

    private void animateTo(final float target) {
        cancelSettle();
        if (slideOffset == target) {
            setSlideOffset(target);
            return;
        }
        settleAnimator = ValueAnimator.ofFloat(slideOffset, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.setInterpolator(new DecelerateInterpolator());
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setSlideOffset(target);
                }
                if (settleAnimator == animation) {
                    settleAnimator = null;
                }
            }
        });
        settleAnimator.start();
    }

    private boolean isSettling() {
        return settleAnimator != null && settleAnimator.isRunning();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        View main = getMainView();
        View panel = getPanelView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE && child != main && child != panel) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int availableWidth = innerWidth - lp.leftMargin - lp.rightMargin;
            int availableHeight = innerHeight - lp.topMargin - lp.bottomMargin;
            if (child == main && !overlayed) {
                availableHeight -= panelHeight;
            }
            child.measure(childSpec(lp.width, availableWidth), childSpec(lp.height, availableHeight));
        }
    }

    private static int childSpec(int size, int available) {
        available = Math.max(0, available);
        if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        if (size == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isSettling() && !dragging) {
            slideOffset = offsetOf(state);
        }
        laidOut = true;
        positionChildren();
    }

    private void positionChildren() {
        View main = getMainView();
        View panel = getPanelView();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + lp.leftMargin;
            int childTop;
            if (child == panel) {
                childTop = panelTopFor(slideOffset);
            } else if (child == main) {
                childTop = top + lp.topMargin - Math.round(parallaxOffset * Math.max(0f, Math.min(1f, slideOffset)));
            } else {
                childTop = top + lp.topMargin;
            }
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
        updateChildVisibility();
        invalidate();
    }

    private void updateChildVisibility() {
        View main = getMainView();
        View panel = getPanelView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == panel) {
                continue;
            }
            boolean visible = child == main ? slideOffset > 0 && state != PanelState.HIDDEN
                    : state == PanelState.EXPANDED;
            int visibility = visible ? VISIBLE : INVISIBLE;
            if (child.getVisibility() != visibility && child.getVisibility() != GONE) {
                child.setVisibility(visibility);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        View panel = getPanelView();
        if (child == getMainView() && panel != null) {
            // the content shows only above the panel
            int save = canvas.save();
            canvas.clipRect(0, 0, getWidth(), panel.getTop());
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(save);
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View panel = getPanelView();
        if (panel != null && shadowHeight > 0 && panel.getTop() < getHeight()) {
            // above the panel's top edge, over the content
            shadowDrawable.setBounds(panel.getLeft(), panel.getTop() - shadowHeight, panel.getRight(), panel.getTop());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        laidOut = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSettle();
        super.onDetachedFromWindow();
    }

    // ---- touch ----

    private boolean isUnder(View view, float x, float y) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        view.getDrawingRect(hitRect);
        try {
            offsetDescendantRectToMyCoords(view, hitRect);
        } catch (IllegalArgumentException notInThisLayout) {
            return false;
        }
        return hitRect.contains((int) x, (int) y);
    }

    private boolean scrollableAtTop() {
        return scrollableView == null || !scrollableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == PanelState.HIDDEN || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTracking(event);
                dragging = false;
                View panel = getPanelView();
                touchOnDragView = isUnder(dragView != null ? dragView : panel, downX, downY);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!touchOnDragView) {
                    return false;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                trackVelocity(event);
                if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
                    return false;
                }
                if (state == PanelState.EXPANDED && isUnder(scrollableView, downX, downY)
                        && (dy < 0 || !scrollableAtTop())) {
                    // the list scrolls: further up, or back towards its top
                    return false;
                }
                beginDrag();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == PanelState.HIDDEN || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTracking(event);
                touchOnDragView = isUnder(dragView != null ? dragView : getPanelView(), downX, downY);
                // touches outside the panel go on to the views below this layout
                return touchOnDragView;
            case MotionEvent.ACTION_MOVE:
                if (!touchOnDragView) {
                    return false;
                }
                trackVelocity(event);
                if (!dragging) {
                    if (Math.abs(event.getY() - downY) <= touchSlop) {
                        return true;
                    }
                    beginDrag();
                }
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getY() != lastY || event.getEventTime() - lastTime > STOPPED_TIME) {
                        trackVelocity(event);
                    }
                    endDrag();
                }
                touchOnDragView = false;
                return true;
            default:
                return dragging;
        }
    }

    private void startTracking(MotionEvent event) {
        lastY = event.getY();
        lastTime = event.getEventTime();
        velocity = 0;
    }

    private void trackVelocity(MotionEvent event) {
        long dt = event.getEventTime() - lastTime;
        if (dt > 0) {
            velocity = (event.getY() - lastY) * 1000f / dt;
        }
        lastY = event.getY();
        lastTime = event.getEventTime();
    }

    private void beginDrag() {
        dragging = true;
        cancelSettle();
        stateBeforeDrag = state;
        dragStartOffset = slideOffset;
        dragStartY = lastY;
        changeState(PanelState.DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void dragTo(float y) {
        int startTop = panelTopFor(dragStartOffset);
        float offset = offsetForTop(Math.round(startTop + (y - dragStartY)));
        float lowest = slidingOverCollapse ? hiddenOffset() : 0f;
        setSlideOffset(Math.max(lowest, Math.min(1f, offset)));
    }

    private void endDrag() {
        dragging = false;
        PanelState target;
        if (slidingOverCollapse && slideOffset < 0) {
            target = velocity < -MIN_FLING_VELOCITY ? PanelState.COLLAPSED : PanelState.HIDDEN;
        } else if (velocity < -MIN_FLING_VELOCITY) {
            // flung up: the next stop above
            target = slideOffset < anchorPoint && anchorPoint < 1f ? PanelState.ANCHORED : PanelState.EXPANDED;
        } else if (velocity > MIN_FLING_VELOCITY) {
            // flung down: the next stop below
            target = slideOffset > anchorPoint && anchorPoint < 1f ? PanelState.ANCHORED : PanelState.COLLAPSED;
        } else {
            target = nearestState();
        }
        if (target == null) {
            target = stateBeforeDrag != null ? stateBeforeDrag : PanelState.COLLAPSED;
        }
        setPanelState(target);
    }

    private PanelState nearestState() {
        PanelState best = PanelState.COLLAPSED;
        float bestDistance = Math.abs(slideOffset);
        if (anchorPoint < 1f && Math.abs(slideOffset - anchorPoint) < bestDistance) {
            best = PanelState.ANCHORED;
            bestDistance = Math.abs(slideOffset - anchorPoint);
        }
        if (Math.abs(slideOffset - 1f) < bestDistance) {
            best = PanelState.EXPANDED;
        }
        return best;
    }

    // ---- saved state ----

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState saved = new SavedState(super.onSaveInstanceState());
        saved.panelState = state == PanelState.DRAGGING
                ? (stateBeforeDrag != null ? stateBeforeDrag : PanelState.COLLAPSED) : state;
        return saved;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState saved = (SavedState) state;
            super.onRestoreInstanceState(saved.getSuperState());
            if (saved.panelState != null) {
                setPanelState(saved.panelState);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    static class SavedState extends BaseSavedState {
        PanelState panelState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            String name = in.readString();
            panelState = name != null ? PanelState.valueOf(name) : null;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(panelState != null ? panelState.name() : null);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
