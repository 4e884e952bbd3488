/*
 * Builds DrawingQuery objects through two builders that fill different subsets of the ItemQuery
 * filters. Builder sets owned, timeRange and active, while DrawingQueryBuilder sets owned,
 * timeRange and titles. A filter that neither builder touches stays null, so accepts lets every
 * item through on it.
 */
package com.alrivel.doweing.challenge.filter;

import com.alrivel.doweing.challenge.query.ItemQuery;

/**
 * A query over a group's drawings or challenges: mine only, time range, titles and shown only.
 */
public class DrawingQuery extends ItemQuery {

    public static class Builder {
        /**
         * Created once per builder. build returns this same object every time, so a setter called
         * after build still changes a query already handed out.
         */
        private final DrawingQuery query = new DrawingQuery();

        public Builder setGlobal(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public Builder setTimeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public Builder setIncludeHidden(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public DrawingQuery build() {
            return query;
        }
    }

    public static class DrawingQueryBuilder {
        private final DrawingQuery query = new DrawingQuery();

        public DrawingQueryBuilder overwrite(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public DrawingQueryBuilder timeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        public DrawingQueryBuilder ids(String[] titles) {
            query.titles = titles;
            return this;
        }

        public DrawingQuery build() {
            return query;
        }
    }
}
