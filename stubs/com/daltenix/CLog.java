// Stand-in for the recognition SDK's logger (com.daltenix): writes to android.util.Log under TAG.
package com.daltenix;

import android.util.Log;

public class CLog {
    public static String TAG = "DalteNix";

    public static void e(String message) { Log.e(TAG, message); }
    public static void v(String message) { Log.v(TAG, message); }
    public static void d(String message) { Log.d(TAG, message); }
    public static void i(String message) { Log.i(TAG, message); }
}
