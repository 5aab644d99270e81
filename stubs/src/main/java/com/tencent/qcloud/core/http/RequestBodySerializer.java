/*
 * Stand-in for the cloud SDK's request body: bytes, a stream (copied to the given temp file
 * when sent) or a content Uri, with its type and length.
 */
package com.tencent.qcloud.core.http;

import android.content.Context;
import android.net.Uri;

import com.tencent.qcloud.core.util.QCloudUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RequestBodySerializer {

    final String contentType;

    RequestBodySerializer(String contentType) {
        this.contentType = contentType;
    }

    /** The length in bytes, or -1 when unknown; opens nothing. */
    abstract long contentLength() throws IOException;

    abstract InputStream open() throws IOException;

    public static RequestBodySerializer bytes(String contentType, final byte[] data) {
        return new RequestBodySerializer(contentType) {
            @Override
            long contentLength() {
                return data.length;
            }

            @Override
            InputStream open() {
                return new ByteArrayInputStream(data);
            }
        };
    }

    public static RequestBodySerializer stream(String contentType, final File tempFile, final InputStream stream) {
        return new RequestBodySerializer(contentType) {
            private boolean copied;

            @Override
            long contentLength() throws IOException {
                copy();
                return tempFile.length();
            }

            @Override
            InputStream open() throws IOException {
                copy();
                return new FileInputStream(tempFile);
            }

            private synchronized void copy() throws IOException {
                if (copied) {
                    return;
                }
                if (tempFile.getParentFile() != null) {
                    tempFile.getParentFile().mkdirs();
                }
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    RequestBodySerializer.copy(stream, out);
                } finally {
                    out.close();
                    stream.close();
                }
                copied = true;
            }
        };
    }

    public static RequestBodySerializer uri(String contentType, final Uri uri, final Context context) {
        return new RequestBodySerializer(contentType) {
            @Override
            long contentLength() {
                return QCloudUtils.getUriContentLength(uri, context.getContentResolver());
            }

            @Override
            InputStream open() throws IOException {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("cannot open " + uri);
                }
                return in;
            }
        };
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1; total += n) {
            out.write(buffer, 0, n);
        }
        return total;
    }
}
