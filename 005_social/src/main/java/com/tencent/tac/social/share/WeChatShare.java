/*
 * Shares text, bitmaps, files and URLs to WeChat by wrapping each in the WeChat SDK media object
 * that fits its content type and sending it as a request through the shared SocialWeChat API. The
 * scene field, set by setScene, decides the scene sent with every request and also which WeChat
 * activity the intent path inherited from IntentChannel targets. canShare filters requests first,
 * refusing generic files to scene 1 and multi-item requests that are not images. A video file
 * outside scene 1 falls back to the parent's intent share instead of the SDK.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.SocialWeChat;
import com.tencent.tac.social.WeChatTransaction;

import java.io.File;

/**
 * 微信分享
 */
class WeChatShare extends IntentChannel {

    /**
     * Scene number sent with every request; the values 0, 1 and 2 also choose the target activity
     * in setScene.
     */
    private int scene;

    /**
     * The scene value is kept as given and later sent as the request scene; setScene also picks
     * the target activity for the intent path.
     */
    WeChatShare(int scene) {
        setScene(scene);
    }

    WeChatShare setScene(int scene) {
        this.scene = scene;
        packageName = "com.tencent.mm";

        // Only 0, 1 and 2 set className; any other value leaves the previous className in place
        // while still being stored and sent as the scene.
        switch (scene) {
            case 1:
                //朋友圈
                className = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                break;
            case 0:
                //会话
                className = "com.tencent.mm.ui.tools.ShareImgUI";
                break;
            case 2:
                //收藏
                className = "com.tencent.mm.ui.tools.AddFavoriteUI";
                break;
        }

        // Returns this so a scene change can be chained.
        return this;
    }

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        int contentType = request.getContentType();
        if (scene == 1 && request.isGenericFile()) {
            // moments cannot share generic files
            return false;
        }

        // multiple only share image.
        if (request.isMultiple() && contentType != ContentType.IMAGE) {
            return false;
        }

        // Mini program requests are accepted without the parent's check; every other request must
        // also pass IntentChannel.canShare.
        return request.isMiniProgram() || super.canShare(activity, request);
    }

    @Override
    public void shareText(Activity activity, String text) {
        WXTextObject textObject = new WXTextObject(text);
        WXMediaMessage msg = new WXMediaMessage(textObject);
        // The text also serves as the message description.
        msg.description = text;
        QCloudLogger.d(LOG_TAG, "Wechat share: " + text);
        sendMessage(activity, msg);
    }

    @Override
    public void shareBitmap(Activity activity, BitmapObject bitmapObject) {
        Bitmap bitmap = bitmapObject.getBitmap();

        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage(imgObj);

        // The thumbnail is forced to 128 by 128 pixels, so a 1000 by 500 bitmap is squeezed into a
        // square thumb, while the full-size bitmap still goes as the image data.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
        msg.setThumbImage(scaledBitmap);
        QCloudLogger.d(LOG_TAG, "Wechat share: " + scaledBitmap);
        sendMessage(activity, msg);
    }

    @Override
    public void shareFile(Activity activity, FileObject fileObject) {
        WXMediaMessage.IMediaObject mediaObject = null;
        switch (fileObject.getContentType()) {
            // A video gets a video-file object only for scene 1; for any other scene mediaObject
            // stays null and the parent intent share handles it.
            case ContentType.VIDEO:
                if (scene == 1) {
                    mediaObject = new WXVideoFileObject(fileObject.getFilePath());
                }
                break;
            // An image is shared by path as an image rather than as a generic file.
            case ContentType.IMAGE:
                WXImageObject imgObj = new WXImageObject();
                imgObj.setImagePath(fileObject.getFilePath());
                mediaObject = imgObj;
                break;
            default:
                WXFileObject fileObj = new WXFileObject();
                fileObj.setFilePath(fileObject.getFilePath());
                mediaObject = fileObj;
                break;
        }

        // Reached only by a video outside scene 1, since the image and default branches always set
        // a media object.
        if (mediaObject == null) {
            super.shareFile(activity, fileObject);
            return;
        }

        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        // The title is the last path segment, so /sdcard/a/clip.mp4 gives clip.mp4.
        msg.title = new File(fileObject.getFilePath()).getName();

        if (fileObject.getFilePath() != null) {
            QCloudLogger.d(LOG_TAG, "Wechat share: " + fileObject.getFilePath());
        }
        sendMessage(activity, msg);
    }


    @Override
    public void shareUrl(Activity activity, UrlObject urlObject) {
        WXMediaMessage.IMediaObject mediaObject = null;
        // Audio is sent as music, video as video, and every other type as a web page.
        switch (urlObject.getContentType()) {
            case ContentType.AUDIO:
                WXMusicObject musicObject = new WXMusicObject();
                musicObject.musicUrl = urlObject.getUrl();
                musicObject.musicDataUrl = urlObject.metadata.getDataUrl();
                mediaObject = musicObject;
                break;
            case ContentType.VIDEO:
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = urlObject.getUrl();
                mediaObject = video;
                break;
            default:
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = urlObject.getUrl();
                mediaObject = webPage;
                break;
        }

        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        msg.title = urlObject.getMetadata().getTitle();
        msg.description = urlObject.getMetadata().getDescription();
        // The thumbnail is optional; without one the message is sent with no thumb.
        if (urlObject.getMetadata().getThumb() != null) {
            msg.setThumbImage(urlObject.getMetadata().getThumb());
        }
        // Checked first so the URL and metadata string is built only when the tag is loggable.
        if (QCloudLogger.isTagLoggable(LOG_TAG)) {
            QCloudLogger.d(LOG_TAG, "Wechat share: " + urlObject.getUrl() + urlObject.metadata);
        }

        sendMessage(activity, msg);
    }

    private void sendMessage(Context context, WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Each request gets a freshly generated share transaction.
        req.transaction = WeChatTransaction.genShareTransaction();
        req.message = message;
        // Read at send time, so a later setScene changes where subsequent messages go.
        req.scene = scene;
        SocialWeChat.getInstance(context).getApi().sendReq(req);
    }
}
