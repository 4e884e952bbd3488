package com.alrivel.doweing.ui.pin.item;

/**
 * A tappable row of the pin form: a label with an icon at its end (e.g. an arrow or a remove
 * cross), or a label with a status text in a colour. iconRes is 0 and status null where unused.
 */
public class ActionItem {

    public String label;
    public final int iconRes;
    public final String status;
    public final int statusColor;

    public ActionItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
        this.status = null;
        this.statusColor = 0;
    }

    public ActionItem(String label, String status, int statusColor) {
        this.label = label;
        this.iconRes = 0;
        this.status = status;
        this.statusColor = statusColor;
    }
}
