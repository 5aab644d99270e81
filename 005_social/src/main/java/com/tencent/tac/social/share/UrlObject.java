package com.tencent.tac.social.share;

/**
 * The url object, wrapped for url address
 *
 */
public final class UrlObject extends ShareObject  {

    private String url;

    /**
     * Creates a new url object
     *
     * @param url The underlying url address to share
     */
    public UrlObject(String url) {
        // IntentChannel shares only this url, as text. QQ and QZone also send the title,
        // description and thumb url.
        this.url = url;
    }

    /**
     * Gets underlying url address which to share.
     *
     * @return the underlying url address of this {@link UrlObject}
     */
    public String getUrl() {
        return url;
    }


}
