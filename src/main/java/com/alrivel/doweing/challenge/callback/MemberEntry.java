package com.alrivel.doweing.challenge.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.challenge.Challenge;
import java.util.ArrayList;

/**
 * Receives the challenges of a group: a null error and the list, or an error and null.
 */
public interface MemberEntry<G> {
    void onResult(ApiError error, G group, ArrayList<Challenge> list);
}
