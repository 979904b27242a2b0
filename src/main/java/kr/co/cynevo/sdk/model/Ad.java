/*
 * Holds one parsed ad, filled only through VastAdBuilder. Each builder call writes straight into
 * the Ad made when the builder was constructed. Calls for values the Ad has no field for return
 * the builder unchanged, so a chained parse can still make them. Getters return the stored
 * references, including the live tracking map.
 */
package kr.co.cynevo.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One VAST Ad: its type, advertiser, title, tracking map and media. The media is the Creative
 * (audio URL, duration, skip offset) and its companion is that Creative's MediaFile.
 */
public final class Ad {
    private AdType adType;
    private String advertiser;
    private String adTitle;
    private String campaignCd;
    private String adCd;
    private Creative media;
    /**
     * The map is final and created empty, so getTrackingEvents never returns null. The builder
     * only adds to it, and a caller who changes the returned map changes the Ad.
     */
    private final Map<String, TrackingData> trackingEvents = new HashMap<>();

    public final AdType getAdType() {
        return this.adType;
    }

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final String getAdTitle() {
        return this.adTitle;
    }

    // No VAST element read by VastParser carries these two; they stay null.
    public final String getCampaignCd() {
        return this.campaignCd;
    }

    public final String getAdCd() {
        return this.adCd;
    }

    public final Creative getMedia() {
        return this.media;
    }

    public final Map<String, TrackingData> getTrackingEvents() {
        return this.trackingEvents;
    }

    /**
     * VAST Ad@adType values; an absent or other value leaves adType null.
     */
    public enum AdType {
        AUDIO("audio"),
        HYBRID("hybrid");

        private final String value;

        public final String getValue() {
            return this.value;
        }

        private AdType(String value) {
            this.value = value;
        }
    }

    /**
     * build() returns the same Ad each time. Values that the Ad does not keep are accepted but not
     * stored.
     */
    public static final class VastAdBuilder {
        /**
         * build() hands this object out without copying, so builder calls made after build() still
         * change the Ad already returned.
         */
        private final Ad ad;

        public VastAdBuilder() {
            this.ad = new Ad();
        }

        public final VastAdBuilder id(String id) {
            return this;
        }

        public final VastAdBuilder sequence(String sequence) {
            return this;
        }

        public final VastAdBuilder conditionalAd(String conditionalAd) {
            return this;
        }

        public final VastAdBuilder adType(String adType) {
            // Resetting first means a value matching no type clears an earlier match instead of
            // keeping it.
            this.ad.adType = null;
            for (AdType type : AdType.values()) {
                // Case is ignored, and a null argument matches nothing: "Audio" gives AUDIO, while
                // "video" or null gives null. The two values differ, so at most one type matches
                // even though the loop does not stop early.
                if (type.value.equalsIgnoreCase(adType)) this.ad.adType = type;
            }
            return this;
        }

        public final VastAdBuilder adSystemVersion(String version) {
            return this;
        }

        public final VastAdBuilder adSystem(String adSystem) {
            return this;
        }

        public final VastAdBuilder adTitle(String adTitle) {
            this.ad.adTitle = adTitle;
            return this;
        }

        public final VastAdBuilder advertiserId(String advertiserId) {
            return this;
        }

        public final VastAdBuilder advertiser(String advertiser) {
            this.ad.advertiser = advertiser;
            return this;
        }

        public final VastAdBuilder adServingId(String adServingId) {
            return this;
        }

        public final VastAdBuilder creative(Creative creative) {
            // Replaces any earlier creative, and a null argument clears media.
            this.ad.media = creative;
            return this;
        }

        /**
         * Adds to the map already held: an Ad has several TrackingEvents groups (the Linear's and
         * each companion's), and a later group must not drop the earlier events.
         */
        public final VastAdBuilder trackingEvents(Map<String, TrackingData> trackingEvents) {
            // putAll lets a later group replace an earlier entry with the same key: {start=A}
            // followed by {start=B, complete=C} leaves {start=B, complete=C}.
            if (trackingEvents != null) this.ad.trackingEvents.putAll(trackingEvents);
            return this;
        }

        public final Ad build() {
            return this.ad;
        }
    }
}
