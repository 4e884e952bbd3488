package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that can hand out the row view shown for an adapter position.
 */
public class FNListView extends ListView {

    public FNListView(Context context) {
        super(context);
    }

    public FNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The row view of the adapter position, or null while that row is not on screen.
     */
    public View getChildView(int position) {
        int index = position - getFirstVisiblePosition();
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return getChildAt(index);
    }
}
