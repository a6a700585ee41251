/*
 * Decides where the app goes at launch and prepares the recognition SDK. onCreate sets up the SDK,
 * the camera frame size and the endpoints, and each onResume runs loadData, which takes one of
 * three routes. A launch link is stored by getDemoData and opens PreviewActivity. An online user
 * with saved key and email preferences gets collections downloaded if none are held in memory,
 * then PreviewActivity. Anyone else goes to LoginFragmentActivity. Collections are processed one
 * at a time through chained callbacks.
 */
package com.tornedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.application.DalteNixConfig;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.servicerecognition.R;
import com.daltenix.ConfCamera;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixOnDeviceIR;
import com.daltenix.CraftARSDK;
import com.daltenix.SetOnDeviceCollectionListener;

import java.util.List;

public class SplashActivity extends Activity {
	private Context context;
	private TornedexPreferences mPreferences;

	private CraftARAPI mCraftARAPI;
	private DalteNixOnDeviceCollectionManager mCollectionManager;

	/**
	 * Finishes the splash so Back from the preview does not return here; reached once the last
	 * collection has been handled.
	 */
	private void StartPreview()
	{
		Intent intent = new Intent(context, PreviewActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CraftARSDK.Instance().init(this.getApplicationContext());
		mCollectionManager = DalteNixOnDeviceCollectionManager.Instance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		context = this;
		mPreferences = TornedexPreferences.shareTornedexPreferences();

		// Setup SDK and camera frame size
		CraftARSDK.Instance().init(this);
		// These are static fields, so the 640 by 480 request applies to every later ConfCamera
		// user in the process.
		ConfCamera.REQUESTED_FRAME_WIDTH = 640;
		ConfCamera.REQUESTED_FRAME_HEIGHT = 480;
		DalteNixConfig.setUpDalteNixEndpoints();
		// The placeholder demo collection is added to the saved token list, with API on and finder
		// scan mode, only when the preference check reports it absent.
		if(mPreferences.tokenCoolDemoNotPresent()){
			mPreferences.saveTokenList("YOUR_DEMO_COLLECTION_TOKEN", "Sample cool demo", TornedexApplication.API_ON, TornedexApplication.CAMERA_TYPE_FINDER);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so routing repeats each time this activity comes back.
		loadData();
	}

	private void loadData()
	{


		//Check if it is come from demo
		if (getDemoData()) {
			// CLEAR_TOP removes the activities above a PreviewActivity already in the task, and
			// the trycraftar extra set to yes goes to the preview.
			Intent intent = new Intent(SplashActivity.this,
					PreviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("trycraftar", "yes");

			startActivity(intent);
			finish();
			return;
		}else if (TornedexPreferences.shareTornedexPreferences().getKeyPreferences() != null && mPreferences.getEmailPreferences() != null && isOnline()) {
			// Collections are downloaded only when none are held yet. Otherwise the list held in
			// memory is reused. A download that an earlier resume started is left to finish.
			if (TornedexApplication.mListUserCollections.size() == 0) {
				if (mCraftARAPI != null) {
					return;
				}
				mCraftARAPI = new CraftARAPI();
				mCraftARAPI.getCollectionsFromNetwork(new CraftARAPI.CallbackCollections() {
					public void onCollectionsDownloaded(final List<Collection> collections) {
						Log.d("DalteNix-v3", "downlaoding collections");

						// Collections go into the shared list before any token is fetched, so
						// indexOf below finds each at its position there.
						TornedexApplication.mListUserCollections.addAll(collections);
						tokenForCollectionInList(collections,0);
					}


					// Fetches the token (and bundle, for on-device collections) of each collection in turn,
					// then opens the preview
					public void tokenForCollectionInList(final List<Collection> collections,final int index) {
						// Ends the recursion. With an empty list this holds at once (0 == 0). With
						// 3 collections, indices 0 to 2 are handled and the call with index 3
						// opens the preview.
						if (index==collections.size())
						{
							StartPreview();
						} else{
							final Collection coll = collections.get(index);
							// Every terminal branch below calls this method with index+1, so one
							// collection finishes before the next starts.
							mCraftARAPI.getTokenFromNetwork(coll, new CraftARAPI.CallbackToken() {
								public void onTokenDownloaded(String token) {

									coll.setToken(token);
									TornedexPreferences preferences = TornedexPreferences
											.shareTornedexPreferences();
									// A collection holding the saved current token has its
									// shared-list index stored as the active position, written
									// only if it differs.
									if (token.equals(preferences.getCurrentTokenPreferences()))
									{
										int cPosition = TornedexApplication.mListUserCollections
												.indexOf(coll);
										int pPosition = preferences.getActiveCurrentPosition();
										if (cPosition != pPosition) {
											preferences.saveActiveCurrentPosition(TornedexApplication.mListUserCollections
													.indexOf(coll));
										}
									}
									// Only on-device collections need a bundle; other types move
									// straight to the next index.
									if (coll.getType().equals(Collection.TYPE_DEVICE)) {
										mCraftARAPI.getBundleFromNetwork((OnDeviceCollection) coll, new CraftARAPI.CallbackBundles() {

											public void onBundlesDownloaded(String bundleUUID) {
												((OnDeviceCollection) coll).setBundleUUID(bundleUUID);
												//if a onDevice collection returned a null bundle ID, then is because is not ready
												if (bundleUUID == null) {
													((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
													((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_NOT_READY);
													tokenForCollectionInList(collections,index+1);
												} else if ( mCollectionManager.get(coll.getToken()) == null ) {

													// The manager does not hold this collection yet. It
													// is added only if it is the active one: its token
													// matches the saved token, or none is saved and it
													// is first in the list. Others get NOT_READY with
													// internal GENERATED.
													String token = TornedexPreferences.shareTornedexPreferences()
															.getCurrentTokenPreferences();
													if ((null != token && coll.getToken().equals(token)) || (null == token && TornedexApplication.mListUserCollections
																	.indexOf(coll) == 0)) {


														// collectionAdded marks LOADING with internal
														// DOWNLOADED, then setCollection gives READY for
														// both on success or NOT_READY with internal
														// DOWNLOADED on failure. A failed add gives
														// NOT_READY with internal GENERATED.
														mCollectionManager.addCollectionWithToken(coll.getToken(), new DalteNixOnDeviceCollectionManager.AddCollectionListener() {
															@Override
															public void addCollectionFailed(DalteNixError error) {
																((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
																((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATED);
																tokenForCollectionInList(collections,index+1);


															}

															@Override
															public void addCollectionProgress(float progress) {

															}


															@Override
															public void collectionAdded(DalteNixOnDeviceCollection collection) {
																((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
																((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);


																DalteNixOnDeviceIR.Instance().setCollection(collection, new SetOnDeviceCollectionListener() {
																	@Override
																	public void collectionReady(List<DalteNixError> list) {
																		((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
																		((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
																		tokenForCollectionInList(collections,index+1);

																	}

																	@Override
																	public void setCollectionFailed(DalteNixError dalteNixError) {

																		((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
																		((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
																		tokenForCollectionInList(collections,index+1);

																	}

																	@Override
																	public void setCollectionProgress(double v) {

																	}
																});

															}
														});
													} else {
														((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
														((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATED);
														tokenForCollectionInList(collections,index+1);
													}
												} else {

													// The manager already holds this token, so only the
													// active collection (same test as above) is synced.
													// An inactive one only gets internal DOWNLOADED and
													// keeps its status.
													String token = TornedexPreferences.shareTornedexPreferences()
															.getCurrentTokenPreferences();

													if ((null != token && coll.getToken().equals(token)) || (null == token && TornedexApplication.mListUserCollections
																	.indexOf(coll) == 0)) {
														((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);

														// Success gives READY for both statuses; failure and
														// finishing with errors both give NOT_READY with
														// internal DOWNLOADED.
														mCollectionManager.get(coll.getToken()).sync(new DalteNixOnDeviceCollectionManager.SyncCollectionListener() {
															@Override
															public void syncFailed(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError error) {

																((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
																((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
																tokenForCollectionInList(collections,index+1);

															}

															@Override
															public void syncProgress(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, float progress) {

															}

															@Override
															public void syncSuccessful(DalteNixOnDeviceCollection dalteNixOnDeviceCollection) {
																((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
																((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
																tokenForCollectionInList(collections,index+1);

															}

															@Override
															public void syncFinishedWithErrors(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError error) {
																((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
																((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
																tokenForCollectionInList(collections,index+1);

															}
														});
													} else {
														((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
														tokenForCollectionInList(collections,index+1);

													}

												}

											}
										});
									}else{
										tokenForCollectionInList(collections,index+1);

									}
								}
							});

						}
					}

					@Override
					public void onCollectionsFailed() {
						// A failed collection download leads to login instead of the preview.
						Intent login = new Intent(SplashActivity.this.context, LoginFragmentActivity.class);
						startActivity(login);
						finish();
					}
				});

			} else {
				// Collections already in memory are reused and the preview opens without a network
				// request.
				startActivity(new Intent(context, PreviewActivity.class));
				finish();
			}
		} else {
			// Missing key or email preferences, or no network, leads to the login screen.
			startActivity(new Intent(context, LoginFragmentActivity.class));
			finish();
		}

	}

	/**
	 * Clearing the intent data before reading it means a later onResume finds null and returns
	 * false, so a link is acted on once. Query keys: t token, n name, s scan mode, a API mode.
	 */
	private boolean getDemoData() {
		Uri uri = getIntent().getData();
		getIntent().setData(null);
		if (uri != null) {
			// Save the information in the link: the collection token, the name, the scan mode and the
			// API mode
			String token = uri.getQueryParameter("t");
			if (token == null)
				token = "YOUR_DEMO_COLLECTION_TOKEN";

			mPreferences.saveCurrentTokenPreferences(token);

			String name = uri.getQueryParameter("n");
			if (name == null)
				name = "Shared settings";

			mPreferences.saveCurrentCollectionPreferences(name);

			// Scan and API modes go to their own preferences only when present, but saveTokenList
			// always gets values. Example: t=abc&s=f stores token abc, name Shared settings,
			// finder mode, and API_OFF in the token list only.
			int scanMode = TornedexApplication.CAMERA_TYPE_SINGLE_SHOT;
			String activeMode = uri.getQueryParameter("s");
			if (activeMode != null) {
				// Any s value other than f selects single-shot.
				scanMode = activeMode.equals("f") ? TornedexApplication.CAMERA_TYPE_FINDER : TornedexApplication.CAMERA_TYPE_SINGLE_SHOT;
				mPreferences.saveScanModePreferences(scanMode);
			}

			int apiMode = TornedexApplication.API_OFF;
			String api = uri.getQueryParameter("a");
			if (api != null) {
				// Any a value other than o selects API off.
				apiMode = api.equals("o") ? TornedexApplication.API_ON : TornedexApplication.API_OFF;
				mPreferences.saveApiModePreferences(apiMode);
			}

			mPreferences.saveTokenList(token, name, apiMode, scanMode);
			mPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_TOKEN);
			return true;
		}
		return false;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
