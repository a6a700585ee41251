/*
 * Turns DalteNix web API calls into typed callbacks. Most request methods read the stored API key,
 * build a query URL, hand it to the shared NetworkManager and, when the asynchronous reply
 * arrives, parse its "objects" array and call a method of the caller's callback interface.
 * Failures are mostly folded into sentinel results such as the string "error", an empty list or
 * null rather than exceptions. Bundle lookup chains requests: getBundleFromNetwork first resolves
 * the SDK version through getSDKVersion, then matches it against a bundle list that is downloaded
 * once and cached in mJSONBundles for findBundleUuidBy.
 */
package com.tornedex.manager;

import android.util.Log;

import com.tornedex.application.DalteNixConfig;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.classes.Item;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.manager.NetworkManager.NetworkInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the shared NetworkManager for the DalteNix web API. Each method builds a request URL with
 * the stored API key, parses the JSON reply into model objects and reports through one of the
 * callback interfaces below.
 */
public class CraftARAPI{
	  
	/**
	 * Process-wide manager from sharedManager(); every request in this class goes through it and
	 * so shares its single HTTP client with any other user of that manager.
	 */
	private NetworkManager 		 	mNetwork;  	
	private ImageManager			mImageManager;
	
	/**
	 * Bundle list from the collectionbundle endpoint, filled by the first getBundleFromNetwork
	 * call that finds it null or empty and reused by later calls; only that method assigns it, so
	 * bundles created afterwards are not seen once it is set. findBundleUuidBy needs it non-null.
	 */
	private JSONArray		 	 	mJSONBundles;

	/**
	 * Sent as the limit query parameter on the collection request and compared with the server's
	 * meta total_count to log truncation, e.g. 130 collections on the server gives 100 in the
	 * callback plus a warning.
	 */
	private static final int MAX_COLLECTIONS_REQUESTED = 100;
	    
    //============================================================================================
    // Constructor & initialization
    public CraftARAPI(){
    	mNetwork        	= NetworkManager.sharedManager();
    	mImageManager		= new ImageManager();
    }
    
    
    //============================================================================================
    // public methods
    
    //Login method
    public void getLoginFromNetwork(String user, String pass, final CallbackLogin loginCallback){
    	// Only the two login events are forwarded; the relay that NetworkManager.login creates
    	// maps the login task's results onto loginSuccessful and loginReject, so the other methods
    	// stay empty.
    	mNetwork.login(user,pass,new NetworkInterface(){
    		@Override
    		public void loginSuccessful() {
    			loginCallback.onLoginSuccesful();
    		}
    		@Override
    		public void loginReject() {
    			loginCallback.onLoginReject();
    		}
    		@Override
    		public void bundleSuccessful(String uuid) {
    		}
    		@Override
    		public void bundleFailed(String description) {
    		}
    		@Override
    		public void bundleProgress(int progress) {
    		}
    		
			@Override
			public void receiveData(JSONObject data) {
			}
			
			@Override
			public void errorReceiveData(String message) {
			}
		
    	});
    }
    
