package com.tencent.tac.social.share;

import android.app.Activity;

/**
 * Shows the share channels to choose from, see {@link DefaultUIRenderer}
 */
public interface ShareUIRenderer {

    /**
     * Shows the channels and reports the chosen one to the callback.
     *
     * @param activity The activity calling this method
     * @param channels The ids of the channels that accept the request, see {@link ShareChannel}
     * @param callback The callback to notify with the selected channel id
     */
    void showChooser(Activity activity, int[] channels, TACShareDialog.Callback callback);
}
