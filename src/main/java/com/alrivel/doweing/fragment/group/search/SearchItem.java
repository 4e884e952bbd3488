package com.alrivel.doweing.fragment.group.search;

/**
 * An entry of the post map's search lists (the lists are kept but not filled).
 */
public class SearchItem {
}
