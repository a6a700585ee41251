// Stand-in for the recognition SDK's camera (com.daltenix): a single shot holds the capture until
// restartCapture().
package com.daltenix;

public class DalteNixCamera {
    private boolean held;

    public synchronized void restartCapture() {
        held = false;
    }

    /** Takes the capture for one shot; false while a shot still holds it. */
    synchronized boolean hold() {
        if (held) return false;
        held = true;
        return true;
    }
}
