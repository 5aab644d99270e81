package com.tencent.tac.crash;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.qcloud.core.logger.LogAdapter;

public class BuglyLogAdapter implements LogAdapter {
    public boolean isLoggable(int priority, @Nullable String tag) {
        // Priorities below info report not loggable; info, warn and error map to BuglyLog's.
        return priority >= Log.INFO;
    }

    public void log(int priority, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        switch (priority) {
            case Log.INFO:
                BuglyLog.i(tag, message);
                break;
            case Log.WARN:
                BuglyLog.w(tag, message);
                break;
            case Log.ERROR:
                // Only error passes the throwable; a priority above error matches no case and is
                // dropped.
                if (throwable != null) {
                    BuglyLog.e(tag, message, throwable);
                } else {
                    BuglyLog.e(tag, message);
                }
        }
    }
}
