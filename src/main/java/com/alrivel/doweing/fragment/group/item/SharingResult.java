/*
 * Holds either a success, carrying a member, a checked flag and a distance, or an error carrying
 * only its message, with point null, checked false and distance 0.
 */
package com.alrivel.doweing.fragment.group.item;

import com.alrivel.doweing.challenge.Member;

public class SharingResult {
    public final boolean hasError;
    public final String errorMessage;
    public final Member point;
    public final boolean checked;
    public final float distance;

    public SharingResult(Member point, boolean checked, float distance, boolean suppress) {
        this.hasError = false;
        this.errorMessage = null;
        this.point = point;
        this.checked = checked;
        this.distance = distance;
    }

    public SharingResult(String errorMessage) {
        this.hasError = true;
        this.errorMessage = errorMessage;
        this.point = null;
        this.checked = false;
        this.distance = 0;
    }
}
