/*
 * Collects one network request's sizes, duration, return code and outcome into a StatAppMonitor
 * created from the interface name. Each setter writes straight through to the monitor and returns
 * this, so calls chain in any order. The package-private getter lets code in this package read the
 * filled monitor.
 */
package com.tencent.tac.analytics;

import android.support.annotation.NonNull;

import com.tencent.stat.StatAppMonitor;

/**
 * 一次网络请求的监控数据
 */
public class TACNetworkMetrics {

    private final StatAppMonitor monitor;

    public TACNetworkMetrics(@NonNull String interfaceName) {
        monitor = new StatAppMonitor(interfaceName);
    }

    public @NonNull TACNetworkMetrics requestSize(long bytes) {
        monitor.setReqSize(bytes);
        return this;
    }

    public @NonNull TACNetworkMetrics responseSize(long bytes) {
        monitor.setRespSize(bytes);
        return this;
    }

    public @NonNull TACNetworkMetrics durationMillis(long millis) {
        monitor.setMillisConsume(millis);
        return this;
    }

    public @NonNull TACNetworkMetrics returnCode(int code) {
        monitor.setReturnCode(code);
        return this;
    }

    public @NonNull TACNetworkMetrics success(boolean success) {
        monitor.setResultType(success ? StatAppMonitor.SUCCESS_RESULT_TYPE : StatAppMonitor.FAILURE_RESULT_TYPE);
        return this;
    }

    StatAppMonitor getStatAppMonitor() {
        return monitor;
    }
}
