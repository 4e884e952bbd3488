package com.zenlavik.fnmapkit.model;

/**
 * An empty stretch of a line's stroke pattern.
 */
public class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
