// Stand-in for the recognition SDK's on-device recognition (com.daltenix). It does the work for real,
// without the network: a frame matches the items of the loaded collection whose picture has the same
// fingerprint (SHA-256 of the picture's bytes) as the frame.
package com.daltenix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class DalteNixOnDeviceIR {
    private static DalteNixOnDeviceIR instance;
    private volatile DalteNixOnDeviceCollection collection;

    private final DalteNixSearchController controller = new DalteNixSearchController() {
        @Override
        ArrayList<DalteNixResult> find(byte[] frame) throws DalteNixFailure {
            DalteNixOnDeviceCollection current = collection;
            if (current == null) throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_COLLECTION, "No collection is loaded");
            try {
                String fingerprint = fingerprint(frame);
                JSONArray items = current.bundle.getJSONArray("items");
                JSONArray matches = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (fingerprint.equals(item.optString("fingerprint"))) {
                        matches.put(new JSONObject().put("score", 100).put("item", item)
                                .put("image", new JSONObject().put("thumb_120", item.optString("thumb_120"))));
                    }
                }
                return DalteNixCloudRecognition.parseResults(current, matches);
            } catch (JSONException e) {
                throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_COLLECTION, "The collection is damaged");
            }
        }
    };

    public static synchronized DalteNixOnDeviceIR Instance() {
        if (instance == null) instance = new DalteNixOnDeviceIR();
        return instance;
    }

    static String fingerprint(byte[] picture) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(picture)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler responseHandler) { controller.handler = responseHandler; }

    public DalteNixSearchController getSearchController() { return controller; }

    public void setCollection(final DalteNixOnDeviceCollection onDeviceCollection, final SetOnDeviceCollectionListener listener) {
        HttpCall.onMainThread(new Runnable() {
            public void run() {
                collection = onDeviceCollection;
                listener.setCollectionProgress(1.0);
                listener.collectionReady(Collections.<DalteNixError>emptyList());
            }
        });
    }

    public void setCollection(String token, final SetOnDeviceCollectionListener listener) {
        final DalteNixOnDeviceCollection stored = DalteNixOnDeviceCollectionManager.Instance().get(token);
        if (stored != null) {
            setCollection(stored, listener);
            return;
        }
        HttpCall.onMainThread(new Runnable() {
            public void run() {
                listener.setCollectionFailed(new DalteNixError(DalteNixError.ERROR_CODES.ERROR_COLLECTION, "The collection is not on the device"));
            }
        });
    }
}
