package com.alrivel.doweing.fragment.group.item;

/**
 * A filter chip of the media panel: a text filter (its title is the tag) or a date range filter
 * (start and end times in milliseconds). A chip can be checked, and a chip that is not enabled is
 * set by the app rather than by a tap.
 */
public class FilterItem {

    public enum FilterType {
        TYPE_TEXT,
        TYPE_DATE
    }

    private final String title;
    private final FilterType filterType;
    private final long startTime;
    private final long endTime;
    private boolean checked;
    private final boolean enabled;

    public FilterItem(String title, boolean checked, boolean enabled) {
        this.title = title;
        this.filterType = FilterType.TYPE_TEXT;
        this.startTime = -1;
        this.endTime = -1;
        this.checked = checked;
        this.enabled = enabled;
    }

    public FilterItem(String title, long startTime, long endTime, boolean checked, boolean enabled) {
        this.title = title;
        this.filterType = FilterType.TYPE_DATE;
        this.startTime = startTime;
        this.endTime = endTime;
        this.checked = checked;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return getTitle();
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public FilterType getType() {
        return getFilterType();
    }

    /** The range start of a date filter, -1 for a text filter. */
    public long getStartTime() {
        return startTime;
    }

    public long getStart() {
        return getStartTime();
    }

    /** The range end of a date filter, -1 for a text filter. */
    public long getEndTime() {
        return endTime;
    }

    public long getEnd() {
        return getEndTime();
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return isChecked();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
