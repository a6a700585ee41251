/*
 * Obtains a bundle for a collection in three steps. First it lists the apps at URL_APP and looks
 * up the resource_uri of the app named "com.tornedex.servicerecognition". Next it creates that app
 * if it is absent. Last it posts collection, app and version to URL_BUNDLE and keeps the returned
 * uuid. params[0] is the collection and params[1] the version. onPostExecute reports the uuid on
 * success and a fixed failure message otherwise, and any exception in the chain leaves the task in
 * the failed state.
 */
package com.tornedex.AsyncTasks;

import android.os.AsyncTask;

import com.tornedex.manager.NetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkBundleTask extends AsyncTask<String, Void, Void> {
	
	public interface BundleTaskCallbacks {
		public void asynctaskBundleSuccesfull(String string);
		public void asynctaskBundleFailed(String error);
	}

	/**
	 * The field is static and shared by all instances, and each constructor call replaces it.
	 */
	private static DefaultHttpClient mHttpClient;
	private BundleTaskCallbacks callbacks;
	
	private boolean isBundleCreated = false;
	private String BundleUUID = null;
	
	public NetworkBundleTask( DefaultHttpClient  httpClient, BundleTaskCallbacks receivedCallbacks) {
		mHttpClient = httpClient;
		callbacks = receivedCallbacks;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		if (isBundleCreated) {
			callbacks.asynctaskBundleSuccesfull(BundleUUID);
		} else {
			callbacks.asynctaskBundleFailed("The bundle could not be created");
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		   HttpPost post = new HttpPost(NetworkManager.DaltenixURL.URL_BUNDLE);
		   post.addHeader("Content-type", "application/json");
		   
		   HttpGet get = new HttpGet(NetworkManager.DaltenixURL.URL_APP);
	       HttpResponse response;
		   
		   try {
			response = mHttpClient.execute(get);
			
			String string =  EntityUtils.toString(response.getEntity());
            JSONObject mainObject = new JSONObject(string);
            JSONArray jsonArray = mainObject.getJSONArray("objects");
            
            String resourceUri = null;
            // If several entries match, the last one's resource_uri wins.
            for(int i=0 ; i < jsonArray.length();i++){
            	JSONObject temp = jsonArray.getJSONObject(i);
            	// The text search keeps getString from throwing on entries that lack a
            	// resource_uri key.
            	if(temp.getString("name").equals("com.tornedex.servicerecognition") && temp.toString().contains("resource_uri")){
            		resourceUri= temp.getString("resource_uri");
            	}
            }
            
            //Create the app if it doesnt exist
            if(resourceUri==null){            	
            	// The new app is linked to the same collection that the bundle is made for.
            	HttpPost postApp = new HttpPost(NetworkManager.DaltenixURL.URL_APP);
         	    postApp.addHeader("Content-type", "application/json");
           
         	    JSONObject object = new JSONObject();
         	    object.accumulate("name", "com.tornedex.servicerecognition");
           
         	    object.accumulate("collection", params[0]);
         	    postApp.setEntity(new StringEntity(object.toString()));
		   
         	    HttpResponse resultReponse = mHttpClient.execute(postApp);
                String appResult = EntityUtils.toString(resultReponse.getEntity());
                JSONObject json = new JSONObject(appResult);
                
                // If the create reply has no resource_uri, resourceUri stays null, the bundle post
                // is skipped and the task fails.
                if(appResult.contains("resource_uri")){
                	resourceUri = json.getString("resource_uri");
                	
                }
            }
            if(resourceUri!=null){
            	JSONObject object = new JSONObject();
            	object.accumulate("collection", params[0]);
            	object.accumulate("app", resourceUri);
            	object.accumulate("version", params[1]);          	
            	post.setEntity(new StringEntity(object.toString()));
                
            	HttpResponse resultReponse = mHttpClient.execute(post);
            	
            	String final_result = EntityUtils.toString(resultReponse.getEntity());
            	
            	// Any reply containing "error" counts as failure, even valid JSON with a uuid. An
            	// empty reply also leaves the task failed.
            	if(final_result.contains("error")){
            		isBundleCreated=false;            	
            	}else if(!final_result.isEmpty()){
            		// A reply without "uuid" throws here, before isBundleCreated is set, so the
            		// task fails.
            		String UUID = new JSONObject(final_result).getString("uuid");
            		
            		BundleUUID= UUID;
            		
            		isBundleCreated=true;
            	}
            }
            
		} catch (Exception e) {
			// Because the exception is only printed, every failure reaches the callback as the
			// same generic message from onPostExecute.
			e.printStackTrace();
		}
            
		return null;
	}

}
