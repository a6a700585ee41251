/*
 * Collection subclass for on-device recognition that tracks a bundle UUID, a URI, a progress value
 * and two statuses. syncStatus chains asynchronous steps: fetch the token, fetch the bundle, then
 * either add the collection to the SDK manager and load it into on-device recognition, or sync one
 * that already exists. Only the collection whose token matches the saved current token, or the
 * first in the shared list when none is saved, is actually downloaded or synced; the others are
 * only marked. Each outcome reached in these callbacks calls the listener's completed when a
 * listener is given. equals compares tokens, and the indexOf lookups on the shared list rely on
 * it.
 */
package com.tornedex.classes;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.manager.CraftARAPI;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixOnDeviceIR;
import com.daltenix.SetOnDeviceCollectionListener;

import java.util.ArrayList;
import java.util.List;

public class OnDeviceCollection extends Collection {

	/**
	 * -1 until a progress value is set.
	 */
	private int progress = -1;

	private String bundleUUID = "";
	
	private String URI = "";
	
	/**
	 * status is the one shown to the user; internalStatus records how far the bundle got
	 * (generated, downloaded or ready). Both start as READY.
	 */
	private CollectionStatus 
		status = CollectionStatus.STATUS_READY,
		internalStatus = CollectionStatus.STATUS_READY;

	/**
	 * 
	 * @param name
	 * @param uuid
	 */
	public OnDeviceCollection(String name, String uuid, String URI) {
		// The token is not set here; syncStatus fills it in from the network.
		this.name = name;
		this.uuid = uuid;
		this.URI = URI;
		if(items == null) {
			this.items = new ArrayList<Item>();
		}
		this.type = TYPE_DEVICE;
	}

	/**
	 * 
	 * @param bundleUUID
	 */
	public void setBundleUUID(String bundleUUID) {
		this.bundleUUID = bundleUUID;
	}

	/**
	 * 
	 * @param URI
	 */
	public void setURI(String URI) {
		this.URI = URI;
	}
	
	/**
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * 
	 * @return the bundleUUID
	 */
	public String getBundleUUID() {
		return bundleUUID;
	}

	/**
	 * 
	 * @return the URI
	 */
	public String getURI() {
		return URI;
	}

	/**
	 * 
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * 
	 * @return the status
	 */
	public CollectionStatus getStatus() {
		return status;
	}

	/**
	 * 
	 * @param status
	 */
	public void setStatus(CollectionStatus status) {
		this.status = status;
	}
	
	/**
	 * 
	 * @return the internalStatus
	 */
	public CollectionStatus getInternalStatus() {
		return internalStatus;
	}

	/**
	 * 
	 * @param internalStatus the bundle status
	 */
	public void setInternalStatus(CollectionStatus internalStatus) {
		this.internalStatus = internalStatus;
	}

