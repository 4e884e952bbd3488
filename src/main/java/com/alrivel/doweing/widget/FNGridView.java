package com.alrivel.doweing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView whose height can follow its width (setSideRatio) and whose row gap can be set like a
 * list's divider height.
 */
public class FNGridView extends GridView {

    private float sideRatio = 0f;

    public FNGridView(Context context) {
        super(context);
    }

    public FNGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height = width x ratio; 0 or less measures the grid as usual.
     */
    public void setSideRatio(float ratio) {
        sideRatio = ratio;
        requestLayout();
    }

    /**
     * The vertical gap between rows, in pixels.
     */
    public void setDividerHeight(int height) {
        setVerticalSpacing(height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sideRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * sideRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
