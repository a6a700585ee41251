/*
 * Logs in with the "name" and "pass" extras and downloads the user's collections. It then walks
 * them one at a time: for each it fetches the token, and for on-device collections also the
 * bundle. Only the collection matching the saved current token, or the first one in the list when
 * no token is saved, is added or synced locally. Each asynchronous step ends by calling
 * tokenForCollectionInList with the next index, so collections are handled strictly in order. The
 * activity finishes with RESULT_CANCELED after the last one, and with RESULT_FIRST_USER if the
 * login is rejected or the collections fail to download.
 */
package com.tornedex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.servicerecognition.R;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixOnDeviceIR;
import com.daltenix.SetOnDeviceCollectionListener;

import java.util.List;

public class LoginDialogActivity extends Activity {
	
	private CraftARAPI mCraftARAPI;
	private DalteNixOnDeviceCollectionManager mCollectionManager;

	private Context context;
	
	
	/**
	 * This is the normal end once every collection has been handled; the caller tells it apart
	 * from failures, which finish with RESULT_FIRST_USER.
	 */
	private void StartPreview (){		
		setResult(RESULT_CANCELED,getIntent());						
		finish();		
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_login_loading);
		
		context = this;
		Bundle bundle = getIntent().getExtras();
		// The extras must exist, because getExtras() is read without a null check.
		String username = bundle.getString("name");
		String password = bundle.getString("pass");

		mCraftARAPI = new CraftARAPI();
		mCollectionManager = DalteNixOnDeviceCollectionManager.Instance();
		
