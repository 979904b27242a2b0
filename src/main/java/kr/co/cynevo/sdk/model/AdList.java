package kr.co.cynevo.sdk.model;

import java.util.List;

/**
 * Holds the list of Ads, which stays null until setItems is called.
 */
public final class AdList {
    private List<Ad> items;

    public final List<Ad> getItems() {
        return this.items;
    }

    public final void setItems(List<Ad> items) {
        this.items = items;
    }

    /**
     * build() returns the same AdList every time, so later items() calls change lists already
     * built.
     */
    public static final class AdListBuilder {
        private final AdList list;

        // The value is accepted but not stored.
        public final AdList.AdListBuilder version(String name) {
            return this;
        }

        public final AdList.AdListBuilder items(List<Ad> items) {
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
