/*
 * Stand-in for the WeChat SDK's shared music: its page and its data url.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

    public String musicUrl;
    public String musicDataUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxmusicobject_musicUrl", musicUrl);
        bundle.putString("_wxmusicobject_musicDataUrl", musicDataUrl);
    }
}
