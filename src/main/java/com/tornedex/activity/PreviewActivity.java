/*
 * Runs a camera scanning screen that recognizes images through either cloud or on-device
 * recognition and then shows the result, a web page or an AR scene. onCreate registers the
 * collection-ready receiver and asks for camera permission, onPostCreate builds the views and gets
 * the SDK singletons, and onPreviewStarted loads the selected collection through setSettings. The
 * scan button starts a finder or single-shot search, and searchResults routes the hits through
 * searchCompletedInternal. AR hits start tracking, which mTrackingEventsObserver polls every 500
 * ms so the scene can close after a lost target. currentPosition, currentToken and the tracking
 * flags are shared by these steps, and setScanViewState decides which controls are visible.
 */
package com.tornedex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.application.DalteNixConfig;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.DalteNixResultData;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.craftarutil.MyARItem;
import com.tornedex.craftarutil.MyContentDownloadHandler;
import com.tornedex.craftarutil.MyItemFactory;
import com.tornedex.servicerecognition.R;
import com.daltenix.CLog;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent3dmodel;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixError.ERROR_CODES;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemFactory;
import com.daltenix.DalteNixOnDeviceIR;
import com.daltenix.DalteNixResult;
import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixSearchResponseHandler;
import com.daltenix.DalteNixTracking;
import com.daltenix.SetCloudCollectionListener;
import com.daltenix.SetOnDeviceCollectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity implements every callback interface it needs, so the SDK, the download handler, the
 * AR items and the views all call back into this one object.
 */
