/*
 * Base of every shareable item; it holds the item's metadata and derives its content type from it.
 */
package com.tencent.tac.social.share;

/**
 * 共享对象类
 *
 */

class ShareObject {

    ObjectMetadata metadata;

    /**
     * Metadata starts out empty rather than null, and setMetadata ignores null, so a caller cannot
     * clear it through that setter.
     */
    ShareObject() {
        metadata = new ObjectMetadata.Builder().build();
    }

    /**
     * 设置共享对象内容的元数据.
     *
     * @param metadata 元数据对象
     */
    public void setMetadata(ObjectMetadata metadata) {
        if (metadata != null) {
            this.metadata = metadata;
        }
    }

    ObjectMetadata getMetadata() {
        return metadata;
    }

    int getContentType() {
        return metadata.getContentType();
    }

}
