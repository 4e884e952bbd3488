/*
 * Carries either a list of Certificate items or a text, as a ListSource or a TextSource. Both
 * subtypes can be built only through fromList and fromText, and callers tell them apart by type.
 */
package com.alrivel.doweing.challenge;

import java.util.List;

public class ItemSource {

    public static class ListSource extends ItemSource {

        public final List<Certificate> items;

        private ListSource(List<Certificate> items) {
            this.items = items;
        }
    }

    public static class TextSource extends ItemSource {

        public final String text;

        private TextSource(String text) {
            this.text = text;
        }
    }

    public static ListSource fromList(List<Certificate> items) {
        return new ListSource(items);
    }

    public static TextSource fromText(String text) {
        return new TextSource(text);
    }
}
