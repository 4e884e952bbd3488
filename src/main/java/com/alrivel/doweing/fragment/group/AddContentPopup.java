/*
 * Builds the post editor's "add content" sheet as a vertical LinearLayout of text rows, made in
 * code rather than from a layout file. The first row is a gray header with no click handler. Each
 * row after it closes the sheet and then calls one Listener method. The last row, cancel, only
 * closes the sheet. The whole sheet is passed to AutoScaler before it becomes the popup's content.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.widget.AutoScaler;

/**
 * The post editor's "add content" sheet: the kinds of block a post can get (title, text, pin,
 * route, drawing, photos and videos, video link). Picking one closes the sheet and tells the
 * listener. The caller shows it with showAtLocation.
 */
public class AddContentPopup extends PopupWindow {

    /**
     * One method per pickable row. Each is called after the sheet has already been dismissed.
     */
    public interface Listener {
        void onTitle();

        void onBody();

        void onPin();

        void onRoute();

        void onDrawing();

        void onMedia();

        void onYoutube();
    }

    public AddContentPopup(Context context, final Listener listener) {
        super(context);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(context.getResources().getColor(R.color.dw_white));
        sheet.setPadding(0, 20, 0, 20);

        // The int color argument picks the static entry overload, so this header gets no click
        // listener and tapping it neither closes the sheet nor calls anything.
        TextView title = entry(context, R.string.label_add_content, R.color.dw_gray4);
        sheet.addView(title);
        sheet.addView(entry(context, R.string.basic_title, new Runnable() {
            @Override
            public void run() {
                listener.onTitle();
            }
        }));
        sheet.addView(entry(context, R.string.basic_body, new Runnable() {
            @Override
            public void run() {
                listener.onBody();
            }
        }));
        sheet.addView(entry(context, R.string.title_chat_tool_box_pin, new Runnable() {
            @Override
            public void run() {
                listener.onPin();
            }
        }));
        sheet.addView(entry(context, R.string.point_route_title, new Runnable() {
            @Override
            public void run() {
                listener.onRoute();
            }
        }));
        sheet.addView(entry(context, R.string.group_filter_show_drawing, new Runnable() {
            @Override
            public void run() {
                listener.onDrawing();
            }
        }));
        sheet.addView(entry(context, R.string.point_media_title, new Runnable() {
            @Override
            public void run() {
                listener.onMedia();
            }
        }));
        sheet.addView(entry(context, R.string.label_paste_a_video_link, new Runnable() {
            @Override
            public void run() {
                listener.onYoutube();
            }
        }));
        // The empty action means tapping cancel only runs the row's dismiss().
        sheet.addView(entry(context, R.string.confirm_cancel, new Runnable() {
            @Override
            public void run() {
            }
        }));
        // Sizes below and in entry are raw pixels. The sheet is handed to AutoScaler with 1080,
        // 1920 and 0 only after every row has been added.
        new AutoScaler(context, 1080, 1920, 0).scaleView(sheet);

        setContentView(sheet);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // With the popup focusable and touchable outside, a tap outside the sheet closes it like
        // cancel. The transparent ColorDrawable (color 0) gives the window the background that
        // PopupWindow uses for that.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.popup_animation);
    }

    /**
     * A row of the sheet; tapping it closes the sheet, then runs the action.
     */
    private TextView entry(Context context, int textRes, final Runnable action) {
        TextView view = entry(context, textRes, R.color.dw_primary);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the sheet is already closed when the listener's method
                // runs.
                dismiss();
                action.run();
            }
        });
        return view;
    }

    private static TextView entry(Context context, int textRes, int colorRes) {
        TextView view = new TextView(context);
        // COMPLEX_UNIT_PX makes 44 a pixel size rather than sp, matching the pixel paddings.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        view.setTextColor(context.getResources().getColor(colorRes));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 36, 0, 36);
        view.setText(textRes);
        return view;
    }
}
