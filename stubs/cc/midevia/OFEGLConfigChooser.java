// Stand-in for the renderer's EGL config chooser (cc.midevia): takes the first config with the given sizes.
package cc.midevia;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class OFEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final int[] attributes;

    public OFEGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        attributes = new int[] {EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
                EGL10.EGL_ALPHA_SIZE, a, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_NONE};
    }

    public static int getGLESVersion() {
        return 2;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
        return configs[0];
    }
}
