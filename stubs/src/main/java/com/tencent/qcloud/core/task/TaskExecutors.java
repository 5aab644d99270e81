/*
 * Stand-in for the cloud SDK's executors: a background pool for commands and one that posts to
 * the main looper.
 */
package com.tencent.qcloud.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutors {

    public static final ExecutorService COMMAND_EXECUTOR = Executors.newCachedThreadPool();

    public static final Executor UI_THREAD_EXECUTOR = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private TaskExecutors() {
    }
}
