/*
 * Shows the available share channels as a plain list dialog and hands the chosen channel id back
 * to the share dialog's callback. Labels are built at the same index as their ids, so a tapped row
 * index maps straight back to its channel id.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The default renderer for share channel chooser
 *
 */

public class DefaultUIRenderer implements ShareUIRenderer {

    @Override
    public void showChooser(final Activity activity, final int[] channels, final TACShareDialog.Callback callback) {

        // Each channel id gets a fixed display label at the same index, which keeps dialog rows
        // and ids paired.
        final CharSequence[] values = new CharSequence[channels.length];
        for (int i = 0; i < channels.length; i++) {
            switch (channels[i]) {
                case ShareChannel.WECHAT_SESSION:
                    values[i] = "微信";
                    break;
                case ShareChannel.WECHAT_TIMELINE:
                    values[i] = "朋友圈";
                    break;
                case ShareChannel.WECHAT_FAVORITE:
                    values[i] = "微信收藏";
                    break;
                case ShareChannel.QQ:
                    values[i] = "QQ";
                    break;
                case ShareChannel.QZONE:
                    values[i] = "QQ空间";
                    break;
                case ShareChannel.WEIBO:
                    values[i] = "微博";
                    break;
                case ShareChannel.SYSTEM:
                    values[i] = "更多";
                    break;
            }
        }
        new AlertDialog.Builder(activity)
                .setItems(values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row index reads the channel id straight from the array, so
                        // for channels {4, 99} a tap on row 1 selects 99. The callback runs before
                        // the dialog is dismissed.
                        onChannelSelected(activity, channels[which], callback);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A subclass can override this hook to act on the chosen channel before or instead of
     * forwarding it to the callback.
     */
    protected void onChannelSelected(final Activity activity, int channel, TACShareDialog.Callback callback) {
        callback.onChannelSelected(activity, channel);
    }
}
