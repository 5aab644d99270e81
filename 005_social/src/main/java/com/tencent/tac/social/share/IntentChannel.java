/*
 * Shares requests through Android send intents, acting both as the system channel and as the base
 * for the QQ and QZone channels. share routes a request by its shape: text first, then a single
 * bitmap, file or url, then several files, and subclasses override these per-shape methods. A
 * bitmap is first written to a JPEG file on a worker thread, then shared as a file on the
 * handler's thread. When a subclass sets both packageName and className, each intent is aimed at
 * that component; otherwise the chooser lists every matching app.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.qcloud.core.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class IntentChannel extends ShareChannel {

    /**
     * Both stay null in this class, and an intent is pinned to one component only when a subclass
     * sets both.
     */
    protected String packageName = null;
    protected String className = null;

    /**
     * This handler is bound to the looper of the thread that creates the channel, and the bitmap
     * share posts its file share back to that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    void share(Activity activity, ShareRequest request) {

        // Text takes priority over any objects. A text request has an empty object list, so this
        // is the only branch it can reach.
        if (request.getText() != null) {
            shareText(activity, request.getText());
        } else if (!request.isMultiple()) {
            // A single object of any other type, or no object at all, matches no branch and
            // nothing is sent.
            ShareObject shareObject = request.getFirstObject();
            if (shareObject instanceof BitmapObject) {
                shareBitmap(activity, (BitmapObject) shareObject);
            } else if (shareObject instanceof FileObject) {
                shareFile(activity, (FileObject) shareObject);
            } else if (shareObject instanceof UrlObject) {
                shareUrl(activity, (UrlObject) shareObject);
            }
        } else {
            shareMultipleFiles(activity, request.getObjects(), request.getMetadata());
        }
    }

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        // Mini-program requests are refused and every other request is accepted; subclasses narrow
        // this further.
        if (request.isMiniProgram()) {
            //不支持分享小程序
            return false;
        }
        return true;
    }

    //分享url或音频，默认仅发送url
    protected void shareUrl(Activity activity, UrlObject urlObject) {
        // Only the url string is sent, as plain text; the title, description and data url in the
        // metadata are not used here.
        shareText(activity, urlObject.getUrl());
    }

    protected void shareBitmap(Activity activity, BitmapObject bitmapObject) {
        saveBitmapAndShare(activity, bitmapObject);
    }

    private void saveBitmapAndShare(final Activity activity, final BitmapObject bitmapObject) {
        // The file name in the external cache directory is fixed, so each bitmap share overwrites
        // the previous file.
        final File file = new File(activity.getExternalCacheDir(), "share_temp.jpg");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG quality. The write blocks, which is why it
                    // runs on a separate thread.
                    bitmapObject.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    // The share is posted back to the handler's thread because it starts an
                    // activity. It is posted only when the write and close finished without an
                    // IOException.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FileObject fileObject = new FileObject(file.getPath());
                            // With the mime type set, getContentType reports IMAGE, so subclass
                            // overrides of shareFile take their image path; for example, QQChannel
                            // sends a local-image request.
                            fileObject.setMetadata(new ObjectMetadata.Builder().mimeType("image/jpeg").build());
                            shareFile(activity, fileObject);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // This second close also covers the case where compress or the earlier close
                    // threw before the stream was released.
                    IOUtils.closeQuietly(fos);
                }
            }
        });
        thread.start();
    }

    protected void shareText(Activity activity, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (packageName != null && className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        QCloudLogger.d(LOG_TAG, "System share: " + intent.getExtras());
        // The intent is wrapped in a chooser with no title, even when a component has been set.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    protected void shareFile(Activity activity, FileObject fileObject) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileObject.getFilePath())));
        String mimeType = fileObject.getMetadata().getMimeType();
        if (mimeType != null) {
            intent.setType(mimeType);
        } else {
            switch (fileObject.getContentType()) {
                case ContentType.IMAGE:
                    intent.setType("image/*");
                    break;
                case ContentType.AUDIO:
                    intent.setType("audio/*");
                    break;
                case ContentType.VIDEO:
                    intent.setType("video/*");
                    break;
                default:
                    intent.setType("*/*");
            }
        }
        if (packageName != null && className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        QCloudLogger.d(LOG_TAG, "System share: " + intent.getExtras() + ", type = " + intent.getType());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    protected void shareMultipleFiles(Activity activity, List<ShareObject> objects, ObjectMetadata metadata) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Every object is cast to FileObject. The type for the whole batch comes from the request
        // metadata, not from each file.
        for (ShareObject object : objects) {
            uris.add(Uri.fromFile(new File(((FileObject) object).getFilePath())));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_STREAM, uris);

        // The same rule as shareFile applies: an explicit mime type first, then a wildcard from
        // the content type.
        String mimeType = metadata.getMimeType();
        if (mimeType != null) {
            intent.setType(mimeType);
        } else {
            switch (metadata.getContentType()) {
                case ContentType.IMAGE:
                    intent.setType("image/*");
                    break;
                case ContentType.AUDIO:
                    intent.setType("audio/*");
                    break;
                case ContentType.VIDEO:
                    intent.setType("video/*");
                    break;
                default:
                    intent.setType("*/*");
            }
        }
        if (packageName != null && className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        QCloudLogger.d(LOG_TAG, "System share: " + intent.getExtras() + ", type = " + intent.getType());
        activity.startActivity(Intent.createChooser(intent, null));
    }


}
