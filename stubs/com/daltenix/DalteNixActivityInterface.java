// Stand-in for the recognition SDK's activity callbacks (com.daltenix), called by the renderer stand-in.
package com.daltenix;

public interface DalteNixActivityInterface {
    void onLoadPercent(float percent);
    void onGLSurfaceCreated();
    void onUnpackingResourcesDone();
    void onPostCreate();
}
