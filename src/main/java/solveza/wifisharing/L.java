package solveza.wifisharing;

import android.util.Log;

// Debug messages are only logged when DEBUG is set; errors are always logged.
class L {
    /**
     * Static and non-final, so debug logging can be switched at runtime.
     */
    static boolean DEBUG = false;

    public static void d(String s)
    {
        if (DEBUG) {
            Log.d("wifisharing", s);
        }
    }

    public static void e(String s)
    {
        Log.e("wifisharing", s);
    }
}
