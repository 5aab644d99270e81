/*
 * Stand-in for the analytics SDK's per-call report target: the key, channel and version that the
 * events sent with it carry.
 */
package com.tencent.stat;

public class StatSpecifyReportedInfo {

    private String appKey;
    private String installChannel;
    private String version;
    private boolean sendImmediately;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setInstallChannel(String installChannel) {
        this.installChannel = installChannel;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSendImmediately(boolean sendImmediately) {
        this.sendImmediately = sendImmediately;
    }

    @Override
    public String toString() {
        return "appKey=" + appKey + ", channel=" + installChannel + ", version=" + version
                + ", immediately=" + sendImmediately;
    }
}
