// Stand-in for the recognition SDK's image utilities (com.daltenix): keeps the application context.
package com.daltenix;

import android.content.Context;

public class UtilsImage {
    private static UtilsImage instance;
    private Context context;

    public static synchronized UtilsImage Instance() {
        if (instance == null) instance = new UtilsImage();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
