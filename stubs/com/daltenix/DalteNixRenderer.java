// Stand-in for the recognition SDK's renderer (com.daltenix): a renderer is not rebuilt, so it draws nothing.
package com.daltenix;

public class DalteNixRenderer {
    private static DalteNixRenderer instance;

    public static synchronized DalteNixRenderer Instance() {
        if (instance == null) instance = new DalteNixRenderer();
        return instance;
    }

    public void orientationChanged() {}

    public void onActivityDestroyedForOrientationChange() {}
}
