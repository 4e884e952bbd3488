/*
 * The Builder writes the inherited fields owned, timeRange, bounds and titles on one PinQuery, and
 * build returns that same instance each time. Setters called after build therefore still change
 * the returned query.
 */
package com.alrivel.doweing.model.query;

import com.alrivel.doweing.challenge.query.ItemQuery;
import com.zenlavik.fnmapkit.model.LatLngBounds;

/**
 * A query over a group's pins: mine only, time range, the visible bounds and titles.
 */
public class PinQuery extends ItemQuery {

    public static class Builder {
        private final PinQuery query = new PinQuery();

        /**
         * The argument to setGlobal is stored as the owned field, and a null leaves owned null.
         */
        public Builder setGlobal(Boolean mineOnly) {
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
         * The tags passed in are stored in the titles field.
         */
        public Builder setTags(String[] tags) {
            query.titles = tags;
            return this;
        }

        public PinQuery build() {
            return query;
        }
    }
}
