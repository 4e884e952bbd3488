package com.zenlavik.fnmapkit.model;

/**
 * A drawn stretch of a line's stroke pattern.
 */
public class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
