// Stand-in for the recognition SDK's entry point (com.daltenix): starts the camera stand-in and hands
// its frames to the search controller in force, one for a single shot, one after another for the finder.
package com.daltenix;

import android.app.Activity;
import android.content.Context;

public class CraftARSDK {
    private static CraftARSDK instance;
    private final DalteNixCamera camera = new DalteNixCamera();
    private volatile DalteNixSearchController searchController;
    private volatile int finderRun;
    private volatile boolean finding;
    Context context;

    public static synchronized CraftARSDK Instance() {
        if (instance == null) instance = new CraftARSDK();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startCapture(Activity activity) {
        camera.restartCapture();
        CameraThread.Instance(activity).open();
    }

    public DalteNixCamera getCamera() {
        return camera;
    }

    public void setSearchController(DalteNixSearchController controller) {
        searchController = controller;
    }

    public void singleShotSearch() {
        final DalteNixSearchController controller = searchController;
        if (controller == null || !camera.hold()) return;
        final CameraThread cameraThread = CameraThread.Instance(context);
        cameraThread.post(new Runnable() {
            public void run() {
                controller.search(cameraThread.capture());
            }
        });
    }

    public void startFinder() {
        final DalteNixSearchController controller = searchController;
        if (controller == null) return;
        final CameraThread cameraThread = CameraThread.Instance(context);
        final int run = ++finderRun;
        finding = true;
        new Thread("DalteNixFinder") {
            @Override
            public void run() {
                while (finding && run == finderRun) {
                    controller.search(cameraThread.capture());
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public void stopFinder() {
        finding = false;
    }
}
