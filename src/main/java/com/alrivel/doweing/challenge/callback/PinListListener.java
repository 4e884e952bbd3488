package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Chat;
import java.util.ArrayList;

/**
 * Receives the chats (or bulletins) of a group: a null error and the list, or an error and null.
 */
public interface PinListListener<G> {
    void onResult(ApiError error, G group, ArrayList<Chat> list);
}
