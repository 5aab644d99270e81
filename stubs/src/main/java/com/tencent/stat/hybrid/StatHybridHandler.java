/*
 * Stand-in for the analytics SDK's WebView bridge: pages report events through urls of the
 * stathybrid: scheme, which handleWebViewUrl takes and logs; any other url is left to the WebView.
 */
package com.tencent.stat.hybrid;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class StatHybridHandler {

    private static final String TAG = "StatService";

    public static void init(Context context) {
        Log.d(TAG, "hybrid handler ready");
    }

    public static void initWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    public static boolean handleWebViewUrl(WebView webView, String url) {
        if (url == null || !url.startsWith("stathybrid:")) {
            return false;
        }
        Log.i(TAG, "web event " + Uri.parse(url).getSchemeSpecificPart());
        return true;
    }
}
