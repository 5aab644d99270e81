/*
 * Int codes for share content kinds, in a class that is never instantiated.
 */
package com.tencent.tac.social.share;

/**
 * 分享内容类型
 */
public final class ContentType {

    public static final int AUDIO = 1;

    public static final int VIDEO = 2;

    public static final int IMAGE = 4;

    public static final int WEB_PAGE = 8;

    private ContentType() {
    }
}
