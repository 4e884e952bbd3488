/*
 * Builds MediaQuery objects whose only filters are owned, timeRange and titles. MediaQueryBuilder
 * wraps a Builder and forwards each call, so both builders produce the same query, and active,
 * bounds and flag stay null.
 */
package com.alrivel.doweing.challenge.query;

/**
 * A query over a group's posts (media): mine only, time range and titles.
 */
public class MediaQuery extends ItemQuery {

    public static class Builder {
        private final MediaQuery query = new MediaQuery();

        public Builder setGlobal(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        /**
         * Tags are stored as titles, so accepts keeps an item whose title contains one of them,
         * ignoring case. For example, {"Lake"} keeps the title "Sunset at the lake".
         */
        public Builder setTags(String[] tags) {
            query.titles = tags;
            return this;
        }

        public MediaQuery build() {
            return query;
        }
    }

    public static class MediaQueryBuilder {
        private final Builder builder = new Builder();

        public MediaQueryBuilder overwrite(Boolean mineOnly) {
            builder.setGlobal(mineOnly);
            return this;
        }

        public MediaQueryBuilder timeRange(long[] timeRange) {
            builder.setTimeRange(timeRange);
            return this;
        }

        public MediaQueryBuilder ids(String[] titles) {
            builder.setTags(titles);
            return this;
        }

        public MediaQuery build() {
            return builder.build();
        }
    }
}
