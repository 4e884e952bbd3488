package com.alrivel.doweing.challenge.type;

/**
 * Kind of one block of a group post (ContentItem): a title, a body text, a pin, a route, a
 * drawing, a list of blocks, a picture (inside a list), a YouTube video, or a reference to a
 * pin / route / drawing that could not be found (ERROR).
 */
public enum ContentType {
    TITLE, BODY, POINT, ROUTE, DRAWING, ARRAY, MEDIA, YOUTUBE, ERROR
}
