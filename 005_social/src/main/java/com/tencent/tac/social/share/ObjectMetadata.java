package com.tencent.tac.social.share;

import android.graphics.Bitmap;

/**
 * The metadata for share object
 *
 */
public class ObjectMetadata {

    private String title;

    private String description;

    private int contentType;

    private Bitmap thumb;

    private String thumbUrl;

    private String mimeType;

    private String dataUrl;

    /**
     * Copies every builder field, so later setter calls on the builder do not change this
     * instance.
     */
    private ObjectMetadata(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.contentType = builder.contentType;
        this.thumb = builder.thumb;
        this.thumbUrl = builder.thumbUrl;
        this.mimeType = builder.mimeType;
        this.dataUrl = builder.dataUrl;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    /**
     * An explicit content type wins. Otherwise the type is inferred from the mime prefix, e.g.
     * "image/png" gives IMAGE and "video/mp4" gives VIDEO. When neither gives a type it returns 0,
     * and "text/plain" also returns 0.
     */
    int getContentType() {
        if (contentType > 0) {
            return contentType;
        }
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                return ContentType.IMAGE;
            }
            if (mimeType.startsWith("audio/")) {
                return ContentType.AUDIO;
            }
            if (mimeType.startsWith("video/")) {
                return ContentType.VIDEO;
            }
        }
        return 0;
    }

    /**
     * TACShareDialog.shareBitmap forces IMAGE through this, overriding any builder choice or mime
     * type.
     */
    void setContentType(int contentType) {
        this.contentType = contentType;
    }

    String getThumbUrl() {
        return thumbUrl;
    }

    Bitmap getThumb() {
        return thumb;
    }

    /**
     * TACShareDialog.shareFile sets this only when the mime type is still null, so a
     * caller-supplied value is never replaced.
     */
    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    String getMimeType() {
        return mimeType;
    }

    String getDataUrl() {
        return dataUrl;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[title = ").append(title)
                .append(" description = ").append(description)
                .append(" content type = ").append(contentType)
                .append(" mime type = ").append(mimeType)
                .append(" thumb = ").append(thumb)
                .append(" thumb url = ").append(thumbUrl)
                .append("]");
        return sb.toString();
    }

    /**
     * The builder of metadata.
     *
     */
    public static final class Builder {

        private String title;

        private String description;

        /**
         * Stays 0 unless image(), video(), audio() or webPage() is called, and the last such call
         * wins. A value of 0 lets getContentType fall back to the mime type.
         */
        private int contentType;

        private Bitmap thumb;

        private String thumbUrl;

        private String mimeType;

        private String dataUrl;

        /**
         * Sets the title for share.
         *
         * @param val title for share
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder title(String val) {
            title = val;
            return this;
        }

        /**
         * Sets the description for share.
         *
         * @param val description for share
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder description(String val) {
            description = val;
            return this;
        }

        /**
         * Sets the mimeType for share.
         *
         * @param mimeType mimeType for share
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Specifies that the object is of the image type
         *
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder image() {
            this.contentType = ContentType.IMAGE;
            return this;
        }

        /**
         * Specifies that the object is of the video type
         *
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder video() {
            this.contentType = ContentType.VIDEO;
            return this;
        }

        /**
         * Specifies that the object is of the audio type
         *
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder audio() {
            this.contentType = ContentType.AUDIO;
            return this;
        }

        /**
         * Specifies that the object is of the web page type
         *
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder webPage() {
            this.contentType = ContentType.WEB_PAGE;
            return this;
        }

        /**
         * Sets the thumb image for share.
         *
         * @param val thumb image for share
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder thumb(Bitmap val) {
            thumb = val;
            return this;
        }

        /**
         * Sets the thumb url for share.
         *
         * @param val thumb url for share
         * @return The builder that creates {@link ObjectMetadata}
         */
        public Builder thumbUrl(String val) {
            // QQ URL shares send this as the preview image and leave the key out when it is null.
            // QZone always sends a list, which is empty when this is null.
            thumbUrl = val;
            return this;
        }

        /**
         * Sets the share content url for share.
         *
         * @param dataUrl music or video url.
         * @return The builder that creates {@link ObjectMetadata}.
         */
        public Builder dataUrl(String dataUrl) {
            // QQChannel sends this as the audio address when the content type is AUDIO.
            this.dataUrl = dataUrl;
            return this;
        }

        /**
         * Creates a new {@link ObjectMetadata} instance.
         *
         * @return A new {@link ObjectMetadata} instance.
         */
        public ObjectMetadata build() {
            // Each call returns a new instance, so one builder can produce several metadata
            // objects.
            return new ObjectMetadata(this);
        }
    }

}
