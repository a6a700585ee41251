// Stand-in for the recognition SDK's search response handler (com.daltenix).
package com.daltenix;

import java.util.ArrayList;

public interface DalteNixSearchResponseHandler {
    void searchResults(ArrayList<DalteNixResult> results, long latency, int requestId);
    void searchFailed(DalteNixError error, int requestId);
}
