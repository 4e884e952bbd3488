/*
 * Builds NoteQuery objects with owned, timeRange and active set through one builder. Titles,
 * bounds and flag stay null, and build returns the same object each time.
 */
package com.alrivel.doweing.challenge.query;

/**
 * A query over a group's drawings (notes): mine only, time range, shown only.
 */
public class NoteQuery extends ItemQuery {

    public static class NoteQueryBuilder {
        private final NoteQuery query = new NoteQuery();

        public NoteQueryBuilder overwrite(Boolean mineOnly) {
            query.owned = mineOnly;
            return this;
        }

        public NoteQueryBuilder timeRange(long[] timeRange) {
            query.timeRange = timeRange;
            return this;
        }

        /**
         * This setter stores its value in active, not in owned.
         */
        public NoteQueryBuilder mine(Boolean activeOnly) {
            query.active = activeOnly;
            return this;
        }

        public NoteQuery build() {
            return query;
        }
    }
}
