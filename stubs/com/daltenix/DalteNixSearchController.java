// Stand-in for the recognition SDK's search controller (com.daltenix): the camera hands it each frame; it
// reports the items found in it, or the failure, to the response handler in force.
package com.daltenix;

import java.util.ArrayList;

public abstract class DalteNixSearchController {
    private int requestId;
    volatile DalteNixSearchResponseHandler handler;

    /** The results for a frame that has detail. */
    abstract ArrayList<DalteNixResult> find(byte[] frame) throws DalteNixFailure;

    void search(byte[] frame) {
        DalteNixSearchResponseHandler handler = this.handler;
        int id = ++requestId;
        long start = System.currentTimeMillis();
        try {
            if (frame == null || frame.length == 0) {
                throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_IMAGE_NO_DETAILS, "The picture has not enough details");
            }
            handler.searchResults(find(frame), System.currentTimeMillis() - start, id);
        } catch (DalteNixFailure failure) {
            handler.searchFailed(failure.error, id);
        }
    }
}
