package com.alrivel.doweing.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that shows its whole text while it has focus and, without focus, only as many
 * lines as the line range allows, the last one ending in an ellipsis. getFullText always gives
 * the whole text.
 */
public class EllipsizingEditText extends AppCompatEditText {

    /**
     * A focus listener for this field; when it runs, getFullText already holds the edited text.
     */
    public interface FocusListener extends View.OnFocusChangeListener {
    }

    // no initializers: TextView's constructor already calls setText
    private CharSequence fullText;
    private boolean showingShortText;
    private int maxLines;

    public EllipsizingEditText(Context context) {
        super(context);
    }

    public EllipsizingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The field is at least minLines and at most maxLines high; the text is cut at maxLines
     * while the field has no focus.
     */
    public void setLineRange(int minLines, int maxLines) {
        this.maxLines = maxLines;
        setMinLines(minLines);
        setMaxLines(maxLines);
        showShortText();
    }

    public String getFullText() {
        if (hasFocus() || fullText == null) {
            return getText() != null ? getText().toString() : "";
        }
        return fullText.toString();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!showingShortText) {
            fullText = text;
        }
        super.setText(text, type);
        if (!showingShortText && fullText != null && !hasFocus()) {
            post(new Runnable() {
                @Override
                public void run() {
                    showShortText();
                }
            });
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            showingShortText = true;
            setText(fullText);
            showingShortText = false;
            setSelection(length());
        } else {
            fullText = getText() != null ? getText().toString() : "";
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            showShortText();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        if (hasFocus() || fullText == null) {
            return super.onSaveInstanceState();
        }
        CharSequence shown = getText();
        showingShortText = true;
        super.setText(fullText, BufferType.EDITABLE);
        Parcelable state = super.onSaveInstanceState();
        super.setText(shown, BufferType.EDITABLE);
        showingShortText = false;
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            showShortText();
        }
    }

    private void showShortText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (hasFocus() || fullText == null || width <= 0 || maxLines <= 0) {
            return;
        }
        StaticLayout layout = new StaticLayout(fullText, getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        CharSequence shown = fullText;
        if (layout.getLineCount() > maxLines) {
            int lastLineStart = layout.getLineStart(maxLines - 1);
            CharSequence lastLine = TextUtils.ellipsize(fullText.subSequence(lastLineStart, fullText.length())
                    .toString().replace('\n', ' '), getPaint(), width, TextUtils.TruncateAt.END);
            shown = TextUtils.concat(fullText.subSequence(0, lastLineStart), lastLine);
        }
        showingShortText = true;
        super.setText(shown, BufferType.EDITABLE);
        showingShortText = false;
    }
}
