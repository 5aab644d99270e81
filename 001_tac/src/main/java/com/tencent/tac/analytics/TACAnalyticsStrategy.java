/*
 * Six analytics report strategies; analytics options hold one in their strategy field.
 */
package com.tencent.tac.analytics;

/**
 * 上报策略，名称与 StatReportStrategy 一致，配置中以序号表示
 */
public enum TACAnalyticsStrategy {
    INSTANT, ONLY_WIFI, BATCH, APP_LAUNCH, DEVELOPER, PERIOD
}
