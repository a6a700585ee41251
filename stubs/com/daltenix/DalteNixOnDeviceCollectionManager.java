// Stand-in for the recognition SDK's on-device collection manager (com.daltenix). It does the work for
// real: a collection's bundle is downloaded from the sync address and stored under the app's files, one
// file a token.
package com.daltenix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DalteNixOnDeviceCollectionManager {
    public interface AddCollectionListener {
        void addCollectionProgress(float progress);
        void addCollectionFailed(DalteNixError error);
        void collectionAdded(DalteNixOnDeviceCollection collection);
    }

    public interface DeleteCollectionListener {
        void collectionDeleted();
        void deleteCollectionFailed(DalteNixError error);
    }

    public interface SyncCollectionListener {
        void syncSuccessful(DalteNixOnDeviceCollection collection);
        void syncProgress(DalteNixOnDeviceCollection collection, float progress);
        void syncFinishedWithErrors(DalteNixOnDeviceCollection collection, DalteNixError error);
        void syncFailed(DalteNixOnDeviceCollection collection, DalteNixError error);
    }

    private static DalteNixOnDeviceCollectionManager instance;
    private String syncUrl;

    public static synchronized DalteNixOnDeviceCollectionManager Instance() {
        if (instance == null) instance = new DalteNixOnDeviceCollectionManager();
        return instance;
    }

    public void setSyncURL(String url) {
        syncUrl = url;
    }

    private File folder() {
        File folder = new File(CraftARSDK.Instance().context.getFilesDir(), "daltenix_collections");
        folder.mkdirs();
        return folder;
    }

    private File file(String token) {
        return new File(folder(), HttpCall.encode(token) + ".json");
    }

    /** The collection stored on the device under this token, or null. */
    public DalteNixOnDeviceCollection get(String token) {
        try {
            return new DalteNixOnDeviceCollection(token, new JSONObject(new String(Files.readAllBytes(file(token).toPath()))));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The uuids of the collections stored on the device. */
    public List<String> listCollections() {
        List<String> uuids = new ArrayList<String>();
        File[] files = folder().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                uuids.add(new JSONObject(new String(Files.readAllBytes(files[i].toPath()))).getJSONObject("collection").getString("uuid"));
            } catch (IOException | JSONException e) {
                CLog.e("Unreadable collection " + files[i]);
            }
        }
        return uuids;
    }

    /** Downloads the token's bundle from the sync address and stores it. */
    JSONObject download(String token) throws DalteNixFailure {
        try {
            HttpCall call = HttpCall.request(syncUrl + "?token=" + HttpCall.encode(token), null, null);
            JSONObject answer = new JSONObject(call.text());
            if (call.code != 200) {
                throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_COLLECTION, answer.optString("message"));
            }
            Files.write(file(token).toPath(), call.body);
            return answer;
        } catch (IOException | JSONException e) {
            throw new DalteNixFailure(DalteNixError.ERROR_CODES.ERROR_NETWORK, "The collection could not be downloaded");
        }
    }

    public void addCollectionWithToken(final String token, final AddCollectionListener listener) {
        new Thread("DalteNixAddCollection") {
            @Override
            public void run() {
                try {
                    final DalteNixOnDeviceCollection collection = new DalteNixOnDeviceCollection(token, download(token));
                    HttpCall.onMainThread(new Runnable() {
                        public void run() {
                            listener.addCollectionProgress(1f);
                            listener.collectionAdded(collection);
                        }
                    });
                } catch (final DalteNixFailure e) {
                    HttpCall.onMainThread(new Runnable() {
                        public void run() { listener.addCollectionFailed(e.error); }
                    });
                }
            }
        }.start();
    }

    public void deleteCollection(String token, final DeleteCollectionListener listener) {
        final boolean deleted = file(token).delete();
        HttpCall.onMainThread(new Runnable() {
            public void run() {
                if (deleted) {
                    listener.collectionDeleted();
                } else {
                    listener.deleteCollectionFailed(new DalteNixError(DalteNixError.ERROR_CODES.ERROR_COLLECTION, "The collection is not on the device"));
                }
            }
        });
    }
}
