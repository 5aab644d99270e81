/*
 * Stand-in for the device-id service's local store: the id kept in the app's preferences.
 */
package com.tencent.mid.b;

import android.content.Context;
import android.content.SharedPreferences;

public class g {

    private final SharedPreferences preferences;

    private g(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("mid", Context.MODE_PRIVATE);
    }

    public static g a(Context context) {
        return new g(context);
    }

    /** The cached id, or null. */
    public String f() {
        return preferences.getString("mid", null);
    }

    public void a(String mid) {
        preferences.edit().putString("mid", mid).commit();
    }
}
