/*
 * Stand-in for the WeChat SDK's shared file, by path.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {

    public String filePath;

    public void setFilePath(String path) {
        filePath = path;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxfileobject_filePath", filePath);
    }
}
