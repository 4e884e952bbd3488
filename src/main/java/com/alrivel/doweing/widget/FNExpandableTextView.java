/*
 * Switches a text view between a collapsed form of three lines ending in an ellipsis and an
 * expanded form with no line limit. The field expanded is its only state: setExpanded writes it,
 * applyExpanded turns it into max lines and ellipsize, and a click listener set in the constructor
 * flips it.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that shows its first lines with an ellipsis and all of it once expanded. A tap toggles
 * between the two.
 */
public class FNExpandableTextView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 3;

    private boolean expanded = false;

    public FNExpandableTextView(Context context) {
        this(context, null);
    }

    public FNExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FNExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Applied once here so a new view starts collapsed, before any tap.
        applyExpanded();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        applyExpanded();
    }

    private void applyExpanded() {
        // Integer.MAX_VALUE lifts the line limit, and ellipsize is cleared so no ellipsis is added
        // once all lines show.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
    }
}
