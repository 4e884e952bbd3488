package com.alrivel.doweing.challenge;

/**
 * Another name for a user (a contact of the current user); GroupInfo implements it.
 */
public interface Contact {

    long getId();

    String getName();
}
