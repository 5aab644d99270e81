package com.tencent.tac.crash;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.qcloud.core.logger.LogAdapter;

public class BuglyLogAdapter implements LogAdapter {
    public boolean isLoggable(int priority, @Nullable String tag) {
        // Priorities below 4 report not loggable; 4 to 6 map to info, warn and error.
        return priority >= 4;
    }

    public void log(int priority, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        // 4 = info, 5 = warn, 6 = error
        switch (priority) {
            case 4:
                BuglyLog.i(tag, message);
                break;
            case 5:
                BuglyLog.w(tag, message);
                break;
            case 6:
                // Only error passes the throwable; a priority above 6 matches no case and is
                // dropped.
                if (throwable != null) {
                    BuglyLog.e(tag, message, throwable);
                } else {
                    BuglyLog.e(tag, message);
                }
        }
    }
}
