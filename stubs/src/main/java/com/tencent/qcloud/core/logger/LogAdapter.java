/*
 * Stand-in for the cloud SDK's log adapter interface: a sink that QCloudLogger hands each message
 * to when the adapter takes its priority.
 */
package com.tencent.qcloud.core.logger;

public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message, Throwable throwable);
}
