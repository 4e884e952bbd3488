/*
 * The Builder writes the inherited owned, timeRange, titles and active fields on one RouteQuery;
 * it has no bounds setter. build returns that same instance each time.
 */
package com.alrivel.doweing.model.query;

import com.alrivel.doweing.challenge.query.ItemQuery;

/**
 * A query over a group's routes: mine only, time range, titles and shown only.
 */
public class RouteQuery extends ItemQuery {

    public static class Builder {
        private final RouteQuery query = new RouteQuery();

        public Builder setGlobal(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public Builder setTags(String[] tags) {
            query.titles = tags;
            return this;
        }

        /**
         * The argument to setIncludeHidden is stored as the active field.
         */
        public Builder setIncludeHidden(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public RouteQuery build() {
            return query;
        }
    }
}
