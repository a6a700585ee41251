// Stand-in for the recognition SDK's cloud recognition (com.daltenix). It does the work for real against
// the search server: setCollection asks the connect address whether the token names a collection, and its
// search controller sends each frame with the token to the search address.
package com.daltenix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

public class DalteNixCloudRecognition {
    private static DalteNixCloudRecognition instance;
    private String searchUrl, connectUrl;
    private boolean embedCustom;
    private volatile DalteNixCollection collection;

    private final DalteNixSearchController controller = new DalteNixSearchController() {
        @Override
        ArrayList<DalteNixResult> find(byte[] frame) throws DalteNixFailure {
            DalteNixCollection current = collection;
            if (current == null) throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_COLLECTION, "No collection is set");
            try {
                HttpCall call = HttpCall.request(searchUrl + "?token=" + HttpCall.encode(current.token)
                        + "&embed_custom=" + embedCustom, frame, "application/octet-stream");
                return parseResults(current, new JSONObject(call.text()).getJSONArray("results"));
            } catch (IOException | JSONException e) {
                throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_NETWORK, "No answer from the search server");
            }
        }
    };

    public static synchronized DalteNixCloudRecognition Instance() {
        if (instance == null) instance = new DalteNixCloudRecognition();
        return instance;
    }

    /** Builds each result's item through the item factory set last. */
    static ArrayList<DalteNixResult> parseResults(DalteNixCollection collection, JSONArray array) throws JSONException {
        ArrayList<DalteNixResult> results = new ArrayList<DalteNixResult>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject result = array.getJSONObject(i);
            DalteNixItem item = DalteNixItemFactory.build(collection, result.getJSONObject("item"));
            DalteNixImage image = new DalteNixImage(result.getJSONObject("image").optString("thumb_120", null));
            results.add(new DalteNixResult(result.getInt("score"), image, item));
        }
        return results;
    }

    public void setSearchURL(String url) { searchUrl = url; }

    public void setConnectURL(String url) { connectUrl = url; }

    public void setEmbedCustom(boolean embed) { embedCustom = embed; }

    public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler responseHandler) { controller.handler = responseHandler; }

    public DalteNixSearchController getSearchController() { return controller; }

    public void setCollection(final String token, final SetCloudCollectionListener listener) {
        new Thread("DalteNixConnect") {
            @Override
            public void run() {
                DalteNixError error;
                try {
                    HttpCall call = HttpCall.request(connectUrl, ("token=" + HttpCall.encode(token)).getBytes(),
                            "application/x-www-form-urlencoded");
                    if (call.code == 200) {
                        collection = new DalteNixCollection(token);
                        HttpCall.onMainThread(new Runnable() {
                            public void run() { listener.collectionReady(); }
                        });
                        return;
                    }
                    error = new DalteNixError(DalteNixError.ERROR_CODES.ERROR_TOKEN_INVALID, new JSONObject(call.text()).optString("message"));
                } catch (IOException | JSONException e) {
                    error = new DalteNixError(DalteNixError.ERROR_CODES.ERROR_NETWORK, "No answer from the search server");
                }
                final DalteNixError failure = error;
                HttpCall.onMainThread(new Runnable() {
                    public void run() { listener.setCollectionFailed(failure); }
                });
            }
        }.start();
    }
}
