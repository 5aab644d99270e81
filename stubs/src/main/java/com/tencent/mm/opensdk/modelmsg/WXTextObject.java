/*
 * Stand-in for the WeChat SDK's shared text.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/**
 * Lacks the WeChat SDK's no-argument constructor.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxtextobject_text", text);
    }
}
