/*
 * A group search filter built through GroupFilterBuilder. acceptsGroup first checks the type
 * against the type list, then checks that every keyword occurs in the name or the short name,
 * ignoring case.
 */
package com.alrivel.doweing.model.filter;

import com.alrivel.doweing.challenge.GroupType;
import com.alrivel.doweing.challenge.query.ItemQuery;

import java.util.Locale;

/**
 * A search over groups: the group types to keep (none set keeps every type) and keywords, each
 * of which must appear in the group's name or short name, ignoring case.
 */
public class GroupFilter extends ItemQuery {

    private GroupType[] types;
    private String[] keywords;

    public GroupType[] getTypes() {
        return types;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public boolean acceptsGroup(GroupType type, String name, String shortName) {
        // A null or empty type list lets every type through.
        if (types != null && types.length > 0) {
            boolean found = false;
            for (GroupType each : types) {
                if (each == type) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        if (keywords != null) {
            // A null name or short name counts as empty. The newline between them stops a keyword
            // from matching across the join: name "Run" with short name "Club" gives "run\nclub",
            // which does not contain "unc".
            String text = ((name != null ? name : "") + "\n" + (shortName != null ? shortName : ""))
                    .toLowerCase(Locale.ROOT);
            for (String keyword : keywords) {
                // Null keywords are skipped and an empty keyword matches any text. Locale.ROOT
                // keeps the lowercasing the same whatever the device language.
                if (keyword != null && !text.contains(keyword.toLowerCase(Locale.ROOT))) return false;
            }
        }
        return true;
    }

    public static class GroupFilterBuilder {
        private final GroupFilter filter = new GroupFilter();

        public GroupFilterBuilder setTypes(GroupType... types) {
            filter.types = types;
            return this;
        }

        public GroupFilterBuilder setKeywords(String... keywords) {
            filter.keywords = keywords;
            return this;
        }

        public GroupFilter build() {
            return filter;
        }
    }
}
