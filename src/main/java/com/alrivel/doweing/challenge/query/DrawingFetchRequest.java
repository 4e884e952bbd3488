/*
 * Builds DrawingFetchRequest objects with two builders over the ItemQuery filters. Builder sets
 * owned, timeRange and active, and DrawingFetchRequestBuilder sets owned, timeRange, titles and
 * active. Neither builder sets bounds or flag, so acceptsPlace and acceptsFlag accept everything
 * for these queries.
 */
package com.alrivel.doweing.challenge.query;

/**
 * A query over a group's items as the map's filters set it: mine only, time range, titles and
 * shown only (drafts).
 */
public class DrawingFetchRequest extends ItemQuery {

    public static class Builder {
        /**
         * Each builder holds one query, and build returns that same object, so later setter calls
         * change a query already returned.
         */
        private final DrawingFetchRequest query = new DrawingFetchRequest();

        public Builder setMine(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        /**
         * The value is stored as active. accepts then keeps an item only when its shown flag
         * equals this value, and null keeps every item.
         */
        public Builder setDrafts(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public DrawingFetchRequest build() {
            return query;
        }
    }

    public static class DrawingFetchRequestBuilder {
        private final DrawingFetchRequest query = new DrawingFetchRequest();

        public DrawingFetchRequestBuilder overwrite(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public DrawingFetchRequestBuilder timeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public DrawingFetchRequestBuilder ids(String[] titles) {
            query.titles = titles;
            return this;
        }

        public DrawingFetchRequestBuilder mine(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public DrawingFetchRequest build() {
            return query;
        }
    }
}
