package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.MemberProfile;
import java.util.ArrayList;

/**
 * Receives the members of the current group: a null error and the list, or an error and null.
 */
public interface OnGroupLoadedCallback {
    void onGroupLoaded(ApiError error, ArrayList<MemberProfile> members);
}
