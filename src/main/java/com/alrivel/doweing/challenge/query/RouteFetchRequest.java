/*
 * Builds RouteFetchRequest objects with two builders over the ItemQuery filters. Builder sets
 * owned, timeRange, titles and active, while RouteFetchRequestBuilder sets owned, timeRange,
 * titles and bounds. Only the second builder can restrict by place, and only the first by shown
 * state.
 */
package com.alrivel.doweing.challenge.query;

import com.zenlavik.fnmapkit.model.LatLngBounds;

/**
 * A query over a group's items as the map's filters set it: mine only, time range, titles, the
 * visible bounds and shown only (drafts).
 */
public class RouteFetchRequest extends ItemQuery {

    public static class Builder {
        /**
         * Each builder owns one query and build returns it unchanged, so setters called after
         * build still alter it.
         */
        private final RouteFetchRequest query = new RouteFetchRequest();

        public Builder setMine(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public Builder setIds(String[] titles) {
            query.titles = titles;
            return this;
        }

        public Builder setDrafts(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public RouteFetchRequest build() {
            return query;
        }
    }

    public static class RouteFetchRequestBuilder {
        private final RouteFetchRequest query = new RouteFetchRequest();

        public RouteFetchRequestBuilder overwrite(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public RouteFetchRequestBuilder timeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        /**
         * acceptsPlace wraps each item's coordinates in a GeoPoint and asks these bounds whether
         * they contain it. Left null, every place passes.
         */
        public RouteFetchRequestBuilder bounds(LatLngBounds bounds) {
            query.bounds = bounds;
            return this;
        }

        public RouteFetchRequestBuilder ids(String[] titles) {
            query.titles = titles;
            return this;
        }

        public RouteFetchRequest build() {
            return query;
        }
    }
}
