/*
 * AR item built from its JSON that passes tracking start and loss on to one registered listener,
 * after the base class has handled them. isUnity inspects the item's JSON to tell whether any
 * listed content entry refers to Unity content.
 */
package com.tornedex.craftarutil;

import com.daltenix.DalteNixCollection;
import com.daltenix.DalteNixItemAR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyARItem extends DalteNixItemAR {

    private OnTrackingEventHandler mOnTrackingEventHandler;
    public interface OnTrackingEventHandler{
        public static final int TRACKING_STARTED = 0;
        public static final int TRACKING_LOST = 1;

        void onTrackingEvent(int event);
    }

    public MyARItem(DalteNixCollection collection, JSONObject jsonObject) {
        super(collection, jsonObject);
    }

    public void setOnTrackingEventHandler(OnTrackingEventHandler eventHandler){
        mOnTrackingEventHandler = eventHandler;
    }

    @Override protected void trackingStarted(){
        super.trackingStarted();
        // The listener is called without a null check, so setOnTrackingEventHandler must run
        // before tracking can start.
        mOnTrackingEventHandler.onTrackingEvent(OnTrackingEventHandler.TRACKING_STARTED);
    }

    @Override protected void trackingLost(){
        super.trackingLost();
        mOnTrackingEventHandler.onTrackingEvent(OnTrackingEventHandler.TRACKING_LOST);
    }

    public boolean isUnity (){
        JSONObject jsonObject = this.getJson();
        try {
            // Expects content.contents_v2 in the JSON. A missing key throws JSONException, which
            // is printed, and the method then returns false.
            JSONObject jsonObj = (JSONObject) jsonObject.get("content");
            JSONArray ar  = jsonObj.getJSONArray("contents_v2");
            for (int i =0; i < ar.length(); i++){
                if(ar.getString(i).contains("unity_content")) {
                    return true;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
