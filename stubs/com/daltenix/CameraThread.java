// Stand-in for the recognition SDK's camera thread (com.daltenix). The device is not rebuilt: the camera
// sees the picture file named by the system property daltenix.camera.picture, read again for each frame,
// and fails to open when there is no such file.
package com.daltenix;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraThread extends Thread {
    public interface OnCameraClosedListener {
        void onCameraClosed();
    }

    private static CameraThread instance;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private VideoCaptureConsumerHub hub;
    private OnCameraClosedListener closedListener;

    private CameraThread() {
        super("DalteNixCamera");
        setDaemon(true);
    }

    public static synchronized CameraThread Instance(Context context) {
        if (instance == null) instance = new CameraThread();
        return instance;
    }

    public void setVideoCaptureConsumer(VideoCaptureConsumerHub hub) {
        this.hub = hub;
    }

    public void setOnCameraClosedListener(OnCameraClosedListener listener) {
        this.closedListener = listener;
    }

    /** The frame the camera sees now: the picture file's bytes, or null when there is no file. */
    static byte[] readFrame() {
        String path = System.getProperty("daltenix.camera.picture");
        if (path == null || !new File(path).isFile()) return null;
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes a frame for a search, handing it to the consumers of the preview's frames too. */
    byte[] capture() {
        byte[] frame = readFrame();
        if (frame != null) hub.frame(frame);
        return frame;
    }

    void post(Runnable task) {
        tasks.add(task);
    }

    /** Opens the camera and reports the preview started at the requested size, or the failure. */
    void open() {
        post(new Runnable() {
            public void run() {
                if (readFrame() == null) {
                    hub.cameraOpenFailed();
                } else {
                    hub.previewStarted(0, ConfCamera.REQUESTED_FRAME_WIDTH, ConfCamera.REQUESTED_FRAME_HEIGHT);
                }
            }
        });
    }

    @Override
    public void run() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                CLog.e("Camera task failed: " + e);
            }
        }
    }
}
