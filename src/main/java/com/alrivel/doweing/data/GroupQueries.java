package com.alrivel.doweing.data;

/**
 * Holder of the group query the map screen splits its items with.
 */
public class GroupQueries {

    /**
     * A query over a group's chats: enabled true asks for the bulletins, false for the plain chats.
     */
    public static class GroupQuery extends com.alrivel.doweing.challenge.query.GroupQuery {

        public static class GroupQueryBuilder {
            private Boolean enabled;

            public GroupQueryBuilder setEnabled(Boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public GroupQuery build() {
                GroupQuery query = new GroupQuery();
                query.flag = enabled;
                return query;
            }
        }
    }
}
