/*
 * Stand-in for the cloud SDK's reader of a successful answer's body.
 */
package com.tencent.qcloud.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ResponseBodyConverter<T> {

    abstract T convert(InputStream body) throws IOException;

    /** Writes the body to the file at path, making its folder; the content is then null. */
    public static <T> ResponseBodyConverter<T> file(final String path) {
        return new ResponseBodyConverter<T>() {
            @Override
            T convert(InputStream body) throws IOException {
                File file = new File(path);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    RequestBodySerializer.copy(body, out);
                } finally {
                    out.close();
                }
                return null;
            }
        };
    }
}
