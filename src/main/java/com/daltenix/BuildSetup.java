/*
 * Sets the SDK identity fields on Build and the log tag once, when the class is first loaded;
 * setup() installs the AR item and content factories.
 */
package com.daltenix;

class BuildSetup {
    static {
        Build.SDK_CODENAME = "ODIRAR";
        Build.SDK_VERSION = "ODIRAR-2";
        Build.VERSION_MAJOR_CODE = 2;
        Build.autoReleaseCameraBuffer = false;
        CLog.TAG = "DalteNix Pro SDK 2.2";
    }

    public static void setup() {
        DalteNixItemFactory.setFactory(new DalteNixItemARFactory());
        DalteNixContentFactoryBase.setFactory(new DalteNixContentFactory());
    }
}
