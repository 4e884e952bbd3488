/*
 * Shows a dialog with no title that the user cannot cancel, whose only content is a square view
 * drawing a percentage as a pie. setPercent clamps the value and hands it to PieView, which stores
 * it and invalidates itself so onDraw repaints: a background circle, a wedge from the top, and the
 * centred "N%" text. setProgress and reset go through setPercent, and the show and hide methods
 * only show or dismiss the dialog.
 */
package com.alrivel.doweing.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.alrivel.doweing.R;

/**
 * A modal progress dialog: a pie that fills clockwise from the top as the percentage grows, with
 * the percentage written in its middle. It cannot be cancelled by the user; the caller dismisses
 * it.
 */
public class PieProgressDialog extends Dialog {

    private final PieView pieView;

    public PieProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        AutoScaler scaler = new AutoScaler(context, 1080, 1920, 0);
        pieView = new PieView(context, scaler.scaleDimension(240));
        setContentView(pieView);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the view's circle visible, without the
            // dialog's default frame around it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Values are clamped to 0..100.
     */
    public void setPercent(int percent) {
        // For example, 150 becomes 100 and -5 becomes 0, so the sweep in onDraw stays within
        // 0..360 degrees.
        pieView.setPercent(Math.max(0, Math.min(100, percent)));
    }

    public void setProgress(int percent) {
        setPercent(percent);
    }

    public void reset() {
        setPercent(0);
    }

    public void showProgress() {
        show();
    }

    public void hideProgress() {
        dismiss();
    }

    public void dismissProgress() {
        dismiss();
    }

    private static class PieView extends View {
        private final int size;
        private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private int percent;

        PieView(Context context, int size) {
            super(context);
            this.size = size;
            backPaint.setColor(context.getResources().getColor(R.color.dw_gray1_op50));
            piePaint.setColor(context.getResources().getColor(R.color.dw_primary));
            textPaint.setColor(context.getResources().getColor(R.color.dw_white));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The text is a fifth of the side, so a 240 px view gets 48 px text.
            textPaint.setTextSize(size / 5f);
        }

        void setPercent(int percent) {
            this.percent = percent;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure specs are ignored, so the view is always size by size pixels, whatever
            // the window offers.
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is inset by 8% of the side on every edge; for a 240 px side that is 19.2
            // px, leaving a diameter of 201.6 px.
            float inset = size * 0.08f;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(bounds, backPaint);
            // Starting at -90 degrees puts the wedge's start at the top, and a positive sweep runs
            // clockwise; 25% gives a 90 degree sweep. useCenter set to true closes the arc through
            // the centre to form a wedge.
            canvas.drawArc(bounds, -90, 360f * percent / 100f, true, piePaint);
            // ascent() is negative and descent() positive, so subtracting half their sum moves the
            // baseline down until the middle of the glyphs sits at half the height.
            float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(percent + "%", getWidth() / 2f, baseline, textPaint);
        }
    }
}
