/*
 * Holds three tracking URLs for an ad (impression, error and progress), set through
 * TrackingDataBuilder. It also defines TrackingEvent, an enum of event names each paired with a
 * string value.
 */
package kr.co.cynevo.sdk.model;

public final class TrackingData {
    private String progressUrl;
    private String impressionUrl;
    private String errorUrl;

    public final String getImpressionUrl() {
        return this.impressionUrl;
    }

    public final String getErrorUrl() {
        return this.errorUrl;
    }

    public final String getProgressUrl() {
        return this.progressUrl;
    }

    public final void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public final void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }

    public final void setProgressUrl(String progressUrl) {
        this.progressUrl = progressUrl;
    }

    /**
     * The builder writes each URL straight into one TrackingData, and build returns that object
     * itself, not a copy.
     */
    public static final class TrackingDataBuilder {
        private final TrackingData tracking;

        public final TrackingData.TrackingDataBuilder impressionUrl(String impressionUrl) {
            this.tracking.setImpressionUrl(impressionUrl);
            return this;
        }

        public final TrackingData.TrackingDataBuilder errorUrl(String errorUrl) {
            this.tracking.setErrorUrl(errorUrl);
            return this;
        }

        public final TrackingData.TrackingDataBuilder progressUrl(String progressUrl) {
            this.tracking.setProgressUrl(progressUrl);
            return this;
        }

        public final TrackingData build() {
            return this.tracking;
        }

        public TrackingDataBuilder() {
            this.tracking = new TrackingData();
        }
    }

    /**
     * Use getValue, not name(), for the event string. MID_POINT.getValue() is "midpoint" while
     * name() gives "MID_POINT", and the values are lower camel case, such as "firstQuartile" for
     * FIRST_QUARTILE.
     */
    public enum TrackingEvent {
        LOADED("loaded"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        OTHER_AD_INTERACTION("otherAdInteraction"),
        PROGRESS("progress"),
        CLOSE_LINEAR("closeLinear"),
        SKIP("skip"),
        ERROR("error"),
        IMPRESSION("impression");

        private final String value;

        public final String getValue() {
            return this.value;
        }

        private TrackingEvent(String value) {
            this.value = value;
        }
    }
}
