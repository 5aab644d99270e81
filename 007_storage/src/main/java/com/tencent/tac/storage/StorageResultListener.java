package com.tencent.tac.storage;

/**
 * 任务结果回调，在 UI 线程执行
 */
public interface StorageResultListener<T> {

    void onSuccess(T snapshot);

    /**
     * 失败原因见 {@link TACStorageTaskSnapshot#getError()}
     */
    void onFailure(T snapshot);
}
