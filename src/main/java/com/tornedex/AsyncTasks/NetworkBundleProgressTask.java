/*
 * Polls a bundle status URL every two seconds on a background thread. It stops when the JSON reply
 * says "Ready", when a request or parse fails, or when the task is cancelled. Each poll may report
 * progress through asyncTaskBundleProgress, which is called from the worker thread. The final
 * outcome goes to the success or failure callback on the main thread. getStatus and the loop share
 * isResponseOk and responseError, and these are the loop's stop conditions.
 */
package com.tornedex.AsyncTasks;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkBundleProgressTask extends AsyncTask<String, Void, Void> {
	
	public interface AsynctaskCallbacks {
		public void asynctaskDownloadedSuccesful(JSONObject content);
		public void asynctaskDownloadedFailed(String error);
		public void asyncTaskBundleProgress(int percentage);
	}

	/**
	 * The field is static, so each new task replaces the client for all instances of this class.
	 */
	private static DefaultHttpClient mHttpClient;
	private AsynctaskCallbacks callbacks;
	
	private boolean isResponseOk = false;
	private JSONObject responseJSON = null;
	private String responseError = null;
	
	public NetworkBundleProgressTask( DefaultHttpClient  httpClient, AsynctaskCallbacks receivedCallbacks) {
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
		// doInBackground returns once the bundle is ready or a poll has failed.
		if (isResponseOk) {
			callbacks.asynctaskDownloadedSuccesful(responseJSON);
		} else {
			callbacks.asynctaskDownloadedFailed(responseError);
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// Poll the bundle status every two seconds until it is ready, a poll fails or the task is
		// cancelled
		while(isResponseOk==false && responseError==null && !isCancelled()){		
			Log.d("BundleProgress","Executing remote call "+SystemClock.elapsedRealtime());
			// The sleep follows every poll, including the one that ends the loop, so the result
			// arrives up to two seconds after it is known.
			getStatus(params);
			SystemClock.sleep(2000);								
		}
		return null;
	}
	
	/**
	 * Any exception is logged and kept in responseError, which ends the loop above.
	 */
	private void getStatus(String... params){
		   HttpResponse response;
		   JSONObject json = null;
		   try{
		        HttpGet get = new HttpGet(params[0]);
		        response = mHttpClient.execute(get);


		        try{		            
		            String string = EntityUtils.toString(response.getEntity());
		            json= new JSONObject(string);  
		            // getString throws JSONException when "status" is missing. That exception is
		            // caught below, records an error and ends polling.
		            if(json.getString("status").equals("Ready")){
		            	responseJSON = json;
						isResponseOk= true;		            	
		            	callbacks.asyncTaskBundleProgress(100);
		            }
		            else{
		            	// The raw-text check guards getString against a missing "progress" key. A
		            	// non-numeric progress value throws NumberFormatException, which the outer
		            	// handler records as a failure.
		            	if(string.contains("progress")){
		            		
		            	callbacks.asyncTaskBundleProgress(Integer.parseInt(json.getString("progress")));
		            		
		            	}
		            }
		           
		        } catch (JSONException e) {
		            Log.e("DalteNix-v3","Error parsing data "+e.toString());
		            responseError= e.toString();		            
		        }
		    } catch(Exception e){
		        Log.e("DalteNix-v3","Error converting result "+e.toString());
				responseError= e.toString();		
		    }
	}

}
