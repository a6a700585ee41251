// Stand-in for the recognition SDK's app event forwarder (com.daltenix): the renderer it feeds is not rebuilt.
package com.daltenix;

public class AppEventForwarder {
    public static void forwardResume() {}
    public static void forwardPause() {}
    public static void forwardFinish() {}
}
