// Stand-in for the recognition SDK's frame hub (com.daltenix): hands the camera's events and frames to
// every consumer that asked for RGBA frames.
package com.daltenix;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoCaptureConsumerHub extends Thread {
    public interface RGBAVideoCaptureConsumer {
        void onReadyToSetPreviewDisplay(int previewWidth, int previewHeight);
        void onPreviewStarted(int cameraIndex, int width, int height);
        void onPreviewRGBAFrame(byte[] buffer);
        void onProcessingDone();
        void onCameraOpenFailed();
    }

    private static VideoCaptureConsumerHub instance;
    private final CopyOnWriteArrayList<RGBAVideoCaptureConsumer> consumers = new CopyOnWriteArrayList<RGBAVideoCaptureConsumer>();
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

    private VideoCaptureConsumerHub() {
        super("DalteNixFrames");
        setDaemon(true);
    }

    public static synchronized VideoCaptureConsumerHub Instance() {
        if (instance == null) instance = new VideoCaptureConsumerHub();
        return instance;
    }

    public void requestRGBAFrames(RGBAVideoCaptureConsumer consumer, boolean requested) {
        if (!requested) {
            consumers.remove(consumer);
        } else if (consumer != null && !consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    void previewStarted(int cameraIndex, int width, int height) {
        for (RGBAVideoCaptureConsumer consumer : consumers) {
            consumer.onReadyToSetPreviewDisplay(width, height);
            consumer.onPreviewStarted(cameraIndex, width, height);
        }
    }

    void cameraOpenFailed() {
        for (RGBAVideoCaptureConsumer consumer : consumers) {
            consumer.onCameraOpenFailed();
        }
    }

    void frame(byte[] frame) {
        frames.add(frame);
    }

    @Override
    public void run() {
        while (true) {
            try {
                byte[] frame = frames.take();
                for (RGBAVideoCaptureConsumer consumer : consumers) {
                    consumer.onPreviewRGBAFrame(frame);
                    consumer.onProcessingDone();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
