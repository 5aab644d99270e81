package com.tencent.tac.crash;

/**
 * 日志等级，见 {@link TACCrashService#log(TACCrashLogLevel, String, String)}
 */
public enum TACCrashLogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
