/*
 * Sends every request on one DefaultHttpClient held by the instance from sharedManager, each as an
 * async task. Login, bundle generation and the DataType lookup answer through a throwaway
 * NetworkManager made by the private constructor, which holds only the caller's NetworkInterface
 * and forwards each task result to it. getDataFromURL(String) and getBundleByID use anonymous
 * adapters for the same job. The overridden task methods at the end read the relay's callback
 * field, so they work only on relay instances.
 */
package com.tornedex.manager;

import android.util.Log;

import com.tornedex.AsyncTasks.NetworkAsynctask;
import com.tornedex.AsyncTasks.NetworkAsynctask.AsynctaskCallbacks;
import com.tornedex.AsyncTasks.NetworkBundleProgressTask;
import com.tornedex.AsyncTasks.NetworkBundleTask;
import com.tornedex.AsyncTasks.NetworkBundleTask.BundleTaskCallbacks;
import com.tornedex.AsyncTasks.NetworkLoginTask;
import com.tornedex.AsyncTasks.NetworkLoginTask.LoginTaskCallbacks;
import com.tornedex.application.DalteNixConfig;
import com.tornedex.application.TornedexPreferences;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Holds a single HTTP client for all requests. For login, bundle generation and the DataType
 * requests, a relay of its own per request receives the async task results and forwards them to
 * that request's networkCallback.
 */
public class NetworkManager implements LoginTaskCallbacks, BundleTaskCallbacks,AsynctaskCallbacks{

	/**
	 * URL_IMAGE has no case in the DataType switch below, so requesting it sends nothing and never
	 * calls back.
	 */
	public enum 	 DataType  	 			{ TOKEN, COLLECTION, ITEMS, DETAIL_ITEMS,
		URL_IMAGE  };
	public interface DaltenixURL 			{ 
		public final static String URL_LOGIN = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/auth/login";
		public final static String URL_VERSION = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/version/";
		/**
		 * Interface constants are initialized once, so URL_BUNDLE and URL_APP carry whatever API
		 * key was stored when DaltenixURL was first used; a later key change is not reflected in
		 * them.
		 */
		public static final String URL_BUNDLE  = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/collectionbundle/?api_key="+TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
		public static final String URL_APP = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/app/?api_key="+TornedexPreferences.shareTornedexPreferences().getKeyPreferences();};
	private static NetworkManager networkManager;
    

    // Interface (callback)
    public interface NetworkInterface {	
    	public void receiveData	(JSONObject value);
    	public void errorReceiveData(String reason);
    	public void bundleSuccessful(String bundleUUID);
		public void bundleFailed(String reason);
		public void loginSuccessful();
		public void loginReject();
		public void bundleProgress(int percent);
    }
	
    // Declare variables
    private NetworkInterface		networkCallback;
    /**
     * Set only by the public constructor; relay instances leave it null and never send requests
     * themselves.
     */
    private DefaultHttpClient 		mHttpClient;
    
   
    // Initializers
    public static NetworkManager sharedManager(){
    	// Created on first use; the same instance is returned afterwards.
    	if (networkManager==null){
    		networkManager = new NetworkManager();
    	}
    	return networkManager;
    }
    
