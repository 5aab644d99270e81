package com.tencent.tac.storage;

/**
 * 任务进度回调，在 UI 线程执行
 */
public interface StorageProgressListener<T> {

    void onProgress(T snapshot);
}
