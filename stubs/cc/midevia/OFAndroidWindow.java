// Stand-in for the renderer's window (cc.midevia): a GL renderer that draws nothing.
package cc.midevia;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OFAndroidWindow implements GLSurfaceView.Renderer {
    private boolean setup;

    public OFAndroidWindow(int width, int height) {}

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        setup = true;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    public void onDrawFrame(GL10 gl) {}

    public boolean isSetup() {
        return setup;
    }
}
