/*
 * Shares to Weibo through the inherited intent path, targeting the Weibo composer activity.
 * canShare first checks that the app is installed, then accepts any single media, or multiple
 * items only when they are images.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 微博分享
 */
class WeiboShare extends IntentChannel {

    WeiboShare() {
        packageName = "com.sina.weibo";
        className = "com.sina.weibo.composerinde.ComposerDispatchActivity";
    }

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        // The install check comes first, so nothing is offered when the Weibo package is absent.
        if (!isAppInstalled(activity)) {
            return false;
        }

        int contentType = request.getContentType();
        if (request.isSingleMedia()) {
            return true;
        }
        // Multiple items are accepted only for images.
        if (request.isMultiple() && contentType == ContentType.IMAGE) {
            return true;
        }

        return false;
    }

    private boolean isAppInstalled(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        try {
            // The lookup throws NameNotFoundException when the package is not installed, which
            // maps to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
