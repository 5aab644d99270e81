/*
 * Stand-in for the analytics SDK's record of one network request's figures.
 */
package com.tencent.stat;

/**
 * Only holds the figures for StatService.reportAppMonitorStat to log through toString. resultType
 * starts at SUCCESS_RESULT_TYPE, and no setter checks its range.
 */
public class StatAppMonitor {

    public static final int SUCCESS_RESULT_TYPE = 0;
    public static final int FAILURE_RESULT_TYPE = 1;

    private final String interfaceName;
    private long reqSize;
    private long respSize;
    private long millisConsume;
    private int returnCode;
    private int resultType = SUCCESS_RESULT_TYPE;

    public StatAppMonitor(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setReqSize(long reqSize) {
        this.reqSize = reqSize;
    }

    public void setRespSize(long respSize) {
        this.respSize = respSize;
    }

    public void setMillisConsume(long millisConsume) {
        this.millisConsume = millisConsume;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    @Override
    public String toString() {
        return "interface=" + interfaceName + ", reqSize=" + reqSize + ", respSize=" + respSize
                + ", millis=" + millisConsume + ", returnCode=" + returnCode + ", resultType=" + resultType;
    }
}
