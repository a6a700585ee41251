// Stand-in for the recognition SDK's build information (com.daltenix): BuildSetup fills these fields.
package com.daltenix;

public class Build {
    public static String SDK_CODENAME;
    public static String SDK_VERSION;
    public static int VERSION_MAJOR_CODE;
    public static boolean autoReleaseCameraBuffer;

    /** Runs the SDK's setup, which installs the item and content factories. */
    public static void setup() {
        BuildSetup.setup();
    }
}
