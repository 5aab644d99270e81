/*
 * Stand-in for the cloud SDK's helpers: the length of a file or content Uri.
 */
package com.tencent.qcloud.core.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class QCloudUtils {

    /** The length in bytes, or -1 when the Uri names nothing readable. */
    public static long getUriContentLength(Uri uri, ContentResolver resolver) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            return file.isFile() ? file.length() : -1;
        }
        try {
            AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                return -1;
            }
            long length = descriptor.getLength();
            descriptor.close();
            return length;
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }
}
