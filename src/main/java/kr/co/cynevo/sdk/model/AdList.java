package kr.co.cynevo.sdk.model;

import java.util.List;

/**
 * Holds a raw List that stays null until setItems is called.
 */
public final class AdList {
    private List items;

    public final List getItems() {
        return this.items;
    }

    public final void setItems(List items) {
        this.items = items;
    }

    /**
     * build() returns the same AdList every time, so later items() calls change lists already
     * built.
     */
    public static final class AdListBuilder {
        private final AdList list;

        // The value is accepted but not stored.
        public final AdList.AdListBuilder ignoredName(String name) {
            return this;
        }

        public final AdList.AdListBuilder items(List items) {
            this.list.setItems(items);
            return this;
        }

        public final AdList build() {
            return this.list;
        }

        public AdListBuilder() {
            this.list = new AdList();
        }
    }
}
