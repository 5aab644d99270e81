/*
 * Stand-in for the analytics SDK's report strategies.
 */
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT, ONLY_WIFI, BATCH, APP_LAUNCH, DEVELOPER, PERIOD
}
