/*
 * Holds optional HTTP header values for an upload, set through the nested Builder and read back
 * through getters. Each Builder setter stores one value and returns the builder for chaining.
 * build copies the standard fields into final fields of a new object, which the upload task later
 * turns into request headers.
 */
package com.tencent.tac.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TACStorageMetadata {
    public static final class Builder {
        private String cacheControl;
        private String contentDisposition;
        private String contentEncoding;
        private String contentLanguage;
        private String expect;
        private String expires;
        private String contentMD5;
        /**
         * Maps a header name to every value added for it, in insertion order. It starts empty, so
         * build never yields a null map.
         */
        private Map<String, List<String>> customMetadata;

        public Builder() {
            customMetadata = new HashMap<>(5);
        }

        public Builder cacheControl(String cacheControl){
            this.cacheControl = cacheControl;
            return this;
        }

        public Builder contentDisposition(String contentDisposition){
            this.contentDisposition = contentDisposition;
            return this;
        }

        public Builder contentEncoding(String contentEncoding){
            this.contentEncoding = contentEncoding;
            return this;
        }

        public Builder contentLanguage(String contentLanguage){
            this.contentLanguage = contentLanguage;
            return this;
        }

        /**
         * Stores the value later sent as the Expect header; fields that are never set stay null
         * and are then left out of the request.
         */
        public Builder Expect(String expect){
            this.expect = expect;
            return this;
        }

        public Builder Expires(String expires){
            this.expires = expires;
            return this;
        }

        public Builder ContentMD5(String md5){
            this.contentMD5 = md5;
            return this;
        }

        /**
         * Values for the same name accumulate: adding ("x-cos-meta-tag", " a ") and then
         * ("x-cos-meta-tag", "b") gives [a, b], because each value is trimmed while the name is
         * kept as given.
         */
        public Builder addCustomMetadata(String headerName, String headerValue){
            List<String> values = customMetadata.get(headerName);
            if(values==null){
                values = new ArrayList<>(2);
                customMetadata.put(headerName, values);
            }
            values.add(headerValue.trim());
            return this;
        }

        /**
         * The new object receives this builder's map itself, not a copy, so later
         * addCustomMetadata calls on the same builder also change it.
         */
        public TACStorageMetadata build(){
            return new TACStorageMetadata(this);
        }
    }

    private final String cacheControl;
    private final String contentDisposition;
    private final String contentEncoding;
    private final String contentLanguage;
    private final String expect;
    private final String expires;
    private final String contentMD5;
    /**
     * This is the same map instance as the builder's, and getCustomMetadata returns it directly,
     * so callers can modify it.
     */
    private final Map<String, List<String>> customMetadata;

    private TACStorageMetadata(Builder builder){
        this.cacheControl = builder.cacheControl;
        this.contentDisposition = builder.contentDisposition;
        this.contentEncoding = builder.contentEncoding;
        this.contentLanguage = builder.contentLanguage;
        this.expect = builder.expect;
        this.expires = builder.expires;
        this.contentMD5 = builder.contentMD5;
        this.customMetadata = builder.customMetadata;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public String getExpect() {
        return expect;
    }

    public String getExpires() {
        return expires;
    }

    public Map<String, List<String>> getCustomMetadata() {
        return customMetadata;
    }
}
