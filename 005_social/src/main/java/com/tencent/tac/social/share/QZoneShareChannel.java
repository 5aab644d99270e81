/*
 * Routes shares to QZone. Text, links, and image or video files go through the QQ API held by
 * SocialQQ: links use shareToQzone, while text and files use publishToQzone. Other file types fall
 * back to the inherited intent path. No package or entry name is set, so those fallbacks use an
 * untargeted system chooser. canShare narrows the base rule by refusing requests flagged as
 * unsupported by QZone and multi-file requests that are not images.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.SocialQQ;

import java.util.ArrayList;
import java.util.List;

/**
 * QZone分享
 */
/*package*/ class QZoneShareChannel extends SystemShareChannel {

    /**
     * A separate listener from the QQ channel's, shared by every QZone instance.
     */
    static QQShareListener listener = new QQShareListener();

    QZoneShareChannel() {
    }


    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        // The QZone-specific refusal is checked before the media-type and base-class rules.
        if (request.isUnsupportedByQZone()) {
            return false;
        }

        // Example: a multi-file request of videos (type 2) is refused here, although a single
        // video file passes and is published through shareFile.
        if (request.isMultiFile() && request.getMediaType() != 4) {
            // 多文件仅支持图片
            return false;
        }
        return super.canShare(activity, request);
    }

    @Override
    public String shareText(Activity activity, String message) {
        Bundle params = new Bundle();
        params.putString("summary", message);
        params.putInt("req_type", 3);
        QCloudLogger.d(ShareChannel.LOG_TAG, "QZone share: " + params);
        SocialQQ.getInstance(activity).getApi().publishToQzone(activity, params, listener);
        return genTransaction();
    }

    @Override
    public String shareUrl(Activity activity, UrlObject urlObject) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", urlObject.metadata.getTitle());
        params.putString("summary", urlObject.metadata.getSummary());
        params.putString("targetUrl", urlObject.getUrl(getChannelName()));

        // The image is always sent as a list, even for one URL. With no image the list is empty
        // rather than left out, unlike the QQ channel, which omits the key.
        ArrayList<String> imageUrl = new ArrayList<String>(1);
        if (urlObject.metadata.getImageUrl() != null) {
            imageUrl.add(urlObject.metadata.getImageUrl());
        }
        params.putStringArrayList("imageUrl", imageUrl);
        QCloudLogger.d(ShareChannel.LOG_TAG, "QZone share: " + params);

        SocialQQ.getInstance(activity).getApi().shareToQzone(activity, params, listener);
        return genTransaction();
    }

    @Override
    public String shareFile(Activity activity, FileObject fileObject) {
        // 这里单独处理图片和视频类型，其他文件走系统分享
        if (fileObject.getMediaType() == 4 || fileObject.getMediaType() == 2) {
            List<Attachment> list = new ArrayList<Attachment>(1);
            list.add(fileObject);
            return shareMultiFile(activity, list, fileObject.metadata);
        }
        return super.shareFile(activity, fileObject);
    }

    @Override
    public String shareMultiFile(Activity activity, List<Attachment> fileObjects, ObjectMetadata metadata) {
        // 这里单独处理图片和视频类型，其他文件走系统分享
        if (metadata.getMediaType() == 4 || metadata.getMediaType() == 2) {
            Bundle params = new Bundle();
            ArrayList<String> uri = new ArrayList<String>(fileObjects.size());
            String video = null;
            // Attachments that are not FileObject are skipped. For images every path is collected,
            // but for video each path overwrites the last, so only the final video path is kept.
            for (Attachment obj : fileObjects) {
                if (obj instanceof FileObject) {
                    if (metadata.getMediaType() == 4) {
                        uri.add(((FileObject) obj).getFilePath());
                    } else {
                        video = ((FileObject) obj).getFilePath();
                    }
                }
            }
            // A video path selects req_type 4 with videoPath. Otherwise the image list goes out
            // with req_type 3, the same value shareText uses.
            if (video != null) {
                params.putString("videoPath", video);
                params.putInt("req_type", 4);
            } else {
                params.putStringArrayList("imageUrl", uri);
                params.putInt("req_type", 3);
            }

            QCloudLogger.d(ShareChannel.LOG_TAG, "QZone share: " + params);

            SocialQQ.getInstance(activity).getApi().publishToQzone(activity, params, listener);
            return genTransaction();
        }
        // Other media types fall back to a single ACTION_SEND_MULTIPLE intent.
        return super.shareMultiFile(activity, fileObjects, metadata);
    }

}