    // Get collections
    public void getCollectionsFromNetwork(final CallbackCollections collectionCallback){
    	String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	// The API key is read from preferences on every call, so a key stored after login is used
    	// without recreating this object.
    	String url     = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/collection/?api_key="+api_key+"&limit="+MAX_COLLECTIONS_REQUESTED;
    	mNetwork.getDataFromURL(url,new NetworkInterface(){
			@Override
			public void receiveData(JSONObject data) {	
		    	List<Collection> collections = new ArrayList<Collection>();
		    	try {
		    		// Meta only drives the truncation warning; if it is missing the exception is
		    		// printed and parsing of the objects array still goes ahead.
		    		JSONObject meta 		 	 = data.getJSONObject("meta");
		    		int totalCollections  		 = meta.getInt("total_count");
		    		if(totalCollections>MAX_COLLECTIONS_REQUESTED){  		
		    			Log.w("DalteNix-v3", "WARNING: Displaying only the first "+MAX_COLLECTIONS_REQUESTED+" collections. Total collections: "+totalCollections);
		    		}
				} catch (JSONException e) {
			        e.printStackTrace();
				}

		    	JSONArray coll_array;
				try {
					coll_array = data.getJSONArray("objects");		    	
			    	for(int i=0; i<coll_array.length(); i++){
						JSONObject coll_obj = coll_array.getJSONObject(i);
						// A collection whose offline field reads as the string "true" becomes an
						// OnDeviceCollection that also keeps its resource_uri, the type the bundle
						// methods below take; any other value gives a plain Collection.
						if("true".equals(coll_obj.getString("offline")))
							collections.add(new OnDeviceCollection(coll_obj.getString("name"),coll_obj.getString("uuid"),coll_obj.getString("resource_uri")));
						else{
							collections.add(new Collection(coll_obj.getString("name"),coll_obj.getString("uuid")));
						}
					}
				} catch (JSONException e) {
			        e.printStackTrace();
			        Log.i("DalteNix-v3","receiveData, error parsing JSON");
			        // One malformed entry fails the whole request: collections parsed before it
			        // are discarded and only onCollectionsFailed is called.
			        collectionCallback.onCollectionsFailed();
			        return;
				}
		    	
		    	collectionCallback.onCollectionsDownloaded(collections);
			}

			@Override
			public void errorReceiveData(String message) {
				collectionCallback.onCollectionsFailed();
			}

			@Override
			public void bundleSuccessful(String uuid) {
			}

			@Override
			public void bundleFailed(String description) {
			}

			@Override
			public void loginSuccessful() {
			}

			@Override
			public void loginReject() {
			}

			@Override
			public void bundleProgress(int progress) {
			}
		});
    }
    
    //Token method
    public void getTokenFromNetwork(Collection collection, final CallbackToken tokenCallback){
    	String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	// Filters tokens by the collection's uuid; only the first token in the reply is used.
    	String url     = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/token/?api_key="+api_key+"&collection__uuid="+collection.getUuid();
    	mNetwork.getDataFromURL(url,new NetworkInterface(){
			@Override
			public void receiveData(JSONObject data) {
				try {
					JSONArray token_array = data.getJSONArray("objects");
					// An empty objects array makes getJSONObject(0) throw, which ends in the
					// "error" result below.
					JSONObject token_obj  = token_array.getJSONObject(0);	
					String token 		  = token_obj.getString("token");
					tokenCallback.onTokenDownloaded(token);
				} catch (JSONException e) {
					// Parse and network failures both arrive as the literal string "error" through
					// the same method as a real token, so callers must compare against that value
					// before using it.
					tokenCallback.onTokenDownloaded("error");
					e.printStackTrace();
				}	
			}

			@Override
			public void bundleSuccessful(String uuid) {
			}

			@Override
			public void bundleFailed(String description) {
			}

			@Override
			public void loginSuccessful() {
			}

			@Override
			public void loginReject() {
			}

			@Override
			public void bundleProgress(int progress) {
			}
			
			
			@Override
			public void errorReceiveData(String message) {
				tokenCallback.onTokenDownloaded("error");
			}


    	});
    }
    
