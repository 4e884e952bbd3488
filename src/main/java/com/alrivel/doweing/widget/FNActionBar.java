package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrivel.doweing.R;
import com.alrivel.doweing.account.AccountManager;

import java.util.ArrayList;

/**
 * The app's one action bar, above the screen's main layout (setMainLayout). From top to bottom it
 * holds the bar row (left button, title or editable title, sharing buttons, end images and a
 * right button), a divider, a hint line, the offline line and a container a screen can fill.
 * <p>
 * In cover mode the main layout runs up under the bar, so a map fills the whole screen and the
 * bar floats over it; otherwise the main layout starts below the bar. A style call
 * (setStyle and its other names) starts a new look for the bar: it sets cover mode and the bar's
 * background colour and alpha and clears what the last look showed (title, hint, buttons, end
 * images, editable title, divider, sharing buttons). reset() also clears the container, the new
 * approval dot and the offline line's permission, and turns cover mode off.
 * <p>
 * Sizes are in 1080-wide design pixels and scaled when the bar is built.
 */
public class FNActionBar extends LinearLayout {

    private final AutoScaler scaler;

    private final FrameLayout barLayout;
    private final ImageView leftButton;
    private final LinearLayout titleLayout;
    private final TextView titleText;
    private final TextView subtitleText;
    private final View approveIndicator;
    private final EditText editTitle;
    private final LinearLayout endLayout;
    private final LinearLayout sharingLayout;
    private final ImageView sharingImage;
    private final ImageView stopSharingImage;
    private final LinearLayout endImageLayout;
    private final ImageView rightImage;
    private final TextView rightText;
    private final View divider;
    private final TextView hintText;
    private final TextView offlineText;
    private final FrameLayout container;

    private final ArrayList<ImageView> endImages = new ArrayList<>();
    private TextWatcher editTitleWatcher;
    private View mainLayout;
    private boolean coverMode = false;
    private boolean allowIndicatorShown = false;
    private boolean offline = false;

