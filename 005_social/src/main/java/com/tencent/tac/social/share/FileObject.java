package com.tencent.tac.social.share;

/**
 * The file object, wrapped for file path
 *
 */
public final class FileObject extends ShareObject  {

    private String filePath;

    /**
     * Creates a new file object
     *
     * @param filePath The underlying file path to share
     */
    public FileObject(String filePath) {
        // The path is stored unchecked; TACShareDialog.shareFile derives a mime type from its
        // extension when none was set.
        this.filePath = filePath;
    }

    /**
     * Gets underlying file path which to share.
     *
     * @return the underlying file path of this {@link FileObject}
     */
    public String getFilePath() {
        return filePath;
    }


}
