/*
 * Stand-in for the device-id service: makes a new id on a background thread, keeps it in the
 * app's preferences (where g reads the cached one) and answers the callback with it.
 */
package com.tencent.mid.api;

import android.content.Context;
import android.util.Log;

import com.tencent.mid.b.g;

import java.util.UUID;

public class MidService {

    public static void requestMid(final Context context, final MidCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mid = UUID.randomUUID().toString().replace("-", "");
                g.a(context).a(mid);
                Log.i("MidService", "request mid -> " + mid);
                callback.onSuccess(new MidEntity(mid));
            }
        }, "mid-request").start();
    }
}