   //Last Items method
    public void getItemsFromNetwork(Collection collection, final CallbackItems itemCallback){
    	String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	// Asks for at most 8 items of the collection; this limit is fixed in the URL, unlike
    	// MAX_COLLECTIONS_REQUESTED.
    	String url           = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/item/?api_key="+api_key+"&limit=8&collection__uuid="+collection.getUuid();
      	mNetwork.getDataFromURL(url,new NetworkInterface(){
    	
			@Override
			public void receiveData(JSONObject data) {

		    	List<Item> items = new ArrayList<Item>();
		    	try {
					JSONArray coll_array = data.getJSONArray("objects");		    	
			    	for(int i=0; i<coll_array.length(); i++){
						JSONObject coll_obj = coll_array.getJSONObject(i);
						items.add(new Item(coll_obj.getString("name"),coll_obj.getString("uuid")));
					}
				} catch (JSONException e) {
			        // Unlike the collection request, a parse error still delivers the items read
			        // before the bad entry, so callers may get a partial list with no failure
			        // signal.
			        e.printStackTrace();
			        Log.i("DalteNix-v3","receiveData error parsing JSON");
				}
		    	itemCallback.onItemsDownloaded(items);
			}
    		
			@Override
			public void bundleSuccessful(String uuid) {
			}

			@Override
			public void bundleFailed(String description) {
			}

			@Override
			public void loginSuccessful() {
			}

			@Override
			public void loginReject() {
			}

			@Override
			public void bundleProgress(int progress) {
			}
			
			
			@Override
			public void errorReceiveData(String message) {
				// A network error is reported as an empty list, which looks the same as a
				// collection with no items.
				itemCallback.onItemsDownloaded(new ArrayList<Item>());
			}
    	});
    }
    