    public FNActionBar(Context context) {
        this(context, null);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FNActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        scaler = new AutoScaler(context, 1080, 1920, 0);
        int dark = context.getResources().getColor(R.color.dw_gray1);

        barLayout = new FrameLayout(context);
        addView(barLayout, new LayoutParams(LayoutParams.MATCH_PARENT, scaler.scaleDimension(150)));

        leftButton = newImageButton(context);
        barLayout.addView(leftButton, new FrameLayout.LayoutParams(scaler.scaleDimension(110),
                scaler.scaleDimension(110), Gravity.START | Gravity.CENTER_VERTICAL));
        ((FrameLayout.LayoutParams) leftButton.getLayoutParams()).setMarginStart(scaler.scaleDimension(20));

        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(VERTICAL);
        titleText = newText(context, 54, dark);
        titleText.setTypeface(titleText.getTypeface(), android.graphics.Typeface.BOLD);
        titleColumn.addView(titleText);
        subtitleText = newText(context, 36, dark);
        titleColumn.addView(subtitleText);
        titleLayout.addView(titleColumn);
        approveIndicator = new View(context);
        approveIndicator.setBackgroundResource(R.drawable.shape_dot_danger);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(scaler.scaleDimension(24),
                scaler.scaleDimension(24));
        dotParams.setMarginStart(scaler.scaleDimension(12));
        dotParams.gravity = Gravity.TOP;
        titleLayout.addView(approveIndicator, dotParams);
        barLayout.addView(titleLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        editTitle = new EditText(context);
        editTitle.setSingleLine(true);
        editTitle.setBackgroundColor(Color.TRANSPARENT);
        editTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleDimension(50));
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        editParams.setMarginStart(scaler.scaleDimension(150));
        editParams.setMarginEnd(scaler.scaleDimension(150));
        barLayout.addView(editTitle, editParams);

        endLayout = new LinearLayout(context);
        endLayout.setOrientation(HORIZONTAL);
        endLayout.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
        endParams.setMarginEnd(scaler.scaleDimension(20));
        barLayout.addView(endLayout, endParams);

        sharingLayout = new LinearLayout(context);
        sharingLayout.setOrientation(HORIZONTAL);
        sharingLayout.setGravity(Gravity.CENTER_VERTICAL);
        sharingImage = newImageButton(context);
        sharingImage.setImageResource(R.drawable.share_location_animation_list);
        sharingLayout.addView(sharingImage, imageParams());
        stopSharingImage = newImageButton(context);
        stopSharingImage.setImageResource(R.drawable.ic_basic_close_normal);
        sharingLayout.addView(stopSharingImage, imageParams());
        endLayout.addView(sharingLayout);

        endImageLayout = new LinearLayout(context);
        endImageLayout.setOrientation(HORIZONTAL);
        endImageLayout.setGravity(Gravity.CENTER_VERTICAL);
        endLayout.addView(endImageLayout);

        rightImage = newImageButton(context);
        endLayout.addView(rightImage, imageParams());

        rightText = newText(context, 45, dark);
        rightText.setGravity(Gravity.CENTER);
        rightText.setPadding(scaler.scaleDimension(20), 0, scaler.scaleDimension(20), 0);
        endLayout.addView(rightText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.dw_gray6));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, scaler.scaleDimension(3))));

        hintText = newText(context, 40, context.getResources().getColor(R.color.dw_white));
        hintText.setGravity(Gravity.CENTER);
        hintText.setBackgroundColor(context.getResources().getColor(R.color.dw_gray1_op50));
        int hintPadding = scaler.scaleDimension(24);
        hintText.setPadding(hintPadding, hintPadding, hintPadding, hintPadding);
        addView(hintText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        offlineText = newText(context, 40, context.getResources().getColor(R.color.dw_white));
        offlineText.setGravity(Gravity.CENTER);
        offlineText.setBackgroundColor(context.getResources().getColor(R.color.dw_danger));
        offlineText.setPadding(hintPadding, hintPadding / 2, hintPadding, hintPadding / 2);
        offlineText.setText(R.string.msg_no_network);
        addView(offlineText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        container = new FrameLayout(context);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // drawn above the main layout when that runs up under the bar
        setTranslationZ(scaler.scaleDimension(4));
        setOutlineProvider(null);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    applyCoverMode();
                }
            }
        });
        reset();
    }

    private ImageView newImageButton(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = scaler.scaleDimension(10);
        image.setPadding(padding, padding, padding, padding);
        return image;
    }

    private LinearLayout.LayoutParams imageParams() {
        return new LinearLayout.LayoutParams(scaler.scaleDimension(110), scaler.scaleDimension(110));
    }

    private TextView newText(Context context, int designSize, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleDimension(designSize));
        text.setTextColor(color);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    // ---- the main layout and cover mode ----

    /**
     * The view the bar sits above, a sibling after the bar in a vertical LinearLayout.
     */
    public void setMainLayout(View mainLayout) {
        this.mainLayout = mainLayout;
        applyCoverMode();
    }

    public void setCoverMode(boolean coverMode) {
        this.coverMode = coverMode;
        applyCoverMode();
    }

    private void applyCoverMode() {
        if (mainLayout == null || !(mainLayout.getLayoutParams() instanceof MarginLayoutParams)) {
            return;
        }
        MarginLayoutParams params = (MarginLayoutParams) mainLayout.getLayoutParams();
        int topMargin = coverMode && getVisibility() == VISIBLE ? -getHeight() : 0;
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            mainLayout.setLayoutParams(params);
        }
    }

    // ---- showing and hiding the bar ----

    public void show() {
        setVisibility(VISIBLE);
        applyCoverMode();
    }

    public void showBar() {
        show();
    }

    public void showFullBar() {
        show();
    }

    public void showNavigation() {
        show();
    }

    public void apply() {
        show();
    }

    public void update() {
        show();
    }

    public void refresh() {
        show();
    }

    public void hide() {
        setVisibility(GONE);
        applyCoverMode();
    }

    public void hideBar() {
        hide();
    }

    public void collapse() {
        hide();
    }

    // ---- styles and reset ----

    /**
     * Starts a new look: cover mode, the bar's background colour at the given alpha (0..1), and
     * none of the last look's title, hint, buttons, end images, editable title, divider or
     * sharing buttons.
     */
    public void setStyle(boolean coverMode, int color, float alpha) {
        clearContent();
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        barLayout.setBackgroundColor(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
        setCoverMode(coverMode);
    }

    public void setBarColor(boolean coverMode, int color, float alpha) {
        setStyle(coverMode, color, alpha);
    }

    public void setBackground(boolean coverMode, int color, float alpha) {
        setStyle(coverMode, color, alpha);
    }

    public void setBarStyle(boolean coverMode, int color, float alpha) {
        setStyle(coverMode, color, alpha);
    }

    public void setBackgroundEnabled(boolean coverMode, int color) {
        setStyle(coverMode, color, 1f);
    }

    /**
     * Back to an empty white bar below the main layout, with an empty container, no approval dot
     * and no offline line.
     */
    public void reset() {
        setStyle(false, getResources().getColor(R.color.dw_white), 1f);
        container.removeAllViews();
        setNewApproveIndicator(false);
        setAllowIndicatorShown(false);
    }

    public void clear() {
        reset();
    }

    private void clearContent() {
        setTitle("", Gravity.CENTER, null);
        leftButton.setVisibility(GONE);
        leftButton.setOnClickListener(null);
        hideMenu();
        clearHint();
        divider.setVisibility(GONE);
    }

    // ---- the title ----

    public void setTitle(String title, int gravity, OnClickListener listener) {
        setTitle(title, null, getResources().getColor(R.color.dw_gray1), gravity, listener);
    }

    public void setTitleText(String title, int gravity, OnClickListener listener) {
        setTitle(title, gravity, listener);
    }

    public void setCenterTitle(String title, int gravity, OnClickListener listener) {
        setTitle(title, gravity, listener);
    }

    public void setTitle(String title, int color, int gravity, OnClickListener listener) {
        setTitle(title, null, color, gravity, listener);
    }

    /**
     * A title with a second line under it (none when subtitle is null). Gravity.CENTER centres
     * it in the bar; other gravities put it after the left button. A tap calls the listener.
     * The editable title, if shown, goes away.
     */
    public void setTitle(String title, String subtitle, int color, int gravity, OnClickListener listener) {
        editTitle.setVisibility(GONE);
        if (editTitleWatcher != null) {
            editTitle.removeTextChangedListener(editTitleWatcher);
            editTitleWatcher = null;
        }
        titleText.setText(title);
        titleText.setTextColor(color);
        subtitleText.setText(subtitle);
        subtitleText.setTextColor(color);
        subtitleText.setVisibility(subtitle != null ? VISIBLE : GONE);
        titleLayout.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleLayout.getLayoutParams();
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            params.gravity = Gravity.CENTER;
            params.setMarginStart(0);
        } else {
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.setMarginStart(scaler.scaleDimension(150));
        }
        titleLayout.setLayoutParams(params);
        titleLayout.setOnClickListener(listener);
        titleLayout.setClickable(listener != null);
    }

    public void setNewApproveIndicator(boolean visible) {
        approveIndicator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * An editable title in place of the title: the text and its colour, the hint shown while it
     * is empty and the hint's colour, the gravity of the text, and a watcher for changes.
     */
    public void setEditTitle(String text, int textColor, String hint, int hintColor, int gravity,
                             TextWatcher watcher) {
        if (editTitleWatcher != null) {
            editTitle.removeTextChangedListener(editTitleWatcher);
        }
        editTitleWatcher = null;
        editTitle.setText(text);
        editTitle.setTextColor(textColor);
        editTitle.setHint(hint);
        editTitle.setHintTextColor(hintColor);
        editTitle.setGravity(gravity | Gravity.CENTER_VERTICAL);
        editTitle.setVisibility(VISIBLE);
        titleLayout.setVisibility(GONE);
        editTitleWatcher = watcher;
        if (watcher != null) {
            editTitle.addTextChangedListener(watcher);
        }
    }

    public void setEditableTitle(String text, int textColor, String hint, int hintColor, int gravity,
                                 TextWatcher watcher) {
        setEditTitle(text, textColor, hint, hintColor, gravity, watcher);
    }

    public void setSearchField(String text, int textColor, String hint, int hintColor, int gravity,
                               TextWatcher watcher) {
        setEditTitle(text, textColor, hint, hintColor, gravity, watcher);
    }

    public String getEditTitleText() {
        return editTitle.getText() != null ? editTitle.getText().toString() : "";
    }

    public String getEditTitleHintText() {
        return editTitle.getHint() != null ? editTitle.getHint().toString() : "";
    }

    // ---- the left button ----

    public void setLeftButton(int drawableRes, OnClickListener listener) {
        leftButton.setImageResource(drawableRes);
        leftButton.setOnClickListener(listener);
        leftButton.setVisibility(VISIBLE);
    }

    public void setLeftIcon(int drawableRes, OnClickListener listener) {
        setLeftButton(drawableRes, listener);
    }

    /**
     * The back-to-the-map button at the start of the bar, or none.
     */
    public void setStartButton(boolean visible, OnClickListener listener) {
        if (visible) {
            setLeftButton(R.drawable.btn_nav_arrow_left_back, listener);
        } else {
            leftButton.setVisibility(GONE);
            leftButton.setOnClickListener(null);
        }
    }

    // ---- the right button, end images and sharing buttons ----

    /**
     * A text button at the end of the bar, in place of an image right button.
     */
    public void setRightButton(String text, int color, OnClickListener listener) {
        rightImage.setVisibility(GONE);
        rightText.setText(text);
        rightText.setTextColor(color);
        rightText.setOnClickListener(listener);
        rightText.setClickable(listener != null);
        rightText.setVisibility(VISIBLE);
    }

    public void setRightText(String text, int color, OnClickListener listener) {
        setRightButton(text, color, listener);
    }

    /**
     * An image button at the end of the bar, in place of a text right button.
     */
    public void setRightButton(int drawableRes, OnClickListener listener) {
        rightText.setVisibility(GONE);
        rightImage.setImageResource(drawableRes);
        rightImage.setOnClickListener(listener);
        rightImage.setVisibility(VISIBLE);
    }

    public void hideRightButton() {
        rightText.setVisibility(GONE);
        rightText.setOnClickListener(null);
        rightImage.setVisibility(GONE);
        rightImage.setOnClickListener(null);
    }

    /**
     * Adds an image button after the end images already there.
     */
    public void addEndImage(int drawableRes, OnClickListener listener) {
        ImageView image = newImageButton(getContext());
        image.setImageResource(drawableRes);
        image.setOnClickListener(listener);
        endImageLayout.addView(image, imageParams());
        endImages.add(image);
    }

    public void addEndButton(int drawableRes, OnClickListener listener) {
        addEndImage(drawableRes, listener);
    }

    public void setRightIcon(int drawableRes, OnClickListener listener) {
        addEndImage(drawableRes, listener);
    }

    /**
     * The end images in the order they were added (the live list).
     */
    public ArrayList<ImageView> getEndImage() {
        return endImages;
    }

    public void clearEndImages() {
        endImageLayout.removeAllViews();
        endImages.clear();
    }

    /**
     * Removes everything at the end of the bar: end images, right button and sharing buttons.
     */
    public void hideMenu() {
        clearEndImages();
        hideRightButton();
        sharingLayout.setVisibility(GONE);
        stopSharingAnimation();
    }

    /**
     * While the user shares the location with the group, the bar shows a blinking sharing
     * button (calls sharingListener) and a stop button (calls stopListener).
     */
    public void setSharingStyle(boolean visible, long groupId, OnClickListener sharingListener,
                                OnClickListener stopListener) {
        boolean sharing = visible && AccountManager.getInstance().getSharingGroupIds().contains(groupId);
        sharingImage.setOnClickListener(sharingListener);
        sharingImage.setClickable(sharingListener != null);
        stopSharingImage.setOnClickListener(stopListener);
        sharingLayout.setVisibility(sharing ? VISIBLE : GONE);
        Drawable drawable = sharingImage.getDrawable();
        if (sharing && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        } else {
            stopSharingAnimation();
        }
    }

    public void setShareButton(boolean visible, long groupId, OnClickListener sharingListener,
                               OnClickListener stopListener) {
        setSharingStyle(visible, groupId, sharingListener, stopListener);
    }

    public void setGroupActions(boolean visible, long groupId, OnClickListener sharingListener,
                                OnClickListener stopListener) {
        setSharingStyle(visible, groupId, sharingListener, stopListener);
    }

    private void stopSharingAnimation() {
        Drawable drawable = sharingImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    // ---- divider, hint and offline line ----

    public void showDivider() {
        divider.setVisibility(VISIBLE);
    }

    /**
     * The bar of a place search: no right button, a divider above the results.
     */
    public void setSearchMode() {
        hideRightButton();
        showDivider();
    }

    public void hideSearch() {
        setSearchMode();
    }

    public void setHint(String hint) {
        hintText.setText(hint);
        hintText.setVisibility(hint != null && hint.length() > 0 ? VISIBLE : GONE);
    }

    public void clearHint() {
        setHint(null);
    }

    /**
     * Whether the screen lets the offline line show.
     */
    public void setAllowIndicatorShown(boolean allowed) {
        allowIndicatorShown = allowed;
        offlineText.setVisibility(offline && allowIndicatorShown ? VISIBLE : GONE);
    }

    /**
     * The line telling there is no network connection shows while offline is true, on screens
     * that allow it.
     */
    public void showOffline(boolean offline) {
        this.offline = offline;
        setAllowIndicatorShown(allowIndicatorShown);
    }

    // ---- the container ----

    /**
     * A container under the bar for a screen's own views; reset() empties it.
     */
    public ViewGroup getContainer() {
        return container;
    }

    public void clearContainer() {
        container.removeAllViews();
    }
}
