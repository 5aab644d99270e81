package com.tencent.tac.social.share;

import android.app.Activity;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.tencent.connect.common.Constants;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

/**
 * The class for display share channels UI and wrap channels share action.
 *
 */
public class TACShareDialog {

    private ShareUIRenderer renderer;

    /**
     * The callback notified when the user selects the channel
     *
     */
    public interface Callback {

        /**
         * Called when the user selects the channel
         *
         * @param activity The activity calling this method.
         * @param channelId The selected channel id, see {@link ShareChannel}.
         */
        void onChannelSelected(Activity activity, int channelId);

    }

    /**
     * The shared table from ShareChannel.getChannels, so every dialog reuses the same channel
     * instances.
     */
    private ShareChannel[] channels;

    /**
     * Creates a share dialog with default ui renderer
     */
    public TACShareDialog() {
        this(new DefaultUIRenderer());
    }

    /**
     * Creates a share dialog with custom UI renderer
     *
     * @param customUIRenderer Custom UI renderer
     */
    public TACShareDialog(ShareUIRenderer customUIRenderer) {
        renderer = customUIRenderer;
        channels = ShareChannel.getChannels();
    }

    /**
     * Share plain text to available channels
     *
     * @param activity The activity calling this method
     * @param message  A plain message to be shared
     */
    public void sharePlainText(Activity activity, String message) {
        dispatch(activity, new ShareRequest(message));
    }

    /**
     * Share bitmap object to available channels
     *
     * @param activity The activity calling this method.
     * @param bitmap   A share bitmap object to be shared
     */
    public void shareBitmap(Activity activity, BitmapObject bitmap) {
        // Forces IMAGE on the bitmap's metadata, overriding any type the caller set, so channels
        // treat it as single media.
        bitmap.getMetadata().setContentType(ContentType.IMAGE);
        dispatch(activity, new ShareRequest(bitmap));
    }

    /**
     * Share url object to available channels
     *
     * @param activity The activity calling this method
     * @param urlObject A share url object to be shared
     */
    public void shareUrl(Activity activity, UrlObject urlObject) {
        dispatch(activity, new ShareRequest(urlObject));
    }

    /**
     * Share file object to available channels
     *
     * @param activity   The activity calling this method
     * @param fileObject A file object
     */
    public void shareFile(Activity activity, FileObject fileObject) {
        // The mime type is filled in only when the caller left it null. An extension MimeTypeMap
        // does not know leaves it null, and intent shares then fall back to the content type.
        if (fileObject.getMetadata().getMimeType() == null) {
            fileObject.getMetadata().setMimeType(getMimeTypeFromPath(fileObject.getFilePath()));
        }
        dispatch(activity, new ShareRequest(fileObject));
    }

    /**
     * Share file objects to available channels
     *
     * @param activity    The activity calling this method
     * @param fileObjects File objects
     */
    public void shareMultiFiles(Activity activity, List<FileObject> fileObjects) {
        shareMultiFiles(activity, fileObjects, new ObjectMetadata.Builder().build());
    }

    /**
     * Share file objects to available channels
     *
     * @param activity       The activity calling this method
     * @param fileObjects    File objects
     * @param objectMetadata The metadata for share file objects
     */
    public void shareMultiFiles(Activity activity, List<FileObject> fileObjects, ObjectMetadata objectMetadata) {
        // A one-element list goes through shareFile to get single-file handling and mime
        // inference. The given metadata replaces the file's own unless it is null.
        if (fileObjects.size() == 1) {
            FileObject file = fileObjects.get(0);
            if (objectMetadata != null) {
                file.setMetadata(objectMetadata);
            }
            shareFile(activity, file);
            return;
        }
        // Several files, or an empty list, are dispatched as one batch. The shared metadata
        // decides the type for the whole batch.
        dispatch(activity, new ShareRequest(fileObjects, objectMetadata));
    }

    /**
     * Get the response of QQ share.<p>
     *
     * <b>QQ share and QZone share special handling.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        intent 回传的Intent参数
     * @return share result, or <code>null</code> if not qq share
     */
    public ShareResult getQQShareResult(int requestCode, int resultCode, Intent data) {
        // Meant for the activity's onActivityResult. The SDK reports to the channel's static
        // listener, and this returns whatever result that listener last stored.
        if (requestCode == Constants.REQUEST_QZONE_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data, QZoneChannel.listener);
            return QZoneChannel.listener.getResult();
        } else if (requestCode == Constants.REQUEST_QQ_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data, QQChannel.listener);
            return QQChannel.listener.getResult();
        }
        return null;
    }

    /**
     * Returns null when the path has no extension that MimeTypeMap recognises.
     */
    private String getMimeTypeFromPath(String path) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);

        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    /**
     * Only channels whose canShare accepts the request are offered, and the renderer gets their
     * ids in table order.
     */
    private void dispatch(Activity activity, final ShareRequest request) {
        List<Integer> channelIds = new ArrayList<Integer>(channels.length);
        for (ShareChannel channel : channels) {
            if (channel != null && channel.canShare(activity, request)) {
                channelIds.add(channel.getId());
            }
        }

        int[] availableChannels = new int[channelIds.size()];
        for (int i = 0; i < availableChannels.length; ++i) {
            availableChannels[i] = channelIds.get(i);
        }

        renderer.showChooser(activity, availableChannels, new Callback() {
            @Override
            public void onChannelSelected(Activity activity, int channelId) {
                // The channel is looked up again by id; an id that is not in the table throws
                // IllegalArgumentException.
                ShareChannel channel = ShareChannel.getChannelById(channelId);
                channel.share(activity, request);
            }
        });
    }
}
