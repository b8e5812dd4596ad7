// Stand-in for KLog (com.socks.library), a logging library: the static forms the app calls, written to android.util.Log.
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static final String TAG = "KLog";

    private KLog() {
    }

    public static void i(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    public static void d(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void e(String tag, Object... msg) {
        Log.e(tag, join(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * The library prints several values as 'Param[i] =' lines; this stub joins them with spaces.
     */
    private static String join(Object... msg) {
        if (msg == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
