package com.zenlavik.fnmapkit.model;

/**
 * One step of a line's stroke pattern, with its length in pixels.
 */
public abstract class PatternItem {
    public final float length;

    protected PatternItem(float length) {
        this.length = length;
    }
}