	/**
	 * Equality is by token only. Calling this on a collection whose token is still null throws
	 * NullPointerException when the argument is another OnDeviceCollection.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof OnDeviceCollection){
			return this.token.equals(((OnDeviceCollection)o).getToken());
		}
		else {
			return false;
		}
	}
	
	/**
	 * Each step runs inside the previous step's callback, so statuses change only after the
	 * network calls answer. Callers learn the result by reading getStatus and getInternalStatus
	 * after completed.
	 */
	public void syncStatus(final OnSyncStatusListener onSyncStatusListener) {

		final CraftARAPI mCraftARAPI = new CraftARAPI();
		final DalteNixOnDeviceCollectionManager mDalteNixOnDeviceCollectionManager = DalteNixOnDeviceCollectionManager.Instance();

		// Inside the anonymous callbacks, this refers to the callback, so the collection is
		// captured here.
		final OnDeviceCollection myself = this;
		
		mCraftARAPI.getTokenFromNetwork(this, new CraftARAPI.CallbackToken() {
			@Override
			public void onTokenDownloaded(final String token) {	
				
				// Set first because the equals-based indexOf calls and the manager lookups below
				// depend on the token.
				myself.setToken(token);
				
				//if the token is the current token selected when we open the app
				//and the current active fragment is not the one selected
				//we select make active current collection the selected one
				final TornedexPreferences mTornedexPreferences = TornedexPreferences.shareTornedexPreferences();
				// Keeps the saved active position in step with this collection's place in the
				// list. For example, at index 2 with saved position 0, it saves 2. If the
				// collection is not in the list, indexOf gives -1 and -1 is saved.
				if(token.equals(mTornedexPreferences.getCurrentTokenPreferences())){
					if(TornedexApplication.mListUserCollections.indexOf(myself) != mTornedexPreferences.getActiveCurrentPosition()) {
						mTornedexPreferences.saveActiveCurrentPosition(TornedexApplication.mListUserCollections.indexOf(myself));
				}
			}
		
				mCraftARAPI.getBundleFromNetwork(myself, new CraftARAPI.CallbackBundles() {
					@Override
					public void onBundlesDownloaded(String bundleUUID) {
						myself.setBundleUUID(bundleUUID);
						
						// With no bundle there is nothing to load, so both statuses become
						// NOT_READY and syncing stops.
						if (bundleUUID==null) {
							myself.setStatus(CollectionStatus.STATUS_NOT_READY);
							myself.setInternalStatus(CollectionStatus.STATUS_NOT_READY);
							
							if(onSyncStatusListener != null) {
								onSyncStatusListener.completed();
							}
						}
						else{
							// A null result means the SDK manager does not hold this token's
							// collection yet, so it must be added; otherwise it can be synced.
							DalteNixOnDeviceCollection mDalteNixOnDeviceCollection= mDalteNixOnDeviceCollectionManager.get(myself.getToken());
							
							if(mDalteNixOnDeviceCollection==null){
				
								//When we log in the current collection selected should be the first one.
								//But only when is the collection related wih the current token
								 
								final TornedexPreferences mTornedexPreferences = TornedexPreferences.shareTornedexPreferences();
								// Chooses the collection to load: the one matching the saved
								// current token or, with nothing saved, index 0. For example, with
								// no saved token and list [A, B], only A is added.
								if ((mTornedexPreferences.getCurrentTokenPreferences()!=null &&
										myself.getToken().equals(mTornedexPreferences.getCurrentTokenPreferences())) 
										||
												(mTornedexPreferences.getCurrentTokenPreferences()==null &&
														(TornedexApplication.mListUserCollections.indexOf(myself)==0)) ) {
									//If collection doesn't exist we creat it!
									mDalteNixOnDeviceCollectionManager.addCollectionWithToken(myself.getToken(),new DalteNixOnDeviceCollectionManager.AddCollectionListener() {
											@Override
											public void addCollectionProgress(float percentageDownloaded) {
											}
											@Override
											public void addCollectionFailed(DalteNixError e) {
												// The add failed, so the bundle is recorded as
												// generated but not downloaded.
												myself.setStatus(CollectionStatus.STATUS_NOT_READY);
												myself.setInternalStatus(CollectionStatus.STATUS_GENERATED);
												
												if(onSyncStatusListener != null) {
													onSyncStatusListener.completed();
												}

											}
											@Override
											public void collectionAdded(final DalteNixOnDeviceCollection collection) {
												// Downloaded but not yet usable; status reads
												// LOADING until on-device recognition accepts it.
												myself.setStatus(CollectionStatus.STATUS_LOADING);
												myself.setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
												
												// Loading the downloaded collection into on-device
												// recognition is what moves the status to READY.
												DalteNixOnDeviceIR.Instance().setCollection(collection,new SetOnDeviceCollectionListener() {
							
													@Override
													public void setCollectionProgress(double progress) {
													}
							
													@Override
													public void setCollectionFailed(DalteNixError error) {
														myself.setStatus(CollectionStatus.STATUS_NOT_READY);
														myself.setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
														
														if(onSyncStatusListener != null) {
															onSyncStatusListener.completed();
														}
													}

													// The error list passed here is ignored; any call
													// means success.
													public void collectionReady(List<DalteNixError> arg0) {
														//Collection Loaded
														myself.setStatus(CollectionStatus.STATUS_READY);
														myself.setInternalStatus(CollectionStatus.STATUS_READY);
														
														if(onSyncStatusListener != null) {
															onSyncStatusListener.completed();
														}
													}
												});
											}                       
									});
								} else {
									// Not the selected collection, so nothing is downloaded.
									myself.setStatus(CollectionStatus.STATUS_NOT_READY);
									myself.setInternalStatus(CollectionStatus.STATUS_GENERATED);
									
									if(onSyncStatusListener != null) {
										onSyncStatusListener.completed();
									}
								}
								
							}else{
								
								//When we log in the current collection selected should be the first one.
								//But only when is the collection related wih the current token
								 
								final TornedexPreferences mTornedexPreferences = TornedexPreferences.shareTornedexPreferences();
								if ((mTornedexPreferences.getCurrentTokenPreferences()!=null &&
										myself.getToken().equals(mTornedexPreferences.getCurrentTokenPreferences())) 
										||
												(mTornedexPreferences.getCurrentTokenPreferences()==null &&
														(TornedexApplication.mListUserCollections.indexOf(myself)==0)) ) {
						
									//Collection exists but need to be sync
									myself.setStatus(CollectionStatus.STATUS_LOADING);
									// The get is repeated rather than reused; the collection was
									// non-null at the check above. Both error callbacks leave the
									// same state: NOT_READY with the bundle still downloaded.
									mDalteNixOnDeviceCollectionManager.get(myself.getToken()).sync(new DalteNixOnDeviceCollectionManager.SyncCollectionListener() {
										
										@Override
										public void syncSuccessful(DalteNixOnDeviceCollection collection) {
											myself.setStatus(CollectionStatus.STATUS_READY);
											myself.setInternalStatus(CollectionStatus.STATUS_READY);
											
											if(onSyncStatusListener != null) {
												onSyncStatusListener.completed();
											}
										}
										
										@Override
										public void syncProgress(DalteNixOnDeviceCollection collection, float percentageSynced) {
										}
										
										@Override
										public void syncFinishedWithErrors(DalteNixOnDeviceCollection collection, DalteNixError error) {
											myself.setStatus(CollectionStatus.STATUS_NOT_READY);
											myself.setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
											
											if(onSyncStatusListener != null) {
												onSyncStatusListener.completed();
											}
										}
										
										@Override
										public void syncFailed(DalteNixOnDeviceCollection collection, DalteNixError error) {
											myself.setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
											myself.setStatus(CollectionStatus.STATUS_NOT_READY);
											
											if(onSyncStatusListener != null) {
												onSyncStatusListener.completed();
											}
										}
									});
								} else {
									// Only internalStatus changes here, so status keeps its
									// earlier value, which is READY on a new object.
									myself.setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
									
									if(onSyncStatusListener != null) {
										onSyncStatusListener.completed();
									}
								}
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * completed carries no result; the listener reads the collection's statuses instead.
	 */
	public static interface OnSyncStatusListener {
		public void completed();
	}
}
