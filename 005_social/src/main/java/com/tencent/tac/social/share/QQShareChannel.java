/*
 * Routes shares to QQ. Local images and links go through the QQ API held by SocialQQ as a Bundle
 * of request fields, and all other content falls back to the inherited Android send-intent path.
 * The constructor pins that inherited path to QQ's package and entry activity. API results go to
 * one static listener, and each share returns a transaction id when it is dispatched, not when it
 * completes.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.SocialQQ;

/**
 * 手Q分享
 */
/*package*/ class QQShareChannel  extends SystemShareChannel {

    /**
     * QQ分享结果监听器.
     */
    static QQShareListener listener = new QQShareListener();

    /**
     * Both names must be set before any inherited intent share runs, because the base class adds
     * an explicit component only when both are non-null.
     */
    QQShareChannel() {
        initPackage();
    }

    private void initPackage() {
        this.packageName = "com.tencent.mobileqq";
        this.entryName = "com.tencent.mobileqq.activity.JumpActivity";
    }

    /**
     * Uses the same rule as the base class, which refuses only mini-program requests.
     */
    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        return super.canShare(activity, request);
    }


    @Override
    public String shareFile(Activity activity, FileObject fileObject) {
        // 这里单独处理图片
        if (fileObject.getMediaType() == 4) {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", fileObject.getFilePath());
            return sendToQQ(activity, params);
        }
        return super.shareFile(activity, fileObject);
    }

    @Override
    public String shareUrl(Activity activity, UrlObject urlObject) {
        Bundle params = new Bundle();

        if (urlObject.getMediaType() == 1) {
            params.putInt("req_type", 2);
            params.putString("audio_url", urlObject.metadata.getAudioUrl());
        } else {
            params.putInt("req_type", 1);
        }
        params.putString("title", urlObject.getMetadata().getTitle());
        params.putString("summary", urlObject.getMetadata().getSummary());
        params.putString("targetUrl", urlObject.getUrl(getChannelName()));

        // The image is optional: the key is left out of the bundle when there is no image URL.
        if (urlObject.getMetadata().getImageUrl() != null) {
            params.putString("imageUrl", urlObject.getMetadata().getImageUrl());
        }


        return sendToQQ(activity, params);
    }

    /**
     * Returns as soon as the request is handed to the API. The share's outcome reaches only the
     * static listener, never the returned id.
     */
    private String sendToQQ(Activity activity, Bundle params) {
        QCloudLogger.d(ShareChannel.LOG_TAG, "QQ share: " + params);
        SocialQQ.getInstance(activity).getApi().shareToQQ(activity, params, listener);
        return genTransaction();
    }
}
