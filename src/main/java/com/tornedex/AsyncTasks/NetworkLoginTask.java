/*
 * Logs in by posting params[0] as email and params[1] as password, form-encoded, to the service's
 * /api/v0/auth/login endpoint. On a usable reply it stores the returned "key" through
 * TornedexPreferences. onPostExecute then reports success or a generic failure to
 * LoginTaskCallbacks on the main thread. Network and read errors are only printed, so they show up
 * as a failed login.
 */
package com.tornedex.AsyncTasks;

import android.os.AsyncTask;

import com.tornedex.application.DalteNixConfig;
import com.tornedex.application.TornedexPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLoginTask extends AsyncTask<String, Void, Void> {
	
	public interface LoginTaskCallbacks {
		public void asynctaskLoginSuccesfull();
		public void asynctaskLoginFailed(String error);
	}

	/**
	 * This is an instance field that onPostExecute clears. That is harmless because an AsyncTask
	 * can execute only once.
	 */
	private DefaultHttpClient mHttpClient;
	private LoginTaskCallbacks callbacks;
	
	private boolean isUserLogged = false;
	
	public NetworkLoginTask( DefaultHttpClient  httpClient, LoginTaskCallbacks receivedCallbacks) {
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
		// Drops this task's reference to the client. Other tasks hold their own.
		mHttpClient=null;
		if (isUserLogged) {
			callbacks.asynctaskLoginSuccesfull();
		} else {
			// The failure callback gets the same text whatever went wrong.
			callbacks.asynctaskLoginFailed("some error");
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		   HttpPost post = new HttpPost(DalteNixConfig.DALTENIX_SERVICE_URL + "/api/v0/auth/login");
		    
		    post.addHeader("Host", DalteNixConfig.DALTENIX_SERVICE_URL.replace("https://", "").replace("http://", ""));
		    post.addHeader("Referer", DalteNixConfig.DALTENIX_SERVICE_URL + "/api/v0/auth/login");
		    post.addHeader("Content-Type","application/x-www-form-urlencoded");
		    post.addHeader("Connection", "keep-alive");
		    
		    ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		    pairs.add(new BasicNameValuePair("email", params[0]));
		    pairs.add(new BasicNameValuePair("password", params[1]));
		    
		    HttpResponse response = null;
		     
		      try {
				// UrlEncodedFormEntity encodes the two pairs as an email=...&password=... body
				// using its default charset.
				post.setEntity(new UrlEncodedFormEntity(pairs));
			    response = mHttpClient.execute(post);
		      
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		      
		      String final_result=null;
			try {
				// response stays null when execute threw, so the body read is skipped and
				// final_result stays null.
				if(response!=null){
					final_result = EntityUtils.toString(response.getEntity());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// A reply other than 200, or with "Error" anywhere in the body, counts as failure.
			if(final_result==null || response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK || final_result.contains("Error")){
				
				isUserLogged = false;  
				  
			}else{
				String key = "";
			    try {
					JSONObject object = new JSONObject(final_result);
					key = object.getString("key");
					
					TornedexPreferences.shareTornedexPreferences().saveKeyPreferences(key);
					isUserLogged = true;
				} catch (JSONException e) {
					// A reply without a key is no login.
					e.printStackTrace();
				}
			}
            
		return null;
	}

}
