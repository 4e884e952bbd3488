package com.alrivel.doweing.ui.pin.item;

import android.widget.ArrayAdapter;

/**
 * A drop-down of the pin form: its choices and the index of the chosen one.
 */
public class SpinnerItem {

    public final ArrayAdapter<String> adapter;
    public int selectedIndex;

    public SpinnerItem(ArrayAdapter<String> adapter, int selectedIndex) {
        this.adapter = adapter;
        this.selectedIndex = selectedIndex;
    }
}