@SuppressLint("ResourceAsColor")
public class PreviewActivity extends com.daltenix.DalteNixActivityCompat implements SetCloudCollectionListener, SetOnDeviceCollectionListener,
		DalteNixSearchResponseHandler, View.OnClickListener, MyContentDownloadHandler.ModelDownloadsHandler,
		MyARItem.OnTrackingEventHandler {

	/**
	 * These five SDK objects are assigned in onPostCreate, so finish, onClick and the tracking
	 * callbacks depend on that method having run first.
	 */
	private CraftARSDK tornedexSDK;
	private DalteNixOnDeviceIR tornedexDevice;
	private DalteNixCloudRecognition tornedexCloud;
	private DalteNixTracking tornedexTracking;
	private DalteNixCamera tornedexCamera;

	private ScanViewState mState;
	/**
	 * True from the moment a 3D model is queued for download until modelsLoadFinshed, close_scene
	 * or the lost-tracking timeout clears it; while it is true, observeTrackingEvents never ends
	 * the scene.
	 */
	private Boolean flagTracking3DModel = false;
	/**
	 * Set on the first TRACKING_STARTED event, so the lost-tracking timeout can only fire once an
	 * item has actually been seen.
	 */
	private Boolean firstTracking = false;
	private Context mContext;
	ArrayList<DalteNixItem> array;
	/**
	 * The number of TRACKING_STARTED events minus TRACKING_LOST events since the last reset;
	 * finish, stopScanning, close_scene and the timeout set it back to 0.
	 */
	private int itemsOnTracking = 0;

	/**
	 * These values are compared with the stored scan mode preference and copied into
	 * TornedexApplication.CAMERA_TYPE, which every scanning branch then reads.
	 */
	private int SINGLE_SHOT = 0;
	private int FINDER = 1;

	/**
	 * Set by prepareForDemos from an intent extra; it hides the settings and help buttons and lets
	 * the bottom bar start a scan.
	 */
	private boolean isDemo = false;
	/**
	 * True while AR items without any 3D content are tracked and no item has been seen yet; the
	 * first TRACKING_STARTED event clears it and switches the view to the scene.
	 */
	private boolean non3DModelTracking = false;
	/**
	 * True from startTracking in searchCompletedInternal until settings, support, close_scene or
	 * the timeout stop tracking; onResume, onPause and onPreviewStarted skip their resets while it
	 * is set.
	 */
	private boolean mTrackingItems = false;
	/**
	 * Counts finder searches that returned nothing or failed; checkMaxImages compares it with
	 * TornedexApplication.MAX_IMAGE.
	 */
	private int countImage = 0;
	/**
	 * The token of the collection last handed to a recognizer; setSettings compares it with the
	 * stored preference to notice a collection change.
	 */
	private String currentToken = null;

	/**
	 * Created lazily for the first 3D content and then reused for later searches.
	 */
	private MyContentDownloadHandler mContentDownloadHandler;

	/**
	 * Created in onPostCreate on the UI thread and used only to schedule mTrackingEventsObserver.
	 */
	private Handler mHandler;

	private TornedexPreferences mPreferences;
	private ProgressBar mScanningAnimation;
	private TextView mScanButton;
	private TextView mSearchingText;
	private TextView mLoadingContentsText;
	private TextView mCloseSceneButton;
	private TextView mPointToImageButton;

	private View mBottomBar;
	private View mSettingsButton;
	private View mHelpButton;

	// For show modal message
	private RelativeLayout mLayoutDialog;
	private Button mButtonDialog;
	private TextView mTitleDialog, mTextDialog;

	/**
	 * An index into TornedexApplication.mListUserCollections, with -1 meaning no match; every
	 * branch checks it before calling get.
	 */
	private int currentPosition = -1;
	private boolean started = false;

	private boolean takingPicture = false; //Try to prevent from requesting a picture before the last one was treated
	/**
	 * Set by the first non-empty result, so later finder callbacks are dropped; pressing scan
	 * clears it.
	 */
	private boolean mGotResults = false;
	private Activity mActivity = this;
	private CollectionReadyBroadcastReceiver mReceiver = null;

	/**
	 * The time and kind of the latest tracking event; the observer measures the 3 second timeout
	 * from this time.
	 */
	private long lastTrackingEventTime = 0L;
	private int lastTrackingEvent = TRACKING_LOST;

	/**
	 * A single field holds whichever snackbar was shown last, and each dismiss action acts on that
	 * current one.
	 */
	private Snackbar snackbar;

	private final static int PERMISSIONS_REQUEST_CODE = 1;

	/**
	 * The runnable reposts itself before checking, so it keeps running every 500 ms for as long as
	 * tracking is active; after isTracking turns false it posts nothing more and stops.
	 */
	private Runnable mTrackingEventsObserver = new Runnable() {
		@Override
		public void run() {
			if (tornedexTracking.isTracking()) {
				mHandler.postDelayed(this, 500);
				observeTrackingEvents();
			}
		}
	};

	/**
	 * Static, so it outlives this activity instance; showSnackBar announces the current collection
	 * only when the token differs from this value.
	 */
	private static String lastCurrentCollectionToken;
    /**
     * First the current collection from the TornedexPreferences is gotten, only to get token from that collection. And then,
     * the correspondent collection from the Application collections is searched in order to get the position of it in the app
     */
	private void setCurrentPos() {
		// When several collections share the token, the last one wins. When none matches,
		// currentPosition keeps whatever value it had before.
		for (int i = 0; i < TornedexApplication.mListUserCollections.size(); i++) {
            Collection tempCollection = TornedexApplication.mListUserCollections
        			.get(i);
        	String tempToken = TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences();
        	if(tempToken != null && tempCollection != null && tempToken.equals(tempCollection.getToken())){
        		currentPosition = i;
        	}
        }
	}

	private void setResponseHandler(){
		// Any other scan mode falls through to the on-device handler unless the collection checks
		// that follow pick cloud.
		boolean isCloudCollSelected = TornedexPreferences.shareTornedexPreferences().getActiveScanMode()==TornedexApplication.ACTIVE_MODE_TOKEN;
		// The right side of the || only runs when a collection matched. Cloud recognition is used
		// when the cloud scan mode (1) is active, when no user collection matches the token, or
		// when the selected one is a cloud collection. This same condition picks cloud or on-device in
		// setSearchController, setCollection and onPostCreate.
		if(isCloudCollSelected || TornedexApplication.mListUserCollections.size() == 0 || currentPosition == -1 || TornedexApplication.mListUserCollections.get(currentPosition).getType().equals(Collection.TYPE_CLOUD)){
			tornedexCloud.setDalteNixSearchResponseHandler(this);
		}
		else{
			tornedexDevice.setDalteNixSearchResponseHandler(this);
		}
	}

	/**
	 * Installs the chosen recognizer's search controller in the SDK, so finder and single-shot
	 * searches go to cloud or on-device recognition by the same rule as setResponseHandler.
	 */
	private void setSearchController(){
		boolean isCloudCollSelected = TornedexPreferences.shareTornedexPreferences().getActiveScanMode()==TornedexApplication.ACTIVE_MODE_TOKEN;
		if(isCloudCollSelected || TornedexApplication.mListUserCollections.size() == 0 || currentPosition == -1 || TornedexApplication.mListUserCollections.get(currentPosition).getType().equals(Collection.TYPE_CLOUD)){
			tornedexSDK.setSearchController(tornedexCloud.getSearchController());
		}
		else{
			tornedexSDK.setSearchController(tornedexDevice.getSearchController());
		}
	}

	private void setCollection(){
		boolean isCloudCollSelected = TornedexPreferences.shareTornedexPreferences().getActiveScanMode()==TornedexApplication.ACTIVE_MODE_TOKEN;
		if(isCloudCollSelected || TornedexApplication.mListUserCollections.size() == 0 || currentPosition == -1 || TornedexApplication.mListUserCollections.get(currentPosition).getType().equals(Collection.TYPE_CLOUD)){
			// A cloud collection is set by token right away; a change of collection reaches here
			// only through setSettings or the collection-ready receiver.
			tornedexCloud.setCollection(this.currentToken, this);
		}
		else{

			// The cast relies on every non-cloud entry in the list being an OnDeviceCollection.
			OnDeviceCollection onDeviceCollection = (OnDeviceCollection)TornedexApplication.mListUserCollections.get(currentPosition);
			CollectionStatus internalStatus = onDeviceCollection.getInternalStatus();
			// A bundle that is not ready is skipped here; CollectionReadyBroadcastReceiver calls
			// setCollection again once the bundle is ready and its token matches currentToken.
			if(internalStatus == CollectionStatus.STATUS_READY){
				tornedexDevice.setCollection(this.currentToken, this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = this;
		// Window features have to be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Priority 1, together with abortBroadcast in the receiver, keeps lower-priority receivers
        // of this ordered broadcast from also showing the notice. The receiver is unregistered in
        // finish, or in onDestroy when the system destroys the activity without it.
        IntentFilter filter = new IntentFilter("com.tornedex.action.collection_ready");
        filter.setPriority(1);
        mReceiver = new CollectionReadyBroadcastReceiver();
        registerReceiver(mReceiver, filter);

		super.onCreate(savedInstanceState);
		// Runtime permission requests exist only from API 23; on older versions the manifest grant
		// applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkCameraPermission();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void checkCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CODE);
		}
	}

	@Override
	public void onPostCreate() {
		// Views are inflated first, because setScanViewState and showSnackBar at the end of this
		// method use them.
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.preview_camera, null);
		setContentView(view);

		tornedexSDK = CraftARSDK.Instance();
		tornedexSDK.init(this);
		// Capture starts here, and onPreviewStarted follows once the camera preview is running.
		tornedexSDK.startCapture(this);

		tornedexDevice = DalteNixOnDeviceIR.Instance();
		tornedexCloud = DalteNixCloudRecognition.Instance();
		tornedexCloud.setEmbedCustom(true);

		tornedexTracking = DalteNixTracking.Instance();
		tornedexCamera = tornedexSDK.getCamera();
		DalteNixConfig.setUpDalteNixEndpoints();
		// This has to run before the cloud or on-device condition below, because that condition
		// reads currentPosition.
		setCurrentPos();

		boolean isCloudCollSelected = TornedexPreferences.shareTornedexPreferences().getActiveScanMode()==TornedexApplication.ACTIVE_MODE_TOKEN;

		// The same condition as setResponseHandler, written inline.
		if(isCloudCollSelected || TornedexApplication.mListUserCollections.size() == 0 || currentPosition == -1 || TornedexApplication.mListUserCollections.get(currentPosition).getType().equals(Collection.TYPE_CLOUD)){
			tornedexCloud.setDalteNixSearchResponseHandler(this);
		}
		else{
			tornedexDevice.setDalteNixSearchResponseHandler(this);
		}

		//Setup object factory
        DalteNixItemFactory.setFactory(new MyItemFactory());
        mHandler = new Handler();
        // The font is loaded from the app assets and is used only on the dialog button.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/FSAlbReg.otf");
        mPreferences = TornedexPreferences.shareTornedexPreferences();
        mSettingsButton = view.findViewById(R.id.preview_btn_settings);
        mHelpButton = view.findViewById(R.id.preview_btn_support);
        mScanningAnimation = (ProgressBar) findViewById(R.id.progress_bar);
        mScanButton = (TextView) view.findViewById(R.id.scan_text);
        mSearchingText = (TextView) view.findViewById(R.id.searching);
        mLoadingContentsText = (TextView) view.findViewById(R.id.loading_contents);
        mCloseSceneButton = (TextView) view.findViewById(R.id.close_scene);
        mPointToImageButton = (TextView) view.findViewById(R.id.point_to_image);
        mBottomBar = view.findViewById(R.id.bottom_bar);

        mSettingsButton.setOnClickListener(this);
        mHelpButton.setOnClickListener(this);
        mCloseSceneButton.setOnClickListener(this);
        mScanButton.setOnClickListener(this);
        mBottomBar.setOnClickListener(this);
        mLayoutDialog = (RelativeLayout) view.findViewById(R.id.preview_layout_modal_dialog);
        mTitleDialog = (TextView) view.findViewById(R.id.preview_modal_title_dialog);
        mTextDialog = (TextView) view.findViewById(R.id.preview_modal_text_dialog);
		mButtonDialog = (Button) view.findViewById(R.id.preview_modal_button_dialog);
		mButtonDialog.setTypeface(myTypeface);
		mButtonDialog.setOnClickListener(this);

		// This has to run before setScanViewState, because the idle state reads isDemo to decide
		// whether settings and help appear.
		prepareForDemos();

		showSnackBar();
		setScanViewState(ScanViewState.STATE_IDLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The finder miss counter is reset on every resume unless an AR scene is being tracked.
		if(mTrackingItems == false){
			countImage=0;
		}

		if(started && mTrackingItems){
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// The field is nulled so a later finish cannot unregister the same receiver again.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Nulled after unregistering, so neither a second finish call nor onDestroy unregisters
		// the same receiver twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Stops the polling runnable and the tracking before super.finish; this needs mHandler and
		// tornedexTracking, so it assumes onPostCreate has run.
		mHandler.removeCallbacks(mTrackingEventsObserver);
		tornedexTracking.stopTracking();
		tornedexTracking.removeAllItems();
		tornedexSDK.stopFinder();
		setScanViewState(ScanViewState.STATE_IDLE);
		itemsOnTracking = 0;
		if(array!= null){
			array.clear();
		}
		if(isDemo){
			isDemo = false;
		}
		super.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears a pending single-shot flag so the buttons are not left blocked after the activity
		// returns, unless a scene is being tracked.
		if(!mTrackingItems){
			takingPicture = false;
		}
	}

	@Override
	public void onCameraOpenFailed() {
		// The duration of 2500 is passed to Snackbar as milliseconds.
		snackbar = Snackbar.make(findViewById(R.id.content_layout), "Error opening camera", 2500);
		snackbar.setAction(
					R.string.ok,
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					});
		snackbar.show();
	}

	@Override
	public void onPreviewStarted(int previewWidth, int previewHeight) {
		// setSettings already shows a dialog when the token is null; this call shows it again with
		// different text, and the second text is the one left on screen.
		setSettings();
		if (currentToken == null) {
			showModalDialog("You don't have collection for scanning",
					"Please go settings and set one", true);
		}
		setSearchController();
		started = true;
		// While AR items are tracked, the current response handler is kept as it is.
		if(!mTrackingItems){
			setResponseHandler();
		}
		CLog.i("Preview Started!");
	}

	/**
	 * Example: if currentToken is "A" and the preference now holds "B", currentToken becomes "B",
	 * currentPosition is recomputed and setCollection loads "B". If both hold "A", only the
	 * handler and the scan mode are refreshed.
	 */
	private void setSettings(){
		boolean changedCollection = false;
		if (currentToken == null || !currentToken.equals(TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences())) {
			currentToken = TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences();
			changedCollection = true;
			setCurrentPos();
		}

		if (currentToken == null) {
			showModalDialog("Don't have collection for scanning",
					"Please go settings and set one", true);
			return;
		}
		setResponseHandler();

		if(changedCollection){
			setCollection();
		}
		// Applies the scan mode preference last, once the collection is in place.
		setScanMode();
	}

	private void prepareForDemos(){
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("trycraftar");
			// Any value that contains "yes" turns on demo mode, for example "yes" or "yes-please";
			// a missing extra or an empty one leaves the buttons visible.
			if (value!=null && !value.isEmpty() && value.contains("yes")) {
				mSettingsButton.setVisibility(View.GONE);
				mHelpButton.setVisibility(View.GONE);
				isDemo = true;
			}
		}
	}

	public void setScanMode(){
		// A stored value other than 0 or 1 leaves CAMERA_TYPE as it was.
		if(mPreferences.getScanModePreferences() == SINGLE_SHOT){
			TornedexApplication.CAMERA_TYPE = SINGLE_SHOT;
		}else if(mPreferences.getScanModePreferences() == FINDER){
			TornedexApplication.CAMERA_TYPE = FINDER;
		}
		setScanViewState(ScanViewState.STATE_IDLE);
	}


	@Override
	public void searchResults(final ArrayList<DalteNixResult> results, long latency, final int request_id) {
		// Cleared on the callback's own thread, so another single shot is allowed as soon as any
		// response arrives.
		takingPicture = false;
		// Results that arrive after a hit are dropped; the rest of the work is posted to the UI
		// thread, which owns the views.
		if(!mGotResults ){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					searchCompletedInternal(results);
				}
			});
		}
	}

	/**
	 * Routes a non-empty result list in this order: API mode goes to ResultsApiResponse, then AR
	 * items go to tracking, then the first item's URL opens a web view, and otherwise the list
	 * goes to ResultsApiResponse. An empty list shows a dialog in single-shot mode or counts a
	 * miss in finder mode.
	 */
	public void searchCompletedInternal(ArrayList<DalteNixResult> results){
		Intent intent = new Intent(PreviewActivity.this, ResultsApiResponse.class);
		if (results.size() > 0) {

			mGotResults = true;
				// After a hit, single-shot mode restarts capture and finder mode stops searching.
				if (TornedexApplication.CAMERA_TYPE == SINGLE_SHOT) {
					tornedexCamera.restartCapture();
				} else {
					tornedexSDK.stopFinder();
				}
				setScanViewState(ScanViewState.STATE_IDLE);

				// In API mode every result is wrapped and sent to ResultsApiResponse, and the AR
				// and URL handling below is skipped.
				if (TornedexPreferences.shareTornedexPreferences().getApiModePreferences() == TornedexApplication.API_ON) {
					ArrayList<DalteNixResultData> resultDataList = new ArrayList<DalteNixResultData>();
					for (byte i = 0; i < results.size(); i++) {
						if(results.get(i).getItem().isAR()){
							((MyARItem) results.get(i).getItem()).clearContents();
						}
						resultDataList.add(new DalteNixResultData(results.get(i)));
					}
					intent.putExtra("TornedexSearchResponseItem", resultDataList);
					startActivity(intent);
					if (TornedexApplication.CAMERA_TYPE == SINGLE_SHOT) {
						setScanViewState(ScanViewState.STATE_IDLE);
					}
					return;
				}

				boolean has3DContent = false; //At least one AR item has a 3D model
				boolean itemAr = false; //We are covering the case whereby we get results but none of them is an AR item.

				for (DalteNixResult result : results) {
					DalteNixItem item = result.getItem();
					if(item.isAR()) { //This is an AR item

						// The factory installed in onPostCreate is what makes this cast hold for
						// AR items.
						MyARItem arItem = (MyARItem) item;
						if(arItem.isUnity()){
							// Items of this batch already added are not tracked either.
							tornedexTracking.removeAllItems();
							showModalDialog("Error",
									"This app can't renderer unity items", true);
							setScanViewState(ScanViewState.STATE_IDLE);
							return;
						}
						// The view stays on loading until modelsDownloadFinished moves it on,
						// unless no 3D content turns up and the AR branch below switches to
						// point-to-image.
						setScanViewState(ScanViewState.STATE_LOADING_CONTENTS);

						for (DalteNixContentBase content : arItem.getContents()) {
							// This is an exact class match, so subclasses of DalteNixContent3dmodel
							// are not queued for download.
							if (content.getClass() == DalteNixContent3dmodel.class) {
								if (mContentDownloadHandler == null) {
									mContentDownloadHandler = new MyContentDownloadHandler(this);
								}
								((DalteNixContent3dmodel)content).setDownloadPercentHandler(mContentDownloadHandler);
								mContentDownloadHandler.addContentToDownload((DalteNixContent3dmodel)content);
								has3DContent = true;
								flagTracking3DModel = true;
							}
						}
						// This activity becomes the item's tracking handler, so onTrackingEvent
						// updates the counters the observer reads.
						arItem.setOnTrackingEventHandler(this);
						DalteNixError error = tornedexTracking.addItem(arItem);
						// A failed addItem is only logged, and the item still counts as AR so
						// tracking starts anyway.
						if (error!= null) CLog.e(error.getErrorMessage());

						itemAr = true;
					}

				}
				if (itemAr) {
					tornedexTracking.startTracking();
					mTrackingItems = true;
					// Starting the clock here means the 3 second timeout is measured from the
					// start of tracking until the first event arrives.
					lastTrackingEventTime = System.currentTimeMillis();
					mHandler.postDelayed(mTrackingEventsObserver, 500);
					// With 3D content the view waits for the download callbacks; without it, it
					// moves straight to point-to-image.
					if (!has3DContent) {
						non3DModelTracking = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run()  {
								setScanViewState(ScanViewState.STATE_POINT_TO_IMAGE);								
							}
						});
						
					}
					return;
				}

				// Only the first result's URL is looked at, even when there are several results.
				String urlToLoad = results.get(0).getItem().getUrl();

				if (urlToLoad != null && !urlToLoad.isEmpty()) {
					// Only http and https URLs are opened in the web view
					if (urlToLoad.matches("https?://.*")) {
						Intent i = new Intent(PreviewActivity.this,
								WebActivity.class);
						i.putExtra("url", urlToLoad);
						startActivity(i);
					} else {
						showModalDialog(getString(R.string.title_error_url),
								String.format(getString(R.string.error_url), urlToLoad), true);
					}
				}else{
				// Results with neither AR items nor a URL go to the results screen.
				ArrayList<DalteNixResultData> resultDataList = new ArrayList<DalteNixResultData>();
	            for (DalteNixResult result : results) {
					resultDataList.add(new DalteNixResultData(result));
	            }
              intent.putExtra("TornedexSearchResponseItem", resultDataList);
              startActivity(intent);
		 }
		} else { // no results
			// In single-shot mode a miss ends the scan at once, and capture restarts for the next
			// shot.
			if (TornedexApplication.CAMERA_TYPE == SINGLE_SHOT) {
				showModalDialog(R.string.title_no_objects,
						R.string.no_objects, true);
				setScanViewState(ScanViewState.STATE_IDLE);
				tornedexCamera.restartCapture();
			} else {
				checkMaxImages();
			}
		}
	}

	/**
	 * Example: if MAX_IMAGE were 3, the third finder miss would stop the finder and show the
	 * dialog. The counter is not reset here; the scan button and onResume reset it.
	 */
	private void checkMaxImages(){
		countImage++;
		if(countImage >= TornedexApplication.MAX_IMAGE){
			tornedexSDK.stopFinder();
			showModalDialog(R.string.title_no_objects,
					R.string.no_objects, true);
			setScanViewState(ScanViewState.STATE_IDLE);
			// Reselects the handler so the next scan follows the current collection rules.
			setResponseHandler();
		}
	}

	@Override
	public void searchFailed(final DalteNixError error, final int request_id) {
		takingPicture = false;
		runOnUiThread(new Runnable() {
			public void run() {
				requestFailedResponseInternal(request_id, error);
			}
		});
	}

	/**
	 * The miss is counted first in both modes. Codes other than the two named ones keep the
	 * message "Error".
	 */
	public void requestFailedResponseInternal(int request_id, DalteNixError e) {

		Log.e("DalteNix-v3", "Error(" + e.getErrorCode() + "):" + e.getErrorMessage());
		String message = "Error";
		checkMaxImages();
		ERROR_CODES errorCode = e.getErrorCode();
		switch(errorCode){
        	case ERROR_IMAGE_NO_DETAILS:
        		message = "Please, take a picture of an object with more details";
        		break;
        	case ERROR_NETWORK:
        		message = "Connection error";
        		break;
		}
		

		if ( TornedexApplication.CAMERA_TYPE == SINGLE_SHOT )
		{
			tornedexCamera.restartCapture();
		}else{ 
			// In finder mode a no-details error leaves the finder running with no dialog, so only
			// checkMaxImages can stop it.
			if(errorCode == ERROR_CODES.ERROR_IMAGE_NO_DETAILS){
				return;
				}
			tornedexSDK.stopFinder();
			
		}

		showModalDialog(getResources().getString(R.string.title_no_objects),
				message, true);

		setScanViewState(ScanViewState.STATE_IDLE);
	}

	public void stopScanning() {
        // Only the finder is stopped here; a pending single shot is not cancelled.
        tornedexTracking.removeAllItems();
        if ( TornedexApplication.CAMERA_TYPE == FINDER ){
        	tornedexSDK.stopFinder(); 
        }
        setResponseHandler();
        itemsOnTracking = 0;
        if(array != null) {
        	array.clear(); 
        }
		setScanViewState(ScanViewState.STATE_IDLE);
	}

	@Override
	public void onClick(View v) {
		// Any click dismisses an open snackbar before it is handled.
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
		switch (v.getId()) {
			case R.id.preview_btn_settings:
				// Leaving for settings is blocked while a single-shot search waits for its
				// response.
				if (takingPicture) {
					return;
				}
				stopScanning();
				tornedexTracking.stopTracking();
				tornedexTracking.removeAllItems();
				mHandler.removeCallbacks(mTrackingEventsObserver);
				mTrackingItems = false;
				Intent active = new Intent(this, ActiveCollectionActivity.class);
				startActivity(active);
				// The activity finishes after starting settings, and finish unregisters the
				// receiver and stops tracking.
				finish();

				break;
			case R.id.preview_btn_support:
				if (takingPicture) {
					return;
				}
				stopScanning();
				tornedexTracking.stopTracking();
				tornedexTracking.removeAllItems();
				mHandler.removeCallbacks(mTrackingEventsObserver);
				mTrackingItems = false;
				Intent FAQSupport = new Intent(this, FAQSupportActivity.class);
				startActivity(FAQSupport);
				finish();
				break;
			case R.id.close_scene:
				tornedexTracking.stopTracking();
				tornedexTracking.removeAllItems();
				mHandler.removeCallbacks(mTrackingEventsObserver);
				mTrackingItems = false;
				// Clearing the flags means the next scene starts from an untouched lost-tracking
				// state.
				flagTracking3DModel = false;
				firstTracking = false;
				itemsOnTracking = 0;
				setScanViewState(ScanViewState.STATE_IDLE);
				break;
			case R.id.bottom_bar:
				// In demo mode there is no break here, so the bottom bar falls through and runs
				// the scan_text case.
				if(!isDemo) {
					break;
				}
			case R.id.scan_text:
				boolean isCloudCollSelected = TornedexPreferences.shareTornedexPreferences().getActiveScanMode()==TornedexApplication.ACTIVE_MODE_TOKEN;
				// Both checks apply only outside cloud scan mode: a missing position, or a
				// position past the end of the list, is refused.
				if(!isCloudCollSelected && currentPosition == -1){
					Toast.makeText(PreviewActivity.this, "No collection selected.", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!isCloudCollSelected && (currentPosition+1) > TornedexApplication.mListUserCollections.size() ){
					Toast.makeText(PreviewActivity.this, "No collection selected.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Connectivity is required only when recognition runs in the cloud.
				if(!isOnline() && (isCloudCollSelected || TornedexApplication.mListUserCollections.get(currentPosition).getType().equals(Collection.TYPE_CLOUD))){
					Toast.makeText(PreviewActivity.this, "Connection Error", Toast.LENGTH_SHORT).show();
					return;
				}
				Collection currentCollection = getCurrentSelectedCollection();
				if(currentCollection!=null && currentCollection.getType().equals(Collection.TYPE_DEVICE)){
					OnDeviceCollection onDeviceCollection = (OnDeviceCollection) currentCollection;
					final CollectionStatus internalStatus = onDeviceCollection.getInternalStatus();
					// An on-device bundle that is not ready blocks the scan, and the message
					// differs between not ready and still being generated.
					if(internalStatus != CollectionStatus.STATUS_READY){
						if(internalStatus.equals(CollectionStatus.STATUS_NOT_READY)){
							snackbar = Snackbar.make(findViewById(R.id.content_layout), "Your current collection is not ready. Go to settings to generate a bundle for the collection or select a different one", 2500);
						}else{
							snackbar = Snackbar.make(findViewById(R.id.content_layout), "Your collection is not ready yet. Please wait.", 2500);
						}
						snackbar.setAction(
								R.string.ok,
								new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										snackbar.dismiss();
									}
								});
						snackbar.show();
						return; //Show a message and return.
					}

				}
				// Cleared before the takingPicture check, so results are accepted again even while
				// a shot is still pending.
				mGotResults = false;
				if(takingPicture){
					return;
				}
				setResponseHandler();

				// Finder mode restarts the miss counter and searches continuously; single shot
				// takes one picture and blocks further shots until a response arrives.
				if(TornedexApplication.CAMERA_TYPE == FINDER){
					countImage=0;
					tornedexSDK.startFinder();
				}else{
					takingPicture = true;
					tornedexSDK.singleShotSearch();
				}
				setScanViewState(ScanViewState.STATE_SCANNING);
				break;
			case R.id.preview_modal_button_dialog:
				setScanViewState(ScanViewState.STATE_IDLE);
				hideModalDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Only the title and message are applied, and the third argument does not change the result.
	 */
	private void showModalDialog(String title, String message, boolean showButtons) {
		mLayoutDialog.setVisibility(View.VISIBLE);
		mTitleDialog.setText(title);
		mTextDialog.setText(message);

	}

	private void showModalDialog(int titleId, int messageId, boolean showButtons) {
		mLayoutDialog.setVisibility(View.VISIBLE);
		mTitleDialog.setText(titleId);
		mTextDialog.setText(messageId);
	}

	private void hideModalDialog() {
		mLayoutDialog.setVisibility(View.GONE);
	}

	@Override
	public void setCollectionProgress(double progress) {
		//don't do anything; the progress is not shown
	}

	/**
	 * Both collectionReady variants only log, and the scan button checks readiness on its own.
	 */
	@Override
	public void collectionReady(List<DalteNixError> errors) {
		Log.i("DalteNix-v3", "On-device collection ready");
	}

	@Override
	public void collectionReady() {
		Log.i("DalteNix-v3", "connect completed");
	}

	@Override
	public void setCollectionFailed(DalteNixError error) {
		// Connectivity picks the reaction: with no network the NoInternetActivity screen opens,
		// otherwise a toast shows the SDK message.
		if (!isOnline()) {
			Intent errorConnection = new Intent(mContext, NoInternetActivity.class);
			startActivity(errorConnection);
		} else {
			Toast.makeText(this, "Error: " + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
		Log.e("DalteNix-v3", "Error setting collection: " + error.getErrorMessage());
	}

	@Override
	public void modelsDownloadStarted() {
	}

	@Override
	public void modelsDownloadFinished() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setScanViewState(ScanViewState.STATE_POINT_TO_IMAGE);
			}
		});
	}

	@Override
	public void modelsLoadFinshed() {
		// Clearing this before changing the view lets the lost-tracking timeout act again once the
		// models are loaded.
		flagTracking3DModel = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setScanViewState(ScanViewState.STATE_SHOWING_SCENE);
			}
		});
	}

	@Override
	public void modelDownloadFailed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, "Error loading some contents",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onTrackingEvent(int event) {
		lastTrackingEvent = event;
		lastTrackingEventTime = System.currentTimeMillis();
		if (lastTrackingEvent == TRACKING_LOST) {
			itemsOnTracking--;
		} else if (lastTrackingEvent == TRACKING_STARTED) {
			firstTracking = true;
			if (non3DModelTracking) {
				non3DModelTracking = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run()  {
						setScanViewState(ScanViewState.STATE_SHOWING_SCENE);
					}
				});
			}
			itemsOnTracking += 1;
		}
		return;
	}

	protected void observeTrackingEvents() {
		// The scene closes only when at least 3000 ms have passed since the last event, that event
		// was a loss, no item remains counted, no 3D model is pending, and an item was seen at
		// least once. For example, a loss at t=10000 ms closes it at the first poll at or after
		// 13000 ms.
		if (System.currentTimeMillis() - lastTrackingEventTime >= 3000) {
			if (lastTrackingEvent == TRACKING_LOST) {
				if (itemsOnTracking <= 0 && !flagTracking3DModel && firstTracking) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The teardown runs on the UI thread, because it touches views and the
							// handler.
							mHandler.removeCallbacks(mTrackingEventsObserver);
							tornedexTracking.stopTracking();
							mTrackingItems = false;
							tornedexTracking.removeAllItems();
							flagTracking3DModel = false;
							firstTracking = false;
							showModalDialog(R.string.tracking_lost_title, R.string.tracking_lost_text, true);
							setScanViewState(ScanViewState.STATE_IDLE);
							itemsOnTracking = 0;
						}
					});
				}
			}
		}
	}

	/**
	 * Shows a notice when an on-device collection bundle becomes ready, loads it when it is the
	 * current one, then stops the ordered broadcast here.
	 */
	private class CollectionReadyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The name and token are read from the intent extras, which the sender is expected to
			// supply.
			if (intent.getAction().equals("com.tornedex.action.collection_ready")) {
				String name = intent.getExtras().getString("name");

				String msg = "Your collection: "+name+" is now ready to use.";
				snackbar = Snackbar.make(findViewById(R.id.content_layout), msg, 2500);
				snackbar.setAction(
							R.string.ok,
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									snackbar.dismiss();
								}
							});
				snackbar.show();
				// The current collection, set while it was not ready, is loaded now.
				if (intent.getExtras().getString("token").equals(currentToken)) {
					setCollection();
				}
				// Stops the ordered broadcast here so receivers with a lower priority do not also
				// handle it.
				abortBroadcast();
			}
		}
	}

	private boolean isModalShowing(){
		if(mLayoutDialog == null){
			return false;
		}
		return mLayoutDialog.getVisibility()==View.VISIBLE;
	}

	private void showSnackBar(){
		// Nothing is shown when the main looper thread is no longer alive.
		if(!getApplication().getMainLooper().getThread().isAlive()){
			return;
		}
		// getCurrentSelectedCollection never returns null, so the type check below always has an
		// object to work on.
		Collection currentSelectedCollection = getCurrentSelectedCollection();
		if(currentSelectedCollection.getType().equals(Collection.TYPE_DEVICE)){
			OnDeviceCollection onDeviceCollection = (OnDeviceCollection) currentSelectedCollection;
			CollectionStatus internalStatus = onDeviceCollection.getInternalStatus();
			if(internalStatus != CollectionStatus.STATUS_READY){
				if(internalStatus.equals(CollectionStatus.STATUS_NOT_READY)){
					snackbar = Snackbar.make(findViewById(R.id.content_layout), "Your current collection is not ready. Go to settings to generate a bundle for the collection or select a different one", 2500);
				}else{
					snackbar = Snackbar.make(findViewById(R.id.content_layout), "Your collection is not ready yet. Please wait.", 2500);
				}
				snackbar.setAction(
						R.string.ok,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								snackbar.dismiss();
							}
						});
				snackbar.show();
				// Recording the token here means the "current collection" notice is not shown
				// again once the bundle becomes ready.
				if(lastCurrentCollectionToken == null || !lastCurrentCollectionToken.equals(currentSelectedCollection.getToken())){
					lastCurrentCollectionToken = currentSelectedCollection.getToken();
				}
				return;
			}
		}
		// Example: if the last notice was for token "A" and the current collection is still "A",
		// nothing is shown, even in a new activity instance.
		if(lastCurrentCollectionToken == null || !lastCurrentCollectionToken.equals(currentSelectedCollection.getToken())) {
			lastCurrentCollectionToken = currentSelectedCollection.getToken();
			String msg = "Your current collection is " + currentSelectedCollection.getName();
			snackbar = Snackbar.make(findViewById(R.id.content_layout), msg, 2500);
			snackbar.setAction(
					R.string.ok,
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					});
			snackbar.show();
		}
	}

	/**
	 * Returns the list entry only when currentPosition points at a collection with the stored
	 * token. Otherwise it builds a detached Collection from the stored name and token, which is
	 * not one of the on-device entries.
	 */
	private Collection getCurrentSelectedCollection(){
		TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
		String tempToken = preferences.getCurrentTokenPreferences();
		Collection tempCollection = null;
		if(TornedexApplication.mListUserCollections.size()>0 && currentPosition>=0 && tempToken.equals(TornedexApplication.mListUserCollections.get(currentPosition).getToken())) {
			tempCollection = TornedexApplication.mListUserCollections.get(currentPosition);
		}
		String currentCollectionName = preferences.getCurrentCollectionPreferences();
		if(tempCollection == null){
			tempCollection = new Collection(currentCollectionName, currentCollectionName);
			tempCollection.setToken(tempToken);
		}
		return tempCollection;
	}

	private boolean isOnline() {
		// Counts a network that is still connecting as online.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The five screen states; setScanViewState maps each one to the controls it shows.
	 */
	enum ScanViewState {
		STATE_IDLE,
		STATE_SCANNING,
		STATE_POINT_TO_IMAGE,
		STATE_SHOWING_SCENE,
		STATE_LOADING_CONTENTS
	}
	/**
	 * Every control is hidden first, so each state shows only its own controls. Idle shows scan,
	 * plus settings and help unless in demo mode.
	 */
	private void setScanViewState(ScanViewState state){
		mSettingsButton.setVisibility(View.GONE);
		mHelpButton.setVisibility(View.GONE);
		mScanningAnimation.setVisibility(View.GONE);
		mScanButton.setVisibility(View.GONE);
		mSearchingText.setVisibility(View.GONE);
		mLoadingContentsText.setVisibility(View.GONE);
		mCloseSceneButton.setVisibility(View.GONE);
		mPointToImageButton.setVisibility(View.GONE);
		switch (state) {
			case STATE_IDLE:
				if(!isDemo){
					mHelpButton.setVisibility(View.VISIBLE);
					mSettingsButton.setVisibility(View.VISIBLE);
				}
				mScanButton.setVisibility(View.VISIBLE);
				break;
			case STATE_SCANNING:
				mScanningAnimation.setVisibility(View.VISIBLE);
				mSearchingText.setVisibility(View.VISIBLE);
				break;
			case STATE_LOADING_CONTENTS:
				mLoadingContentsText.setVisibility(View.VISIBLE);
				break;
			case STATE_POINT_TO_IMAGE:
				mPointToImageButton.setVisibility(View.VISIBLE);
				break;
			case STATE_SHOWING_SCENE:
				mCloseSceneButton.setVisibility(View.VISIBLE);
				break;
		}
	}
}
