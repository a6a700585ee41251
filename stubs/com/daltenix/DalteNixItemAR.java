// Stand-in for the recognition SDK's AR item (com.daltenix): its contents come from the item JSON's
// content.contents, built by the content factory; the tracker calls trackingStarted and trackingLost.
package com.daltenix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DalteNixItemAR extends DalteNixItem {
    private final List<DalteNixContentBase> contents = new ArrayList<DalteNixContentBase>();

    public DalteNixItemAR(DalteNixCollection collection, JSONObject json) {
        super(collection, json);
    }

    @Override
    public boolean isAR() { return true; }

    public void instantiateContents() {
        contents.clear();
        JSONObject content = getJson().optJSONObject("content");
        JSONArray list = content == null ? null : content.optJSONArray("contents");
        for (int i = 0; list != null && i < list.length(); i++) {
            contents.add(DalteNixContentFactoryBase.factory.create(list.optJSONObject(i)));
        }
    }

    public void clearContents() { contents.clear(); }

    public List<DalteNixContentBase> getContents() { return contents; }

    /** The fingerprint of the item's picture, which the tracker looks for in the camera's frames. */
    String getFingerprint() { return getJson().optString("fingerprint"); }

    protected void trackingStarted() {}

    protected void trackingLost() {}
}
