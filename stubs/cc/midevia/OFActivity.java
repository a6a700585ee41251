// Stand-in for the renderer's activity interface (cc.midevia): the renderer is not rebuilt.
package cc.midevia;

public interface OFActivity {
    OFAndroid activityOfApp();
}
