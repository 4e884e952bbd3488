package com.alrivel.doweing.ui.bulletin.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;

/**
 * The bulletin bar the map screens put into the action bar: the first line of the newest
 * bulletin. Tapping it tells the listener (the screen then opens the bulletin list). Minimized,
 * the bar hides its content and the screen shows its bulletin-board button instead.
 */
public class BulletinPanel extends LinearLayout {

    public interface BottomSheetClickListener {
        void onClick(View view);
    }

    private TextView titleText;
    private ImageView icon;
    private boolean minimized;
    private BottomSheetClickListener listener;

    public BulletinPanel(Context context) {
        super(context);
        init();
    }

    public BulletinPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(30, 10, 30, 10);

        icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.lbl_news);
        addView(icon, new LayoutParams(90, 90));

        titleText = new TextView(getContext());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        titleText.setTextColor(getResources().getColor(R.color.dw_gray1));
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = 20;
        addView(titleText, titleParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
            }
        });
    }

    public void setListener(BottomSheetClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Minimized, the bar keeps its place but shows nothing and takes no taps.
     */
    public void setMinimize(boolean minimize) {
        minimized = minimize;
        int visibility = minimize ? GONE : VISIBLE;
        icon.setVisibility(visibility);
        titleText.setVisibility(visibility);
        setClickable(!minimize);
    }

    /**
     * Whether the bar shows its content (it is not minimized).
     */
    public boolean isExpanded() {
        return !minimized;
    }

    /**
     * Whether the bar has a bulletin to show.
     */
    public boolean hasBulletins() {
        return titleText.getText().length() > 0;
    }
}
