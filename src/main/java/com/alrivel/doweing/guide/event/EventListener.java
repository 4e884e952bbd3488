package com.alrivel.doweing.guide.event;

/**
 * Told when a guide step is done: guide is the guide's number, step the step that was shown.
 */
public interface EventListener {
    void onEvent(int guide, int step);
}
