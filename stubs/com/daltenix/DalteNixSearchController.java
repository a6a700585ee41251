// Stand-in for the recognition SDK's search controller (com.daltenix): the camera hands it each frame to search.
package com.daltenix;

public abstract class DalteNixSearchController {
    abstract void search(byte[] frame);
}