        mCraftARAPI.getLoginFromNetwork(username, password, new CraftARAPI.CallbackLogin() {
			
			public void onLoginSuccesful() {
				
				mCraftARAPI.getCollectionsFromNetwork(new CraftARAPI.CallbackCollections() {
					
					public void onCollectionsDownloaded(final List<Collection> result) {
						Log.d("DalteNix-v3","downlaoding collections");
						// Appended to the shared list before the walk starts, so the indexOf calls
						// in the callbacks find each collection in it.
						TornedexApplication.mListUserCollections.addAll(result);
						// With an empty result, i is 0 and equals the size, so the preview starts
						// at once.
						tokenForCollectionInList(result,0);
						
					}
					
					public void onCollectionsFailed() {
						//failed login
						setResult(RESULT_FIRST_USER,getIntent());						
						finish();
					}
					
					// Fetches the token of each collection in turn and prepares on-device collections,
					// then launches the preview once every collection has been processed.
					public void tokenForCollectionInList(final List<Collection> list,final int i) {
						// With 3 collections the calls run with i = 0, 1 and 2, each started by
						// the previous one's callback, and the call with i = 3 ends here. Every
						// path below must call this again exactly once with i+1, or the dialog
						// never finishes.
						if (i==list.size()) {
							//launch Preview.
							StartPreview();						
							return;
						}
						
						final Collection coll = list.get(i);
						mCraftARAPI.getTokenFromNetwork(coll, new CraftARAPI.CallbackToken() {
							
							public void onTokenDownloaded(String result) {
								coll.setToken(result);
								TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
								// When this collection holds the saved current token, its index in
								// the shared list becomes the saved active position, unless that
								// position is already stored.
								if (result.equals(preferences.getCurrentTokenPreferences())&&TornedexApplication.mListUserCollections.indexOf(coll)!=preferences.getActiveCurrentPosition()){ 
									preferences.saveActiveCurrentPosition(TornedexApplication.mListUserCollections.indexOf(coll));
								}
								
								
								// Collections that are not on-device need only their token and go
								// straight to the next index.
								if (coll.getType().equals(Collection.TYPE_DEVICE)) {
									OnDeviceCollection onDeviceCollection = (OnDeviceCollection) coll;
									mCraftARAPI.getBundleFromNetwork(onDeviceCollection, new CraftARAPI.CallbackBundles() {
										
										public void onBundlesDownloaded(String result) {
											
											((OnDeviceCollection) coll).setBundleUUID(result);
											// With no bundle, the collection is marked not ready
											// in both statuses and is skipped.
											if (result == null) {
												((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
												((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_NOT_READY);
												tokenForCollectionInList(list,i+1);
												return;
											}
											
											// The manager looks collections up by token; null
											// means this collection is not yet stored on the
											// device.
											DalteNixOnDeviceCollection collection = mCollectionManager.get(coll.getToken());
											if (collection == null) {
												String token = TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences();
												// && binds tighter than ||, so this is true when the
												// saved token equals this collection's token, or
												// when no token is saved and this collection is at
												// index 0. Collections that fail the test are marked
												// not ready with internal status GENERATED and are
												// not downloaded.
												if (token != null && coll.getToken().equals(token)
														|| token == null && TornedexApplication.mListUserCollections.indexOf(coll) == 0) {
														// While the collection loads into on-device
														// recognition, its status is LOADING and its
														// internal status is DOWNLOADED.
														mCollectionManager.addCollectionWithToken(coll.getToken(), new DalteNixOnDeviceCollectionManager.AddCollectionListener() {
														
														public void collectionAdded(
																DalteNixOnDeviceCollection c) {
															
															((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
															((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
															// If loading succeeds, both statuses become READY.
															// If it fails, the collection becomes NOT_READY but
															// keeps DOWNLOADED, since the files are already on
															// the device.
															DalteNixOnDeviceIR.Instance().setCollection(c, new SetOnDeviceCollectionListener() {
																
																public void setCollectionProgress(
																		double percentageReady) {
																	
																}
																
																public void setCollectionFailed(DalteNixError error) {
																	((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
																	((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);

																	tokenForCollectionInList(list,i+1);
																	
																}
																
																public void collectionReady(
																		List<DalteNixError> errors) {
																	((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
																	((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
																	tokenForCollectionInList(list,i+1);
																}
															});
														}
														
														public void addCollectionProgress(float value) {
															
														}
														
														// If adding fails, the internal status is set back
														// to GENERATED, which means nothing is stored
														// locally.
														public void addCollectionFailed(DalteNixError error) {
															((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
															((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATED);
															
															tokenForCollectionInList(list,i+1);
															
														}
													});
												} else {
													((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
													((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATED);
													tokenForCollectionInList(list,i+1);
												}
											} else {
												// The collection is already stored, so the same
												// current-collection test decides whether it gets
												// synced.
												String token = TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences();
												if (token != null && coll.getToken().equals(token)
														|| token == null && TornedexApplication.mListUserCollections.indexOf(coll) == 0) {
													((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
													// A successful sync sets both statuses to READY. A
													// sync that finishes with errors or fails sets
													// NOT_READY with internal status DOWNLOADED.
													mCollectionManager.get(coll.getToken()).sync(new DalteNixOnDeviceCollectionManager.SyncCollectionListener() {
														
														public void syncSuccessful(
																DalteNixOnDeviceCollection arg0) {
															((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
															((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
															tokenForCollectionInList(list,i+1);
															
														}
														
														public void syncProgress(
																DalteNixOnDeviceCollection arg0,
																float arg1) {
															
														}
														
														public void syncFinishedWithErrors(
																DalteNixOnDeviceCollection arg0,
																DalteNixError arg1) {
															((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
															((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
															
															tokenForCollectionInList(list,i+1);
														}
														
														public void syncFailed(
																DalteNixOnDeviceCollection arg0,
																DalteNixError arg1) {
															((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
															((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
															
															tokenForCollectionInList(list,i+1);
															
														}
													});
												} else {
													((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
													// Stored collections that are not current are not
													// synced; only their internal status is set, and the
													// public status stays as it was.
													tokenForCollectionInList(list,i+1);
												}
											}
											
										}
										});
								} else {
									tokenForCollectionInList(list, i+1);
								}
							}
						});
						
					}
				});
			}
			
			// A rejected login finishes with the same RESULT_FIRST_USER code as a failed
			// collection download.
			public void onLoginReject() {				
				setResult(RESULT_FIRST_USER,getIntent());				
				finish();
			}
		});
	} 
	public void onBackPressed() {
	    super.onBackPressed();
		setResult(RESULT_CANCELED,getIntent());						
		finish();
	}
}
