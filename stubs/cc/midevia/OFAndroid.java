// Stand-in for the renderer's app (cc.midevia). The renderer is not rebuilt: it has no resources to
// unpack, so once the activity's onCreate has returned it calls the activity back on the UI thread,
// onUnpackingResourcesDone() and then onPostCreate(). The rest does nothing.
package cc.midevia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.daltenix.DalteNixActivityInterface;

public class OFAndroid {
    public OFAndroid(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (activity instanceof DalteNixActivityInterface && !activity.isDestroyed()) {
                    ((DalteNixActivityInterface) activity).onUnpackingResourcesDone();
                    ((DalteNixActivityInterface) activity).onPostCreate();
                }
            }
        });
    }

    public void resume() {}

    public void pause() {}

    public void stop() {}

    public static void onSurfaceDestroyed() {}
}
