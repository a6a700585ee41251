// Stand-in for the recognition SDK's recognised item (com.daltenix): read from the item JSON the search returns.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItem {
    private final DalteNixCollection collection;
    private final JSONObject json;

    public DalteNixItem(DalteNixCollection collection, JSONObject json) {
        this.collection = collection;
        this.json = json;
    }

    public String getItemName() { return json.optString("name", null); }

    public String getItemId() { return json.optString("uuid", null); }

    public String getUrl() { return json.optString("url", null); }

    /** The custom text: the search sends it only when embedding custom data was asked for. */
    public String getCustom() { return json.optString("custom", null); }

    public boolean isAR() { return false; }

    public JSONObject getJson() { return json; }
}
