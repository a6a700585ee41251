// Stand-in for the recognition SDK's camera settings (com.daltenix).
package com.daltenix;

public class ConfCamera {
    public static int REQUESTED_FRAME_WIDTH = 640;
    public static int REQUESTED_FRAME_HEIGHT = 480;
}
