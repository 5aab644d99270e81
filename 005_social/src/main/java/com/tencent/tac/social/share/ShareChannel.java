/*
 * Base type for every share target, and also the fixed registry of them. getChannels fills a
 * seven-slot array on first use, pairing each channel instance with its public id, and
 * getChannelById looks an id up in that array. Subclasses decide through canShare whether a
 * request is offered and carry it out through share.
 */
package com.tencent.tac.social.share;

import android.app.Activity;

/**
 * The base class for share channel
 *
 */

abstract public class ShareChannel {

    public static final String LOG_TAG = "shareObject";

    /**
     * 微信会话
     */
    public static final int WECHAT_SESSION = 1;

    /**
     * 微信朋友圈
     */
    public static final int WECHAT_TIMELINE = 2;

    /**
     * 微信收藏
     */
    public static final int WECHAT_FAVORITE = 3;

    /**
     * QQ
     */
    public static final int QQ = 4;

    /**
     * QQ空间
     */
    public static final int QZONE = 5;

    /**
     * 微博
     */
    public static final int WEIBO = 6;

    /**
     * 本地分享（系统）
     */
    public static final int SYSTEM = 99;

    /**
     * Slot order is the order in which dispatch offers channels to the chooser, and the last slot
     * always holds the system channel.
     */
    private static final ShareChannel[] CHANNELS = new ShareChannel[7];

    private int id;

    static ShareChannel[] getChannels() {
        // Only the first slot is checked, so the array is filled once and the same instances are
        // reused after that.
        if (CHANNELS[0] == null) {
            CHANNELS[0] = new WeChatShare(0);
            CHANNELS[0].setId(WECHAT_SESSION);

            CHANNELS[1] = new WeChatShare(1);
            CHANNELS[1].setId(WECHAT_TIMELINE);

            CHANNELS[2] = new WeChatShare(2);
            CHANNELS[2].setId(WECHAT_FAVORITE);

            CHANNELS[3] = new QQChannel();
            CHANNELS[3].setId(QQ);

            CHANNELS[4] = new QZoneChannel();
            CHANNELS[4].setId(QZONE);

            CHANNELS[5] = new WeiboShare();
            CHANNELS[5].setId(WEIBO);
            
            CHANNELS[CHANNELS.length - 1] = new IntentChannel();
            CHANNELS[CHANNELS.length - 1].setId(SYSTEM);
        }
        return CHANNELS;
    }

    static ShareChannel getChannelById(int channelId) {
        for (ShareChannel channel : getChannels()) {
            if (channel != null && channel.getId() == channelId) {
                return channel;
            }
        }
        // An id that is not in the registry, such as 7, throws instead of returning null.
        throw new IllegalArgumentException("invalid channel id : " + channelId);
    }

    private void setId(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    abstract void share(Activity activity, ShareRequest request);

    abstract boolean canShare(Activity activity, ShareRequest request);
}