    //Detail Items Method
    public void getImageFromNetwork( Item itemselected, final CallbackImages imageCallback){
    	String   api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	String 	 url     = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/image/?api_key="+api_key+"&item="+itemselected.getUuid();
    	mNetwork.getDataFromURL(url,new NetworkInterface(){
    		
    		@Override
			public void receiveData(JSONObject data) {
    			String url=null;
				try {					
		    		// Only the first image of the item is used; an item with no images leaves url
		    		// null.
		    		int size=data.getJSONArray("objects").length();
		    		if (size!=0){
		    			JSONArray items_array =  data.getJSONArray("objects");
		    			String thumb_img = items_array.getJSONObject(0).getString("thumb_120");
		    			// Derives the thumb_320 URL from the thumb_120 one by replacing every
		    			// occurrence of the text, e.g. .../thumb_120/a.jpg becomes
		    			// .../thumb_320/a.jpg.
		    			url=thumb_img.replace("thumb_120","thumb_320");
	    			}   				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Null here covers no images, a missing field and a parse error alike.
				imageCallback.onThumbnailURLDownloaded(url);
			}
			
			@Override
			public void errorReceiveData(String message) {
				imageCallback.onThumbnailURLDownloaded(null);
			}

			@Override
			public void bundleSuccessful(String uuid) {
			}

			@Override
			public void bundleFailed(String description) {
			}

			@Override
			public void loginSuccessful() {
			}

			@Override
			public void loginReject() {
			}

			@Override
			public void bundleProgress(int progress) {
			}
		});
    }

    public void getSDKVersion(final CallbackVersion versionCallback){
    	String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	String url     = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/version/?api_key="+api_key;
    	mNetwork.getDataFromURL(url,new NetworkInterface(){
			@Override
			public void receiveData(JSONObject data) {
				try{
					JSONArray versionArray 	  =      data.getJSONArray("objects");
					int length 				  =      versionArray.length();
					for(int i=0;i<length;i++){
						JSONObject collection = versionArray.getJSONObject(i);
						String     sdk_name    = collection.getString("sdk_name");
						String     sdk_version = collection.getString("sdk_version");
		
						// Only the entry with sdk_name ODIRAR and sdk_version "2" counts; the
						// first such entry wins, its uuid feeding findBundleUuidBy and its
						// resource_uri feeding generateBundle.
						if(sdk_name.equals("ODIRAR") && sdk_version.equals("2")){
							String uuid = collection.getString("uuid");
							String uri = collection.getString("resource_uri");
							versionCallback.onVersionDownloaded(uuid, uri);
							return;
						}	
					}
					// Reached when no entry matches, including an empty objects array.
					versionCallback.onVersionDownloaded(null,null);
				}catch(Exception e){
					// A parse error is only printed, so in that case the callback is not called
					// and a chained getBundleFromNetwork or generateBundleFromNetwork gets no
					// result.
					e.printStackTrace();
				}
			}

			@Override
			public void bundleSuccessful(String uuid) {
			}

			@Override
			public void bundleFailed(String description) {
			}

			@Override
			public void loginSuccessful() {
			}

			@Override
			public void loginReject() {
			}

			@Override
			public void bundleProgress(int progress) {
			}
			
			
			@Override
			public void errorReceiveData(String message) {
				versionCallback.onVersionDownloaded(null,null);
			}
    	});
    }
    
    /**
     * Resolves the bundle uuid for an on-device collection in two asynchronous steps, SDK version
     * first and then the bundle list, taken from mJSONBundles when already filled; the caller gets
     * null when nothing matches or a request fails.
     */
    public void getBundleFromNetwork(final OnDeviceCollection collection,final CallbackBundles bundleCallback){
    	// Final so the nested callbacks can build the bundle-list URL with it.
    	final String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
    	
    	//First of all retrieve the UUID of the current SDK version 
    	getSDKVersion(new CallbackVersion() {
			@Override
			public void onVersionDownloaded(final String versionUuid, String uri) 
			{
				//Thereafter try to find the corresponding uuid to the desired bundle 
		    	if(mJSONBundles!=null && mJSONBundles.length() > 0)
		    	{
					String UUID = null;
					try {
						// With a cached list no request is made; a null versionUuid makes the
						// search return null.
						UUID = findBundleUuidBy(collection,versionUuid);
					} catch (JSONException e) {
						e.printStackTrace();
				        Log.i("DalteNix-v3","receiveData, error parsing JSON");
					}
					bundleCallback.onBundlesDownloaded(UUID);
		    	}
		    	else  //The bundle list has not been downloaded yet -> download the bundle list first
		    	{
			    	// Requests the bundle list with the app__name filter set to
			    	// com.tornedex.servicerecognition.
			    	String url   = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/collectionbundle/?api_key="+api_key+"&app__name=com.tornedex.servicerecognition";
			    	mNetwork.getDataFromURL(url,new NetworkInterface(){
						@Override
						public void receiveData(JSONObject data) {
							String UUID;
					    	try {
					    		// The list is cached before searching, so even when no bundle
					    		// matches, later calls reuse it instead of downloading it again.
					    		mJSONBundles = data.getJSONArray("objects");
					    		UUID = findBundleUuidBy(collection,versionUuid);
							} catch (JSONException e) {
						        e.printStackTrace();
						        Log.i("DalteNix-v3","receiveData, error parsing JSON");
						        bundleCallback.onBundlesDownloaded(null);
						        return;
							}
					    	
					    	bundleCallback.onBundlesDownloaded(UUID);
						}

						@Override
						public void errorReceiveData(String message) {
							bundleCallback.onBundlesDownloaded(null);
						}

						@Override
						public void bundleSuccessful(String uuid) {
						}

						@Override
						public void bundleFailed(String description) {
						}

						@Override
						public void loginSuccessful() {
						}

						@Override
						public void loginReject() {
						}

						@Override
						public void bundleProgress(int progress) {
						}
			    	});
		    	} 
		    }
		});
    }
    
    //Looks for the bundle uuid that corresponds to the collection and the SDK version
    public String findBundleUuidBy(Collection collection,String SDK_version_uuid)throws JSONException{
    	
    	String uuid = null;
		// Scans every bundle without stopping, so when several match the last one wins, e.g.
		// matches at positions 1 and 3 give position 3's uuid. Matching is by substring: the
		// bundle's collection and version strings need only contain the uuids.
		for(int i = 0 ; i  < mJSONBundles.length(); i++){
			JSONObject bundle = mJSONBundles.getJSONObject(i);
			
			// Without a version uuid no bundle matches.
			if(SDK_version_uuid != null && bundle.getString("collection").contains(collection.getUuid()) && bundle.getString("version").contains(SDK_version_uuid)){
				uuid = bundle.getString("uuid");		
			}
		}
    	return uuid;
    }
    
    public void generateBundleFromNetwork(final OnDeviceCollection collection, final CallbackBundleGenerate bundleCallback){
    	//First of all retrieve the URI of the current SDK version 
    	getSDKVersion(new CallbackVersion() {
			@Override
			public void onVersionDownloaded(String UUID,String URI)
			{
				// The version resource URI is passed as is, null when no ODIRAR 2 version exists;
				// only the bundle success and failure events reach the caller, so anything
				// reported through receiveData or errorReceiveData produces no callback.
				mNetwork.generateBundle(collection.getURI(), URI,new NetworkInterface(){
					@Override
					public void receiveData(JSONObject data) {
						//Does nothing
					}
					
					@Override
					public void errorReceiveData(String message) {
					}
					
					@Override
					public void bundleSuccessful(String uuid) {
						bundleCallback.onBundleSuccessful(uuid);
					}
					
					@Override
					public void bundleFailed(String description) {
						bundleCallback.onBundleFailed(description);
					}
					
					@Override
					public void loginSuccessful() {
					}
					
					@Override
					public void loginReject() {
					}
					
					@Override
					public void bundleProgress(int progress) {
					}
				});
			
			}
		});
    }


	 public void getBundleByID(String UUID, final CallbackBundleByID bundleByIDCallback){
		 mNetwork.getBundleByID(UUID, new NetworkInterface() {
			 @Override
			 public void receiveData(JSONObject data) {
				 // The downloaded JSON is dropped; the caller is only told the download finished.
				 bundleByIDCallback.onBundleDownloaded();
			 }

			 @Override
			 public void errorReceiveData(String message) {
				 bundleByIDCallback.onBundleFailed(message);
			 }

			 @Override
			 public void bundleSuccessful(String uuid) {
			 }

			 @Override
			 public void bundleFailed(String description) {
			 }

			 @Override
			 public void loginSuccessful() {
			 }

			 @Override
			 public void loginReject() {
			 }

			 @Override
			 public void bundleProgress(int progress) {
				 // Progress values from the download task are passed straight through.
				 bundleByIDCallback.bundleProgress(progress);
			 }
		 });
	 }
	
    //=============================================================================================
    // Callbacks
    
    //API Interface Callbacks
    public interface CallbackVersion{
    	/**
    	 * Both values are null when no matching SDK version exists or the request fails.
    	 */
    	public void onVersionDownloaded(String UUID, String URI);
    }
    
    public interface CallbackBundles{
    	/**
    	 * UUID is null when no bundle matches, no SDK version was found, or a request or parse
    	 * fails.
    	 */
    	public void onBundlesDownloaded(String UUID);
    }
    
    //API Interface Callbacks
    public interface CallbackBundleGenerate{
    	public void onBundleSuccessful(String UUID);
    	/**
    	 * Receives the failure description from the bundle task.
    	 */
    	public void onBundleFailed(String index);
    }
    
    public interface CallbackBundleByID{
    	public void onBundleDownloaded();
    	public void onBundleFailed(String message);
    	public void bundleProgress(int progress);
    }
    
    public interface CallbackLogin{
    	public void onLoginSuccesful();
    	public void onLoginReject();
    }
    
    public interface CallbackCollections{
    	public void onCollectionsDownloaded(List<Collection> collections);
    	public void onCollectionsFailed();
    }
    
    public interface CallbackToken{
    	/**
    	 * token is the literal "error" on any failure.
    	 */
    	public void onTokenDownloaded(String token);
    }
    
    public interface CallbackItems{
    	/**
    	 * items may be partial or empty; there is no separate failure call.
    	 */
    	public void onItemsDownloaded(List<Item> items);
    }
    
    public interface CallbackImages{
    	/**
    	 * url is null when the item has no image or the request fails.
    	 */
    	public void onThumbnailURLDownloaded(String url);//Download Thumbnail for the current selected item
    }
    
}
