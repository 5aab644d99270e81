/*
 * Stand-in for the device-id service's checks: an id is 32 lower-case hex digits.
 */
package com.tencent.mid.util;

public class Util {

    public static boolean isMidValid(String mid) {
        return mid != null && mid.matches("[0-9a-f]{32}");
    }
}
