// Stand-in for the recognition SDK's on-device collection (com.daltenix): a bundle stored on the device.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixOnDeviceCollection extends DalteNixCollection {
    final JSONObject bundle;

    DalteNixOnDeviceCollection(String token, JSONObject bundle) {
        super(token);
        this.bundle = bundle;
    }

    /** Downloads the bundle again. */
    public void sync(final DalteNixOnDeviceCollectionManager.SyncCollectionListener listener) {
        final DalteNixOnDeviceCollection self = this;
        new Thread("DalteNixSync") {
            @Override
            public void run() {
                try {
                    final DalteNixOnDeviceCollection synced = new DalteNixOnDeviceCollection(token,
                            DalteNixOnDeviceCollectionManager.Instance().download(token));
                    HttpCall.onMainThread(new Runnable() {
                        public void run() {
                            listener.syncProgress(synced, 1f);
                            listener.syncSuccessful(synced);
                        }
                    });
                } catch (final DalteNixFailure e) {
                    HttpCall.onMainThread(new Runnable() {
                        public void run() { listener.syncFailed(self, e.error); }
                    });
                }
            }
        }.start();
    }
}
