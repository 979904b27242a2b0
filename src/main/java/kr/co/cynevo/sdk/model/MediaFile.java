/*
 * Holds one media or companion entry as four strings set through MediaFileBuilder. The alias
 * getters below return companion width, height and URL from those same fields, so each of the
 * three fields has two readers.
 */
package kr.co.cynevo.sdk.model;

public final class MediaFile {
    private String codec;
    private String mimeType;
    private String deliveryType;
    private String url;

    public final String getCodec() {
        return this.codec;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getDeliveryType() {
        return this.deliveryType;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setCodec(String codec) {
        this.codec = codec;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setDeliveryType(String deliveryType) {
        this.deliveryType = deliveryType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    // The names the player reads: the parser stores Companion@width in mimeType, @height in codec
    // and the resource URL in deliveryType.
    public final String getCompanionUrl() { return this.deliveryType; }

    public final String getWidth() { return this.mimeType; }

    /**
     * Width and height come back as the raw strings given to the builder, so a caller that needs
     * numbers must parse them and handle null.
     */
    public final String getHeight() { return this.codec; }

    /**
     * Keeps the one MediaFile made in its constructor, and setters write through immediately.
     * build returns that same object, so any later call on the builder changes a MediaFile already
     * built.
     */
    public static final class MediaFileBuilder {
        private final MediaFile target;

        public final MediaFileBuilder codec(String codec) {
            this.target.setCodec(codec);
            return this;
        }

        public final MediaFileBuilder url(String url) {
            this.target.setUrl(url);
            return this;
        }

        // The value is accepted but not stored.
        public final MediaFileBuilder required(String value) {
            return this;
        }

        // The value is accepted but not stored.
        public final MediaFileBuilder renderingMode(String value) {
            return this;
        }

        public final MediaFileBuilder deliveryType(String deliveryType) {
            this.target.setDeliveryType(deliveryType);
            return this;
        }

        public final MediaFileBuilder mimeType(String mimeType) {
            this.target.setMimeType(mimeType);
            return this;
        }

        public final MediaFile build() {
            return this.target;
        }

        public MediaFileBuilder() {
            this.target = new MediaFile();
        }
    }
}
