/*
 * Process-wide entry point that hands out a new QQ or WeChat sign-in provider on each call.
 */
package com.tencent.tac.authorization;

import android.content.Context;

import com.tencent.tac.TACBaseService;
import com.tencent.tac.authorization.oauth2.QQAuthProvider;
import com.tencent.tac.authorization.oauth2.WeChatAuthProvider;

public class TACAuthorizationService extends TACBaseService {

    private volatile static TACAuthorizationService instance;

    /**
     * Get TACAuthorizationService instance
     *
     * @return TACAuthorizationService instance
     */
    public static TACAuthorizationService getInstance() {
        // Double-checked locking: the volatile field makes a finished instance visible to other
        // threads, and the lock keeps two threads that race here from each building one.
        if (instance == null) {
            synchronized (TACAuthorizationService.class) {
                if (instance == null) {
                    instance = new TACAuthorizationService();
                }
            }
        }

        return instance;
    }

    private TACAuthorizationService() {
    }

    /**
     * Each call builds a new provider. Its constructor throws when the matching provider config is
     * missing.
     */
    public QQAuthProvider getQQAuthProvider(Context context) {
        return new QQAuthProvider(context);
    }

    public WeChatAuthProvider getWeChatAuthProvider(Context context) {
        return new WeChatAuthProvider(context);
    }
}
