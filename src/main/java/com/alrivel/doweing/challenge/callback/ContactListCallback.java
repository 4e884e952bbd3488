package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Contact;
import java.util.ArrayList;

/**
 * Receives the users the current user can reach (contacts): a null error and the list, or an error
 * and null.
 */
public interface ContactListCallback<T> {
    void onResult(ApiError error, T user, ArrayList<Contact> list);
}
