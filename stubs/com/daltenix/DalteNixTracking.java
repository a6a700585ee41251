// Stand-in for the recognition SDK's tracker (com.daltenix). Nothing is rendered: adding an item downloads
// its 3D models from their addresses, and while tracking, the camera's frames are compared with each
// added item's picture fingerprint, so an item is found when the camera sees its picture and lost when
// it no longer does.
package com.daltenix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DalteNixTracking {
    private static DalteNixTracking instance;
    private final Map<DalteNixItemAR, Boolean> items = new HashMap<DalteNixItemAR, Boolean>();
    private volatile boolean tracking;
    private int trackingRun;

    public static synchronized DalteNixTracking Instance() {
        if (instance == null) instance = new DalteNixTracking();
        return instance;
    }

    public synchronized DalteNixError addItem(DalteNixItemAR item) {
        items.put(item, false);
        for (DalteNixContentBase content : item.getContents()) {
            if (content instanceof DalteNixContent3dmodel) {
                download((DalteNixContent3dmodel) content);
            }
        }
        return null;
    }

    private void download(final DalteNixContent3dmodel model) {
        new Thread("DalteNixContent") {
            @Override
            public void run() {
                DalteNixContentDownloadProgressHandler handler = model.handler;
                try {
                    if (HttpCall.request(model.json.optString("url"), null, null).code != 200) {
                        throw new IOException("not found");
                    }
                    if (handler != null) {
                        handler.onDownloadProgress(model, 1.0);
                        handler.onDownloadFinished(model);
                        handler.onContentLoaded(model);
                    }
                } catch (IOException e) {
                    if (handler != null) handler.onContentLoadFailed(model);
                }
            }
        }.start();
    }

    public synchronized void startTracking() {
        if (tracking) return;
        tracking = true;
        final int run = ++trackingRun;
        new Thread("DalteNixTracking") {
            @Override
            public void run() {
                while (tracking && run == trackingRun) {
                    byte[] frame = CameraThread.readFrame();
                    String seen = frame == null ? "" : DalteNixOnDeviceIR.fingerprint(frame);
                    synchronized (DalteNixTracking.this) {
                        for (Map.Entry<DalteNixItemAR, Boolean> entry : items.entrySet()) {
                            boolean found = seen.equals(entry.getKey().getFingerprint());
                            if (found != entry.getValue()) {
                                entry.setValue(found);
                                if (found) entry.getKey().trackingStarted();
                                else entry.getKey().trackingLost();
                            }
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public synchronized void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    public synchronized void removeAllItems() {
        items.clear();
    }
}
