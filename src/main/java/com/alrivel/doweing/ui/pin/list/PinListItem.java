package com.alrivel.doweing.ui.pin.list;

import android.print.PrintAttributes;

import com.alrivel.doweing.challenge.GroupMedia;
import com.alrivel.doweing.page.pin.create.MapPinFactory;
import com.alrivel.doweing.ui.pin.item.ActionItem;
import com.alrivel.doweing.ui.pin.item.DateRangeItem;
import com.alrivel.doweing.ui.pin.item.SpinnerItem;
import com.alrivel.doweing.ui.pin.item.TextInputItem;
import com.alrivel.doweing.ui.pin.item.TitleItem;

/**
 * A row of the pin form list: its kind, the item it shows and its margins (in 1080-wide design
 * pixels; null for none). Rows are compared by reference.
 */
public class PinListItem {

    public enum ItemType {
        TYPE_TITLE,
        TYPE_INPUT,
        TYPE_CLICKED_INPUT,
        TYPE_DROPDOWN,
        TYPE_VOICE,
        TYPE_DATE,
        TYPE_MEDIA,
        TYPE_DIVIDER
    }

    /** The data of divider rows (never null, so every row's data can be compared). */
    private static final Object DIVIDER = new Object();

    public final ItemType type;
    public final Object data;
    public final PrintAttributes.Margins margins;

    private PinListItem(ItemType type, Object data, PrintAttributes.Margins margins) {
        this.type = type;
        this.data = data;
        this.margins = margins;
    }

    /**
     * A row for a TitleItem, TextInputItem, ActionItem, SpinnerItem, DateRangeItem or the voice
     * message state (MapPinFactory).
     */
    public static PinListItem of(Object item, PrintAttributes.Margins margins) {
        ItemType type;
        if (item instanceof TitleItem) {
            type = ItemType.TYPE_TITLE;
        } else if (item instanceof TextInputItem) {
            type = ItemType.TYPE_INPUT;
        } else if (item instanceof ActionItem) {
            type = ItemType.TYPE_CLICKED_INPUT;
        } else if (item instanceof SpinnerItem) {
            type = ItemType.TYPE_DROPDOWN;
        } else if (item instanceof DateRangeItem) {
            type = ItemType.TYPE_DATE;
        } else if (item instanceof MapPinFactory) {
            type = ItemType.TYPE_VOICE;
        } else {
            throw new IllegalArgumentException("no pin form row for " + item);
        }
        return new PinListItem(type, item, margins);
    }

    /** A thumbnail of a photo or video. */
    public static PinListItem ofMedia(GroupMedia media) {
        return new PinListItem(ItemType.TYPE_MEDIA, media, null);
    }

    /** A full-width divider line. */
    public static PinListItem divider() {
        return new PinListItem(ItemType.TYPE_DIVIDER, DIVIDER, null);
    }
}
