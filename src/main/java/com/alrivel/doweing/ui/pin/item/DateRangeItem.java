package com.alrivel.doweing.ui.pin.item;

import java.util.Date;

/**
 * A start and end date pair of the pin form; either may be null while not chosen.
 */
public class DateRangeItem {

    public Date startDate;
    public Date endDate;

    public DateRangeItem(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
