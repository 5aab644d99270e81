/*
 * Stand-in for the WeChat SDK's shared local video file.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXVideoFileObject implements WXMediaMessage.IMediaObject {

    public String filePath;

    public WXVideoFileObject(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxvideofileobject_filePath", filePath);
    }
}
