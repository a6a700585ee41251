// Stand-in for the recognition SDK's image utilities (com.daltenix): nothing of the stand-in needs the
// context it is given; CraftARSDK keeps the one the SDK uses.
package com.daltenix;

import android.content.Context;

public class UtilsImage {
    private static UtilsImage instance;

    public static synchronized UtilsImage Instance() {
        if (instance == null) instance = new UtilsImage();
        return instance;
    }

    public void setContext(Context context) {}
}
