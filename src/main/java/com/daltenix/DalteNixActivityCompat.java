/*
 * An abstract AppCompat activity that hosts an OFAndroid app and connects camera capture to it.
 * The first onCreate of an instance starts the shared camera thread and the capture hub, and
 * registers an RGBA consumer. That consumer posts preview-start and camera-failure callbacks to
 * the UI thread and passes frames straight to onPreviewFrame. The lifecycle methods resume, pause
 * or stop the OFAndroid app and pass each event on through AppEventForwarder. An orientation
 * listener notifies the renderer on every sensor reading and flags 90-degree display rotations,
 * using a static last rotation shared by all instances.
 */
package com.daltenix;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import cc.midevia.OFActivity;
import cc.midevia.OFAndroid;

public abstract class DalteNixActivityCompat extends AppCompatActivity
	implements OFActivity, DalteNixActivityInterface {

	/**
	 * Null until onCreate, and set back to null by finishInternal, so a resume after finish() logs
	 * an error instead of resuming.
	 */
	OFAndroid ofApp = null;

	public abstract void onCameraOpenFailed();
	public abstract void onPreviewStarted(int width, int height);

	static final int REQUEST_CODE_VIDEO_FULLSCREEN = 1;

	@Override
	public void onLoadPercent(float percent) {

	}

	@Override
	public void onGLSurfaceCreated() {

	}

	@Override
	public void onUnpackingResourcesDone() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new instance always sees null here, so the setup branch runs; onPostCreate runs only
		// if onCreate is entered again while the app still exists.
		if(ofApp == null) {
			ofApp = new OFAndroid(this);
            Build.setup();
			final Context applicationContext = getApplicationContext();

			DalteNixTracking.Instance();
			DalteNixRenderer.Instance();

			UtilsImage.Instance().setContext(applicationContext);

			// We use RGBA frames in OF
			mRGBAVideoCaptureConsumer = new MyRGBAVideoCaptureConsumer(this);

			VideoCaptureConsumerHub videoCaptureConsumerHub = VideoCaptureConsumerHub.Instance();
			// Registers the consumer for RGBA frames; onDestroy and finishInternal both undo this
			// with false.
			videoCaptureConsumerHub.requestRGBAFrames(mRGBAVideoCaptureConsumer, true);

			CameraThread cameraThread = CameraThread.Instance(applicationContext);

			// Starts the shared camera thread and the hub only when they are not running, so a
			// later activity does not start them a second time.
			if (cameraThread.isAlive() == false) {
				cameraThread.start();
			}

			if (videoCaptureConsumerHub.isAlive() == false) {
				videoCaptureConsumerHub.start();
			}

			// Frames go from the camera thread to the hub, which passes RGBA frames on to the
			// registered consumer.
			cameraThread.setVideoCaptureConsumer(videoCaptureConsumerHub);

			// When the camera closes, onCameraReleased runs; its default body is empty for
			// subclasses to override.
			cameraThread.setOnCameraClosedListener(new CameraThread.OnCameraClosedListener() {
				@Override
				public void onCameraClosed() {
					onCameraReleased();
				}
			});
		}
		else {
			onPostCreate();
		}

		// One listener per instance; it is enabled on every onCreate and disabled in onDestroy.
		if (mOrientationListener == null) {
			mOrientationListener = new OrientationListener(getApplicationContext());
		}
		mOrientationListener.enable();
	}

	@Override
	public abstract void onPostCreate();

	@Override
	public void onResume() {
		super.onResume();
		if(ofApp!=null){
			ofApp.resume();
		}else{
			CLog.e("ofApp is null");
		}
		CLog.v("Forwarding resume() from " + this);
		AppEventForwarder.forwardResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		if(ofApp!=null){
			ofApp.pause();
		}
		CLog.v("Forwarding pause() from " + this);
		AppEventForwarder.forwardPause();
	}
	@Override
	public void finish(){
		// Stops the OF app and unregisters the consumer before the activity actually finishes.
		this.finishInternal();
		super.finish();
	}
	private void finishInternal(){
		if(ofApp!=null){
			ofApp.stop();
			ofApp = null;
			CLog.v("ofApp released!");
		}

		VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
		CLog.v("Forwarding finish() from " + this);
		AppEventForwarder.forwardFinish();
	}
	@Override
	public void onBackPressed(){
		// Where super.onBackPressed() finishes the activity, finish() releases it.
		super.onBackPressed();
	}
	@Override
	public void onDestroy(){
		// Also when the system recreates the activity without finish().
		mOrientationListener.disable();
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
		super.onDestroy();
	}

	@Override
	public OFAndroid activityOfApp(){
		return ofApp;
	}

	public void onCameraReleased() {}


	private class MyRGBAVideoCaptureConsumer implements VideoCaptureConsumerHub.RGBAVideoCaptureConsumer {
		DalteNixActivityCompat mActivity;
		MyRGBAVideoCaptureConsumer(DalteNixActivityCompat activity) { mActivity = activity; }

		@Override
		public void onReadyToSetPreviewDisplay(int previewWidth, int previewHeight) {

		}

		@Override
		public void onPreviewStarted(final int cameraIndex, final int width, final int height) {
			// Posts to the UI thread, so the subclass's abstract onPreviewStarted always runs
			// there.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.onPreviewStarted(width, height);
				}
			});
		}

		@Override
		public void onPreviewRGBAFrame(byte[] buffer) {
			// Unlike the other callbacks, frames are not posted, so onPreviewFrame runs on
			// whichever thread delivers them.
			mActivity.onPreviewFrame(buffer);
		}


        @Override
        public void onProcessingDone() {}

		@Override
		public void onCameraOpenFailed() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.onCameraOpenFailed();
				}
			});
		}
	}

	/**
	 * This hack allows us to restart OF activity so it gets the proper context.
	 * */
	private static int lastOrientation = -1;
	private class OrientationListener extends OrientationEventListener {
		/**
		 * Last sensor angle in degrees; -1 makes the first reading count as a change.
		 */
		int lastRotationDegrees = -1;
		public OrientationListener(Context context) {
				super(context, SensorManager.SENSOR_DELAY_NORMAL);
			}

			@Override
			public void onOrientationChanged(int orientation) {
				// When the angle is unchanged, the renderer is still notified, but the display
				// rotation check is skipped.
				if (orientation == lastRotationDegrees) {
					//No change
					DalteNixRenderer.Instance().orientationChanged();
					lastRotationDegrees = orientation;
					return;
				}
				//TODO this only works in portrait/landscape, not supporting reverse portrait/landscape / rotations of 180 degrees
				WindowManager windowManager =  (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				int currentDisplayOrientation = windowManager.getDefaultDisplay().getRotation();

				// -1 means no rotation has been recorded yet, so the first reading only stores it;
				// being static, the value carries over to new activity instances.
				if(currentDisplayOrientation != lastOrientation) {

					if (lastOrientation != -1) {

						// Even rotations are 0 and 180 degrees, odd ones are 90 and 270. Example:
						// going from 0 to 1 sets isNowPortrait, so the renderer is told; going
						// from 0 to 2 sets neither flag.
						boolean isNowPortrait = lastOrientation % 2 == 0 && currentDisplayOrientation % 2 != 0;
						boolean isNowLandscape = lastOrientation % 2 != 0 && currentDisplayOrientation % 2 == 0;
						if (isNowPortrait || isNowLandscape) {
							CLog.d("Rotated 90 degrees");
						/* Let's destroy the view so it is forced to re-start the activity */
							CLog.d("DalteNixActivity: Invoking onActivityDestroyedForOrientationChange() (lastOrientation = " + lastOrientation + ", actual orientation= " + currentDisplayOrientation);
							DalteNixRenderer.Instance().onActivityDestroyedForOrientationChange();
						}
					}
					lastOrientation = currentDisplayOrientation;
				}
				// Reached on every reading that changes the angle, whether or not the display
				// rotated.
				DalteNixRenderer.Instance().orientationChanged();
				lastRotationDegrees = orientation;
		}
	};

	private OrientationListener mOrientationListener = null;

	private VideoCaptureConsumerHub.RGBAVideoCaptureConsumer mRGBAVideoCaptureConsumer = null;


	// Override to receive the RGBA preview frames
	public void onPreviewFrame(final byte[] data){}
}
