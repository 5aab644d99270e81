/*
 * Shares through Android send intents and serves as the base for the QQ and QZone channels.
 * dispatchShare picks a method from the request's shape. Multi-file requests go to shareMultiFile,
 * while single attachments are routed by runtime class to the text, bitmap, file or URL methods,
 * which subclasses override. Every intent is wrapped in a system chooser and, when a subclass sets
 * both packageName and entryName, pinned to that component. Bitmaps are first written to a cache
 * file on a worker thread, then shared as a file on the handler's thread.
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

/**
 * 系统预置分享渠道.
 */
/*package*/ class SystemShareChannel extends ShareChannel {

    /**
     * Both stay null here. Only when both are set do shareText, shareFile and shareMultiFile add
     * an explicit component.
     */
    protected String packageName = null;
    protected String entryName = null;
    /**
     * Bound to the looper of the thread that constructs the channel. saveBitmapAndShare posts
     * shareFile back onto it after writing the file.
     */
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        // The broadest rule. Subclasses add their own refusals and then defer to this check.
        return !request.isMiniProgram();
    }

    @Override
    String dispatchShare(Activity activity, ShareRequest request) {
        // The multi-file check comes first, so those requests never reach the per-class routing
        // below, even when getAttachment would return something.
        if (request.isMultiFile()) {
            return shareMultiFile(activity,
                    request.getAttachments(), request.getMetadata());
        } else {
            Attachment attachment = request.getAttachment();
            if (attachment instanceof PlainTextObject) {
                return shareText(activity, ((PlainTextObject) attachment).getMessage());
            } else if (attachment instanceof BitmapObject) {
                return shareBitmap(activity, (BitmapObject) attachment);
            } else if (attachment instanceof FileObject) {
                return shareFile(activity, (FileObject) attachment);
            } else if (attachment instanceof UrlObject) {
                return shareUrl(activity, (UrlObject) attachment);
            }
            // 其他情况视为失败
            return null;
        }
    }

    /**
     * Example: a channel named X dispatching at 12345 ms yields "X_12345". The id marks dispatch
     * time only.
     */
    protected String genTransaction() {
        return getChannelName() + "_" + System.currentTimeMillis();
    }

    /**
     * The base URL share sends the URL as plain text. shareText's own id is discarded and a new
     * one is generated, whose timestamp may differ.
     */
    protected String shareUrl(Activity activity, UrlObject urlObject) {
        shareText(activity, urlObject.getUrl(getChannelName()));
        return genTransaction();
    }

    protected String shareBitmap(Activity activity, BitmapObject bitmapObject) {
        // Returns right away while the file is written in the background, so the id says nothing
        // about whether the write or share succeeded.
        saveBitmapAndShare(activity, bitmapObject);
        return genTransaction();
    }

    private void saveBitmapAndShare(final Activity activity, final BitmapObject bitmapObject) {
        // A fixed file name in the external cache directory, so each bitmap share overwrites the
        // previous temporary file.
        final File file = new File(activity.getExternalCacheDir(), "share_temp.jpg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    // The stream is closed before posting, so the JPEG is fully written when
                    // shareFile reads it. The finally block also closes it on the exception path.
                    bitmapObject.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();
                    // Posting to the handler runs shareFile, which starts an activity, on the
                    // constructing thread rather than the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 作为临时文件进行分享
                            FileObject fileObject = new FileObject(file.getPath());
                            // The explicit MIME type makes the base shareFile use image/jpeg
                            // instead of mapping the media type. shareFile is dispatched
                            // virtually, so a subclass override handles this temporary file by its
                            // own rules.
                            fileObject.setMetadata(new ObjectMetadata.Builder().mimeType("image/jpeg").build());
                            shareFile(activity, fileObject);
                        }
                    });
                } catch (IOException e) {
                    // On a write failure nothing is shared, and the caller already holds its
                    // transaction id.
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                }
            }
        }).start();
    }

    protected String shareText(Activity activity, String msg) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        intent.setType("text/plain");
        // With both names set the intent targets that one component; otherwise any app that
        // accepts plain text can be chosen.
        if (this.packageName != null && this.entryName != null) {
            ComponentName componentName = new ComponentName(this.packageName, this.entryName);
            intent.setComponent(componentName);
        }
        QCloudLogger.d(ShareChannel.LOG_TAG, "System share: " + intent.getExtras());
        // The chooser is created with a null title.
        activity.startActivity(Intent.createChooser(intent, null));
        return genTransaction();
    }

    protected String shareFile(Activity activity, FileObject file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // 目前都使用URI类型
        intent.putExtra(Intent.EXTRA_STREAM, getUri(file.getFilePath()));
        String mimeType = file.metadata.getMimeType();
        if (mimeType != null) {
            intent.setType(mimeType);
        } else {
            switch (file.getMediaType()) {
                case 4:
                    intent.setType("image/*");
                    break;
                case 2:
                    intent.setType("video/*");
                    break;
                case 1:
                    intent.setType("audio/*");
                    break;
                default:
                    intent.setType("*/*");
            }
        }
        if (this.packageName != null && this.entryName != null) {
            ComponentName componentName = new ComponentName(this.packageName, this.entryName);
            intent.setComponent(componentName);
        }
        QCloudLogger.d(ShareChannel.LOG_TAG, "System share: " + intent.getExtras() + ", type = " + intent.getType());
        activity.startActivity(Intent.createChooser(intent, null));
        return genTransaction();
    }

    protected String shareMultiFile(Activity activity, List<Attachment> fileList, ObjectMetadata objectMetadata) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Attachment file: fileList) {
            // Every attachment is cast to FileObject, so the list must contain only file
            // attachments.
            uris.add(getUri(((FileObject) file).getFilePath()));

        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        // One type is chosen for the whole list from the shared metadata, not from each file.
        String mimeType = objectMetadata.getMimeType();
        if (mimeType != null) {
            shareIntent.setType(mimeType);
        } else {
            switch (objectMetadata.getMediaType()) {
                case 4:
                    shareIntent.setType("image/*");
                    break;
                case 2:
                    shareIntent.setType("video/*");
                    break;
                case 1:
                    shareIntent.setType("audio/*");
                    break;
                default:
                    shareIntent.setType("*/*");
            }
        }

        if (this.packageName != null && this.entryName != null) {
            ComponentName componentName = new ComponentName(this.packageName, this.entryName);
            shareIntent.setComponent(componentName);
        }
        QCloudLogger.d(ShareChannel.LOG_TAG, "System share: " + shareIntent.getExtras() + ", type = " + shareIntent.getType());

        activity.startActivity(Intent.createChooser(shareIntent, null));
        return genTransaction();
    }

    protected Uri getUri(String filePath) {
        Uri uri;
        if (filePath.startsWith("file://") || filePath.startsWith("content://")) {
            uri = Uri.parse(filePath);
        } else {
            // 对普通文件统一使用file协议作为本地文件的协议.
            uri = Uri.fromFile(new File(filePath));
        }
        return uri;
    }

}
