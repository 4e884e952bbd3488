/*
 * The Builder writes the inherited query fields owned, timeRange, bounds and titles on one
 * PinFetchRequest, and build returns that same object each time. Setters called after build
 * therefore still change a query that was already returned.
 */
package com.alrivel.doweing.model.query;

import com.alrivel.doweing.challenge.query.ItemQuery;
import com.zenlavik.fnmapkit.model.LatLngBounds;

/**
 * A query over a group's pins: mine only, time range, the visible bounds and titles.
 */
public class PinFetchRequest extends ItemQuery {

    public static class Builder {
        private final PinFetchRequest query = new PinFetchRequest();

        public Builder setMine(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public Builder setBounds(LatLngBounds bounds) {
            query.bounds = bounds;
            return this;
        }

        /**
         * The array passed to setIds is stored in the titles field.
         */
        public Builder setIds(String[] titles) {
            query.titles = titles;
            return this;
        }

        public PinFetchRequest build() {
            return query;
        }
    }
}
