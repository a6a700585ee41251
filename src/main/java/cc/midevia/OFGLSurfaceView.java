/*
 * Sets up a GL surface view that draws through an OFAndroidWindow renderer. It asks for a GLES 2
 * context when OFEGLConfigChooser reports version 2, and it uses an opaque surface format and a
 * fixed EGL config chooser. Surface destruction is passed on to OFAndroid, and isSetup reports the
 * renderer's state.
 */
package cc.midevia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

class OFGLSurfaceView extends GLSurfaceView {
    
    private OFAndroidWindow           mRenderer;


    public OFGLSurfaceView(Context context) {
        super(context);
        
        mRenderer = new OFAndroidWindow(getWidth(), getHeight());
        
        // This has to run before setRenderer, because GLSurfaceView accepts the client version and
        // the config chooser only before a renderer is set.
        if (OFEGLConfigChooser.getGLESVersion() == 2) {
            setEGLContextClientVersion(2);
        }
        getHolder().setFormat(PixelFormat.OPAQUE);
        setEGLConfigChooser(new OFEGLConfigChooser(5, 6, 5, 0, 16, 0));	
        setRenderer(mRenderer);
    }
    
    public OFGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mRenderer = new OFAndroidWindow(getWidth(), getHeight());
        
        if (OFEGLConfigChooser.getGLESVersion() == 2) {
            setEGLContextClientVersion(2);
        }
        getHolder().setFormat(PixelFormat.OPAQUE);
        setEGLConfigChooser(new OFEGLConfigChooser(5, 6, 5, 0, 16, 0));	
        setRenderer(mRenderer);
    }
    
    public void enableTouchEvents(OFGestureListener listener) {
    }
    
    public void disableOFTouchEvents() {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        
        // This runs after GLSurfaceView has handled the loss of the surface.
        OFAndroid.onSurfaceDestroyed();
    }
    
    boolean isSetup(){
        return mRenderer.isSetup();
        
    }


}
