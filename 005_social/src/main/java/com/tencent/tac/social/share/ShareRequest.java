/*
 * Describes one share action as text, one object, or a list of objects with shared metadata. It
 * answers the shape questions that channels ask in canShare and share, and all its type checks use
 * the metadata's content type.
 */
package com.tencent.tac.social.share;

import java.util.ArrayList;
import java.util.List;

final class ShareRequest {

    private String text;
    private List<ShareObject> objects;
    private ObjectMetadata metadata;

    ShareRequest(String text) {
        this.text = text;
        this.objects = new ArrayList<>(0);
        // A text request has no objects, and text/plain yields content type 0, so it is never
        // treated as generic, media, multiple or mini program.
        this.metadata = new ObjectMetadata.Builder().mimeType("text/plain").build();
    }

    ShareRequest(ShareObject shareObject) {
        this.objects = new ArrayList<>(1);
        this.objects.add(shareObject);
        // A single-object request uses that object's own metadata, so the content type follows the
        // object.
        this.metadata = shareObject.getMetadata();
    }

    ShareRequest(List<? extends ShareObject> shareObjects, ObjectMetadata objectMetadata) {
        this.objects = new ArrayList<>(shareObjects.size());
        this.objects.addAll(shareObjects);
        this.metadata = objectMetadata;
    }

    String getText() {
        return text;
    }

    List<ShareObject> getObjects() {
        return objects;
    }

    ObjectMetadata getMetadata() {
        return metadata;
    }

    int getContentType() {
        return metadata.getContentType();
    }

    boolean isGenericFile() {
        return !isMultiple()
                && getFirstObject() instanceof FileObject
                && getContentType() != ContentType.VIDEO
                && getContentType() != ContentType.IMAGE;
    }

    boolean isSingleMedia() {
        return !isMultiple()
                && (getFirstObject() instanceof FileObject || getFirstObject() instanceof BitmapObject)
                && (getContentType() == ContentType.VIDEO || getContentType() == ContentType.IMAGE);
    }

    boolean isMiniProgram() {
        return getFirstObject() instanceof MiniProgramObject;
    }

    boolean isMultiple() {
        // One object counts as single; only two or more objects make a batch.
        return objects.size() > 1;
    }

    ShareObject getFirstObject() {
        // Returns null for a text request, which makes every instanceof check on it false.
        return objects.size() > 0 ? objects.get(0) : null;
    }

}
