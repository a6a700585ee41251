/*
 * Fetches a URL on a background thread, parses the reply body as a JSON object and reports the
 * outcome on the main thread through AsynctaskCallbacks. doInBackground only fills the result
 * fields. onPostExecute reads them afterwards and calls one of the two callbacks.
 */
package com.tornedex.AsyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAsynctask extends AsyncTask<String, Void, Void> {
	
	public interface AsynctaskCallbacks {
		public void asynctaskDownloadedSuccesful(JSONObject content);
		public void asynctaskDownloadedFailed(String error);
	}

	/**
	 * The field is static, so each constructor call replaces the client used by every instance of
	 * this class.
	 */
	private static DefaultHttpClient mHttpClient;
	private AsynctaskCallbacks callbacks;
	
	private boolean isResponseOk = false;
	private JSONObject responseJSON = null;
	private String responseError = null;
	
	public NetworkAsynctask( DefaultHttpClient  httpClient, AsynctaskCallbacks receivedCallbacks) {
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
		// isResponseOk is set only when parsing produced a JSON object. On failure the callback
		// gets responseError instead.
		if (isResponseOk) {
			callbacks.asynctaskDownloadedSuccesful(responseJSON);
		} else {
			callbacks.asynctaskDownloadedFailed(responseError);
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		   HttpResponse response;
		   JSONObject json = null;
		   try{
		        HttpGet get = new HttpGet(params[0]);
		        response = mHttpClient.execute(get);


		        try{		            
		            String jsonString =  EntityUtils.toString(response.getEntity());
		            json= new JSONObject(jsonString);
		           
		        } catch (JSONException e) {
		            Log.e("DalteNix-v3","Error parsing data "+e.toString());
		            responseError= e.toString();		
		        }
		    } catch(Exception e){
		        Log.e("DalteNix-v3","Error converting result "+e.toString());
				responseError= e.toString();		
		    }
		   // Any caught exception leaves json null, so this branch overwrites the stored exception
		   // text with "JSON NULL".
		   if(json==null){
			   
			   responseError="JSON NULL";
		   }else{
			   	responseJSON = json;
				isResponseOk= true;   
		   }
		   
				return null;
	}

}
