package com.alrivel.doweing.challenge;

/**
 * A cached model that can be made ready for a screen by re-reading its record; Pin and Group2
 * implement it.
 */
public interface DataModel {

    void prepare();
}
