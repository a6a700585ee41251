/*
 * Builds the recognition service endpoint URLs and hands them to the SDK singletons. The base URLs
 * can be overridden with JVM system properties and fall back to built-in defaults. The URLs only
 * reach the SDK once setUpDalteNixEndpoints is called.
 */
package com.tornedex.application;

import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixOnDeviceCollectionManager;

public class DalteNixConfig {
	
	// SDK resource version
	public static final String CRS_API_VERSION =    "v2";
	
	public static final String SDK_VERSION_CODENAME = "ODIRAR";       
	public static final String SDK_VERSION_MAJOR = "2";
	public static final String SDK_VERSION = SDK_VERSION_CODENAME + "-" + SDK_VERSION_MAJOR;


	// DalteNix search constants
	public static final String DALTENIX_SEARCH_URL =     System.getProperty("daltenix.search.url", "https://search.daltenix.net");

	/**
	 * Each endpoint is base + "/" + CRS_API_VERSION + path, so a base B gives B/v2/timestamp here
	 * and B/v2/search below.
	 */
	public static final String CRS_CONNECT_URL   =    DALTENIX_SEARCH_URL + "/" + CRS_API_VERSION + "/timestamp";
	public static final String CRS_SEARCH_URL   =     DALTENIX_SEARCH_URL + "/" + CRS_API_VERSION + "/search";

	// DalteNix service constants
	public static final String DALTENIX_SERVICE_URL =    System.getProperty("daltenix.service.url", "https://my.daltenix.net");

	public static void setUpDalteNixEndpoints()
	{
	    DalteNixCloudRecognition dalteNixCloud = DalteNixCloudRecognition.Instance();
										
	    dalteNixCloud.setSearchURL(CRS_SEARCH_URL);
	    dalteNixCloud.setConnectURL(CRS_CONNECT_URL);
	    // The sync URL follows the same base/version/path pattern but is built inline instead of
	    // being held in a constant.
	    DalteNixOnDeviceCollectionManager.Instance().setSyncURL(DALTENIX_SEARCH_URL + "/" + CRS_API_VERSION + "/sync");
	}
}
