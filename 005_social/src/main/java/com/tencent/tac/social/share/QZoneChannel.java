/*
 * Shares to QZone through the QQ SDK: text, urls and image or video files become SDK requests, and
 * anything else falls back to the inherited send intent. This class sets no component, so those
 * fallback intents open an unrestricted chooser. All SDK calls report to one static listener,
 * which TACShareDialog.getQQShareResult reads.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.SocialQQ;

import java.util.ArrayList;
import java.util.List;

class QZoneChannel extends IntentChannel {

    static QQShareListener listener = new QQShareListener();

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        // A single file that is neither an image nor a video is refused. A bitmap is not a
        // FileObject, so it passes this check.
        if (request.isGenericFile()) {
            //非图片、视频的单个文件不分享到QQ空间
            return false;
        }

        // Several objects are accepted only when the batch metadata is IMAGE; the base check then
        // also drops mini programs.
        if (request.isMultiple() && request.getContentType() != ContentType.IMAGE) {
            return false;
        }

        return super.canShare(activity, request);
    }

    @Override
    public void shareText(Activity activity, String text) {
        // Plain text is published with the text as the summary and req_type 3.
        Bundle params = new Bundle();
        params.putString("summary", text);
        params.putInt("req_type", 3);

        QCloudLogger.d(LOG_TAG, "QZone share: " + params);
        SocialQQ.getInstance(activity).getApi().publishToQzone(activity, params, listener);
    }

    @Override
    public void shareUrl(Activity activity, UrlObject urlObject) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", urlObject.getMetadata().getTitle());
        params.putString("summary",  urlObject.getMetadata().getDescription());
        params.putString("targetUrl",  urlObject.getUrl());

        // The image url list is always sent, and it is empty when no thumb url was set.
        ArrayList<String> imageUrls = new ArrayList<>(1);
        if (urlObject.getMetadata().getThumbUrl() != null) {
            imageUrls.add(urlObject.getMetadata().getThumbUrl());
        }
        params.putStringArrayList("imageUrl", imageUrls);

        QCloudLogger.d(LOG_TAG, "QZone share: " + params);
        SocialQQ.getInstance(activity).getApi().shareToQzone(activity, params, listener);
    }

    @Override
    public void shareFile(Activity activity, FileObject fileObject) {
        // A single image or video is wrapped in a one-item list and sent through
        // shareMultipleFiles with its own metadata.
        if (fileObject.getContentType() == ContentType.IMAGE
                || fileObject.getContentType() == ContentType.VIDEO) {
            List<ShareObject> list = new ArrayList<ShareObject>(1);
            list.add(fileObject);
            shareMultipleFiles(activity, list, fileObject.getMetadata());
        } else {
            super.shareFile(activity, fileObject);
        }
    }

    @Override
    public void shareMultipleFiles(Activity activity, List<ShareObject> objects, ObjectMetadata metadata) {
        if (metadata.getContentType() == ContentType.IMAGE
                || metadata.getContentType() == ContentType.VIDEO) {
            Bundle params = new Bundle();
            ArrayList<String> imagePaths = new ArrayList<String>(objects.size());
            String videoPath = null;
            for (ShareObject object : objects) {
                // Objects that are not FileObject are skipped and contribute no path.
                if (!(object instanceof FileObject)) {
                    continue;
                }
                if (metadata.getContentType() == ContentType.IMAGE) {
                    imagePaths.add(((FileObject) object).getFilePath());
                } else {
                    // Each video file overwrites videoPath, so with several videos only the last
                    // path is sent.
                    videoPath = ((FileObject) object).getFilePath();
                }
            }
            // A found video path gives req_type 4. Otherwise the image paths are sent with
            // req_type 3.
            if (videoPath != null) {
                params.putString("videoPath", videoPath);
                params.putInt("req_type", 4);
            } else {
                params.putStringArrayList("imageUrl", imagePaths);
                params.putInt("req_type", 3);
            }

            QCloudLogger.d(LOG_TAG, "QZone share: " + params);
            SocialQQ.getInstance(activity).getApi().publishToQzone(activity, params, listener);
        } else {
            super.shareMultipleFiles(activity, objects, metadata);
        }
    }


}
