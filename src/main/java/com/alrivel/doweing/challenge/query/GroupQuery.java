package com.alrivel.doweing.challenge.query;

/**
 * A query with the chat flag: true asks for the group's bulletins, false for its plain chats.
 * The builders name the flag differently; each name sets the same flag.
 */
public class GroupQuery extends ItemQuery {

    public static class Builder {
        private Boolean flag;

        public Builder setFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder setBulletin(Boolean bulletin) {
            return setFlag(bulletin);
        }

        public Builder setHidden(Boolean hidden) {
            return setFlag(hidden);
        }

        public GroupQuery build() {
            GroupQuery query = new GroupQuery();
            query.flag = flag;
            return query;
        }
    }

    public static class GroupQueryBuilder {
        private Boolean flag;

        public GroupQueryBuilder setArchived(Boolean archived) {
            this.flag = archived;
            return this;
        }

        public GroupQueryBuilder setCollection(Boolean collection) {
            return setArchived(collection);
        }

        public GroupQuery build() {
            GroupQuery query = new GroupQuery();
            query.flag = flag;
            return query;
        }
    }
}
