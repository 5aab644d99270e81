/*
 * Tags WeChat requests with an "auth_" or "share_" prefix plus the current milliseconds, so
 * responses can be routed by prefix; null or any other value matches neither.
 */
package com.tencent.tac.social;

public class WeChatTransaction {
    public static String genAuthTransaction() {
        return "auth_" + System.currentTimeMillis();
    }

    public static String genShareTransaction() {
        return "share_" + System.currentTimeMillis();
    }

    static boolean isAuthTransaction(String transaction) {
        return transaction != null && transaction.startsWith("auth_");
    }

    static boolean isShareTransaction(String transaction) {
        return transaction != null && transaction.startsWith("share_");
    }
}
