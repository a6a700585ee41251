// Stand-in for the renderer's gesture listener (cc.midevia): the renderer is not rebuilt.
package cc.midevia;

public class OFGestureListener {
}
