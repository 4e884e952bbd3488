package com.alrivel.doweing.ui.pin.item;

/**
 * A section title of the pin form, with an optional hint line (null for none).
 */
public class TitleItem {

    public final String title;
    public final String hint;

    public TitleItem(String title, String hint) {
        this.title = title;
        this.hint = hint;
    }
}
