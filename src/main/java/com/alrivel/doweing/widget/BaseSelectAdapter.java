package com.alrivel.doweing.widget;

import android.widget.BaseAdapter;

/**
 * A list adapter whose rows a subclass can make unselectable one by one: a row whose
 * isItemEnabled is false gets no item click or selection highlight from the list.
 */
public abstract class BaseSelectAdapter extends BaseAdapter {

    /**
     * Whether the row at the position reacts to item clicks; every row does unless overridden.
     */
    public boolean isItemEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isItemEnabled(position);
    }
}
