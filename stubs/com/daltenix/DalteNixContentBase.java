// Stand-in for the recognition SDK's AR content (com.daltenix): one entry of an AR item's contents.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentBase {
    final JSONObject json;

    DalteNixContentBase(JSONObject json) {
        this.json = json;
    }

    public String getUUID() { return json.optString("uuid"); }
}
