package com.alrivel.doweing.ui.pin.item;

/**
 * A text field of the pin form. maxLength is the most characters allowed, -1 for no limit. A
 * playable field (the text-to-speech text) has its text played as speech; loading is true while
 * that speech is being fetched.
 */
public class TextInputItem {

    public String text;
    public final String hint;
    public final int maxLength;
    public final boolean multiline;
    public final boolean playable;
    public boolean loading;

    public TextInputItem(String text, String hint, int maxLength, boolean multiline, boolean playable) {
        this.text = text != null ? text : "";
        this.hint = hint;
        this.maxLength = maxLength;
        this.multiline = multiline;
        this.playable = playable;
        this.loading = false;
    }
}