    public NetworkManager(){
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * Builds a relay with no HTTP client, just the callback that the task callback methods below
     * forward to.
     */
    private NetworkManager(NetworkInterface callback){
        networkCallback = callback;
    }
    
	// HTTP Post methods
	public void login(String user, String pass, NetworkInterface callback){
		// The task reports back into a relay, which passes the result on to this call's callback.
		LoginTaskCallbacks taskCallback = new NetworkManager(callback);
		// The task runs on the shared client, but its outcome arrives in the relay, not in this
		// instance.
		new NetworkLoginTask(mHttpClient,taskCallback).execute(user,pass);
	}
	
	public void generateBundle(String uri, String API_uri,NetworkInterface callback){
		BundleTaskCallbacks taskCallback = new NetworkManager(callback);
		new NetworkBundleTask(mHttpClient,taskCallback).execute(uri,API_uri);
	}
	
	public void getDataFromURL(DataType data, String param, NetworkInterface callback){
		AsynctaskCallbacks taskCallback = new NetworkManager(callback);
		// Stays empty until a case sets it; the COLLECTION case ignores param.
		String completeUrl = "";
		String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
		
		switch(data){
			case TOKEN:
				completeUrl = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/token/?api_key="+api_key+"&collection_uuid="+param;
				new NetworkAsynctask(mHttpClient,taskCallback).execute( completeUrl );
				break;
			case COLLECTION:
				completeUrl = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/collection/?api_key="+api_key;
				new NetworkAsynctask(mHttpClient,taskCallback).execute( completeUrl);
				break;		
			case ITEMS:
				completeUrl = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/item/?api_key="+api_key+"&limit=8&collection__uuid="+param;
				new NetworkAsynctask(mHttpClient,taskCallback).execute( completeUrl );
				break;
			case DETAIL_ITEMS:
				completeUrl = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/image/?api_key="+api_key+"&item="+param;
				new NetworkAsynctask(mHttpClient,taskCallback).execute( completeUrl);
				break;
			default:
				break;
		}
	}

	public void getBundleByID(String UUID, final NetworkInterface callback){
		final String api_key = TornedexPreferences.shareTornedexPreferences().getKeyPreferences();
		NetworkBundleProgressTask.AsynctaskCallbacks bundleCallback =new NetworkBundleProgressTask.AsynctaskCallbacks(){
			@Override
			public void asynctaskDownloadedSuccesful(JSONObject json) {
				callback.receiveData(json);
			}
			@Override
			public void asynctaskDownloadedFailed(String message) {
				callback.errorReceiveData(message);
			}

			@Override
			public void asyncTaskBundleProgress(int progress) {callback.bundleProgress(progress);}
		};

		// Fetches one bundle by the uuid in the path, through a task that also reports download
		// progress.
		String completeUrl = DalteNixConfig.DALTENIX_SERVICE_URL+"/api/v0/collectionbundle/"+UUID+"/?api_key="+api_key;
		new NetworkBundleProgressTask(mHttpClient,bundleCallback).execute(completeUrl);

	}
	
	/**
	 * Takes a ready URL; success goes to receiveData and failure to errorReceiveData, with no
	 * relay object.
	 */
	public void getDataFromURL(String url, final NetworkInterface callback){
		AsynctaskCallbacks taskCallback = new AsynctaskCallbacks() {
			@Override
			public void asynctaskDownloadedSuccesful(JSONObject json) {
				callback.receiveData(json);
			}
			@Override
			public void asynctaskDownloadedFailed(String message) {
				callback.errorReceiveData(message);
			}
		};
		new NetworkAsynctask(mHttpClient,taskCallback).execute( url );
	}
	
    // Callback methods
	@Override
	public void asynctaskLoginSuccesfull() {
		networkCallback.loginSuccessful();
	}
	@Override
	public void asynctaskLoginFailed(String reason) {
		// The reason is dropped; callers only learn that login was rejected.
		networkCallback.loginReject();
	}
	
	@Override
	public void asynctaskDownloadedSuccesful(JSONObject data) {
		networkCallback.receiveData(data);
	}
	
	@Override
	public void asynctaskDownloadedFailed(String reason) {
		// Download failures are logged before forwarding; the other relay methods pass results on
		// without logging.
		Log.i("DalteNix-v3","error downloaded failed: "+reason);
		networkCallback.errorReceiveData(reason);
	}
	
	@Override
	public void asynctaskBundleSuccesfull(String uuid) {
		networkCallback.bundleSuccessful(uuid);
	}
	
	@Override
	public void asynctaskBundleFailed(String description) {
		networkCallback.bundleFailed(description);
	}

}
