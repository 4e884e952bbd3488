package com.alrivel.doweing.challenge;

/**
 * A cached model that can re-read its record; Member implements it.
 */
public interface Updatable {

    void update();
}
