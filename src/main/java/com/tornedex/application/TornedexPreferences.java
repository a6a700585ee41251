/*
 * Lazily created singleton that gives typed get and save calls over the preference files opened in
 * TornedexApplication.onCreate; any call made before that runs hits a null handle. Every save
 * commits synchronously. Saved tokens are kept in three parallel files keyed by the token string,
 * holding the collection name, the API mode and the scan mode, and getTokenList joins them into
 * SavedToken objects. logOut and logOutDemo clear different subsets of these files.
 */
package com.tornedex.application;

import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TornedexPreferences {
	
	private static TornedexPreferences tornedexPref = null;
	
	/**
	 * Created on the first call and then reused; it has no state of its own and only forwards to
	 * TornedexApplication's static handles.
	 */
	public static TornedexPreferences shareTornedexPreferences() {
		if(tornedexPref == null) {
			tornedexPref = new TornedexPreferences();
		}
		
		return tornedexPref;
		
	}

	 
	/**
	 * Returns null when no email has been saved; the other string getters behave the same way.
	 */
	public String getEmailPreferences() {
		return TornedexApplication.preferencesEmail.getString(TornedexApplication.PREFS_USER_EMAIL,null);
	}
	
	public void saveEmailPreferences(String email) {
		Editor editor = TornedexApplication.preferencesEmail.edit();
		editor.putString(TornedexApplication.PREFS_USER_EMAIL, email);
		editor.commit();
	}

	public String getPasswordPreferences() {
		return TornedexApplication.preferencesPass.getString(TornedexApplication.PREFS_USER_PASSWORD,null);
	}
	
	public void savePasswordPreferences(String password) {
		Editor editor = TornedexApplication.preferencesPass.edit();
		editor.putString(TornedexApplication.PREFS_USER_PASSWORD, password);
		editor.commit();
	}
	
	public String getKeyPreferences() {
		return TornedexApplication.preferencesKey.getString(TornedexApplication.PREFS_USER_KEY,null);
	}
	
	public void saveKeyPreferences(String key) {
		Editor editor = TornedexApplication.preferencesKey.edit();
		editor.putString(TornedexApplication.PREFS_USER_KEY, key);
		editor.commit();
	}

	public String getCurrentTokenPreferences() {
		return TornedexApplication.preferencesToken.getString(TornedexApplication.PREFS_USER_TOKEN,null);
	}
	
	public void saveCurrentTokenPreferences(String token) {
		Editor editor = TornedexApplication.preferencesToken.edit();
		editor.putString(TornedexApplication.PREFS_USER_TOKEN, token);
		editor.commit();
	}
	
	/**
	 * Stored in the token file under a separate key, so clearing that file, as both logout methods
	 * do, also erases the current collection.
	 */
	public String getCurrentCollectionPreferences() {
		return TornedexApplication.preferencesToken.getString(TornedexApplication.PREFS_CURRENT_COLECTION,null);
	}
	
	public void saveCurrentCollectionPreferences(String collection) {
		Editor editor = TornedexApplication.preferencesToken.edit();
		editor.putString(TornedexApplication.PREFS_CURRENT_COLECTION, collection);
		editor.commit();
	}

	public int getScanModePreferences() {
		return TornedexApplication.preferencesScanMode.getInt(TornedexApplication.PREFS_USER_SCAN,TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
	}
	
	public void saveScanModePreferences(int scanMode) {
		Editor editor = TornedexApplication.preferencesScanMode.edit();
		editor.putInt(TornedexApplication.PREFS_USER_SCAN, scanMode);
		editor.commit();
	}
	
	public int getApiModePreferences() {
		return TornedexApplication.preferencesApiMode.getInt(TornedexApplication.PREFS_USER_API,TornedexApplication.API_OFF);
	}
	
	public void saveApiModePreferences(int apiMode) {
		Editor editor = TornedexApplication.preferencesApiMode.edit();
		editor.putInt(TornedexApplication.PREFS_USER_API, apiMode);
		editor.commit();
	}

	/**
	 * Every entry in the token-list file gives one SavedToken: the key is the token and the value
	 * is the collection name. The modes come from the two parallel files, defaulting to API_OFF
	 * and single shot. No sorting is applied.
	 */
	public List<SavedToken> getTokenList() {
		List<SavedToken> tokenList = new ArrayList<SavedToken>();
		Map<String, ?> tokens = TornedexApplication.preferencesTokenList.getAll();
		for(Entry<String, ?> token : tokens.entrySet()){
			// The demo token is hidden by a "DELETED" value instead of being removed, so its entry
			// still exists and tokenCoolDemoNotPresent keeps returning false.
			if((token.getKey().equals(TornedexApplication.DEFAULT_TOKEN)) && 
					(token.getValue().toString().equals("DELETED"))) {
				continue;
			}
			int apiModeTokenList = TornedexApplication.preferencesTokenListApiMode.getInt(token.getKey(),
					TornedexApplication.API_OFF);
			int scanModeTokenList = TornedexApplication.preferencesTokenListScanMode.getInt(token.getKey(),
					TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
			
			tokenList.add(new SavedToken(token.getKey(), token.getValue().toString(), 
					apiModeTokenList, scanModeTokenList));
		}
		return tokenList;
	}
	
	/**
	 * True only when DEFAULT_TOKEN has no entry or maps to an empty string; a "DELETED" marker
	 * counts as present.
	 */
	public boolean tokenCoolDemoNotPresent() {
		if(TornedexApplication.preferencesTokenList.getString(TornedexApplication.DEFAULT_TOKEN, "")
					.equals("")) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * The same token key is written into all three files so that getTokenList can join them.
	 * Saving an existing token overwrites all three values.
	 */
	public void saveTokenList(String token, String collectionName, int apiMode,
			int scanMode) {
		Editor editor = TornedexApplication.preferencesTokenList.edit();
		editor.putString(token,collectionName);
		editor.commit();

		Editor editorApi = TornedexApplication.preferencesTokenListApiMode.edit();
		editorApi.putInt(token,apiMode);
		editorApi.commit();

		Editor editorScan = TornedexApplication.preferencesTokenListScanMode.edit();
		editorScan.putInt(token,scanMode);
		editorScan.commit();
	}
	
	/**
	 * Removes the entry only from the token-list file; the mode entries stay behind but are no
	 * longer listed, because getTokenList iterates only that file. Returns the rebuilt list.
	 */
	public List<SavedToken> deleteToken(String token) {
		Editor editor = TornedexApplication.preferencesTokenList.edit();
		editor.remove(token);
		editor.commit();
		return getTokenList();
	}
	
	public void saveActiveScanMode(int activeScanMode) {
		Editor editor = TornedexApplication.preferencesActiveScanMode.edit();
		editor.putInt(TornedexApplication.PREFS_ACTIVE_SCAN_MODE,activeScanMode);
		editor.commit();
	}
	
	public int getActiveScanMode() {
	// Falls back to the current value of TornedexApplication.ACTIVE_MODE, not to a fixed constant.
	return TornedexApplication.preferencesActiveScanMode.getInt(TornedexApplication.PREFS_ACTIVE_SCAN_MODE,
			TornedexApplication.ACTIVE_MODE);
	}
	
	/**
	 * Shares the active-scan-mode file, so logOut's clear of that file resets the position to the
	 * default 0.
	 */
	public void saveActiveCurrentPosition(int currentPosition) {
		Editor editor = TornedexApplication.preferencesActiveScanMode.edit();
		editor.putInt(TornedexApplication.PREFS_CURRENT_POSITION,currentPosition);
		editor.commit();
	}
	
	public int getActiveCurrentPosition() {
		return TornedexApplication.preferencesActiveScanMode.getInt(TornedexApplication.PREFS_CURRENT_POSITION,
				0);
	}
	
	/**
	 * Clears the in-memory token and collection list plus the credential, token, mode and
	 * active-scan files. The token-list files and the warning, token-name and SDK-version files
	 * are left as they are, so saved tokens survive a logout.
	 */
	public void logOut() {
		TornedexApplication.CURRENT_TOKEN=null;
		TornedexApplication.mListUserCollections.clear();
		TornedexApplication.preferencesPass.edit().clear().commit();
		TornedexApplication.preferencesEmail.edit().clear().commit();
		TornedexApplication.preferencesKey.edit().clear().commit();
		TornedexApplication.preferencesToken.edit().clear().commit();
		TornedexApplication.preferencesScanMode.edit().clear().commit();
		TornedexApplication.preferencesApiMode.edit().clear().commit();
		TornedexApplication.preferencesActiveScanMode.edit().clear().commit();
	}
	
	/**
	 * Lighter logout: it resets only the current token, scan mode and API mode, keeping
	 * credentials, saved tokens and the collection list.
	 */
	public void logOutDemo() {
		TornedexApplication.CURRENT_TOKEN=null;
		TornedexApplication.preferencesToken.edit().clear().commit();
		TornedexApplication.preferencesScanMode.edit().clear().commit();
		TornedexApplication.preferencesApiMode.edit().clear().commit();
	}
	
	/**
	 * Plain holder joined from the three token-list files; its fields are public and mutable.
	 */
	public static class SavedToken {
		public String token, collectionName;
		public int ApiMode, ScanMode;
		
		/**
		 * Used when no modes are known; defaults to API_OFF and CAMERA_TYPE_SINGLE_SHOT, matching
		 * getTokenList's fallbacks.
		 */
		public SavedToken(String token, String collectionName) {
			this.token = token;
			this.collectionName = collectionName;
			this.ApiMode = TornedexApplication.API_OFF;
			this.ScanMode = TornedexApplication.CAMERA_TYPE_SINGLE_SHOT;
		}
		
		public SavedToken(String token, String collectionName, int apiMode, int scanMode) {
			this.token = token;
			this.collectionName = collectionName;
			this.ApiMode = apiMode;
			this.ScanMode = scanMode;
		}  
	}
	
}
