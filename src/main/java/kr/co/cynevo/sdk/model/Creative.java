/*
 * Holds one ad creative as four strings and one MediaFile, filled through CreativeBuilder. The
 * alias getters further down return those same fields under the names the player reads. The
 * builder also takes delivery, type, width and height values without keeping them.
 */
package kr.co.cynevo.sdk.model;

public final class Creative {
    private String imageUrl;
    private String title;
    private String description;
    private String clickUrl;

    /**
     * Whatever MediaFile is set here is also what getCompanion returns, so one object serves both
     * readers.
     */
    private MediaFile mediaFile;

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }

    public final MediaFile getMediaFile() {
        return this.mediaFile;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    public final void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    // The names the player reads: the parser stores Linear@skipoffset in clickUrl, Duration in
    // imageUrl, the MediaFile text (audio URL) in description and the companion in mediaFile.
    public final String getSkipOffset() { return this.clickUrl; }

    /**
     * These values stay strings exactly as the builder received them. Nothing here parses the
     * duration or skip offset, so callers do that and must handle null when a value was never set.
     */
    public final String getDuration() { return this.imageUrl; }

    public final String getMediaUrl() { return this.description; }

    public final MediaFile getCompanion() { return this.mediaFile; }

    /**
     * Wraps the one Creative made in its constructor, and every storing setter writes through at
     * once. build returns that same instance rather than a copy, so reusing a builder for a second
     * creative would change the first.
     */
    public static final class CreativeBuilder {
        private final Creative creative;

        // The value is accepted but not stored.
        public final Creative.CreativeBuilder delivery(String value) {
            return this;
        }

        public final Creative.CreativeBuilder imageUrl(String imageUrl) {
            this.creative.setImageUrl(imageUrl);
            return this;
        }

        // The value is accepted but not stored.
        public final Creative.CreativeBuilder type(String value) {
            return this;
        }

        public final Creative.CreativeBuilder title(String title) {
            this.creative.setTitle(title);
            return this;
        }

        public final Creative.CreativeBuilder clickUrl(String clickUrl) {
            this.creative.setClickUrl(clickUrl);
            return this;
        }

        // The value is accepted but not stored.
        public final Creative.CreativeBuilder width(String value) {
            return this;
        }

        public final Creative.CreativeBuilder description(String description) {
            this.creative.setDescription(description);
            return this;
        }

        // The value is accepted but not stored.
        public final Creative.CreativeBuilder height(String value) {
            return this;
        }

        public final Creative.CreativeBuilder mediaFile(MediaFile mediaFile) {
            this.creative.setMediaFile(mediaFile);
            return this;
        }

        public final Creative build() {
            return this.creative;
        }

        public CreativeBuilder() {
            this.creative = new Creative();
        }
    }
}
