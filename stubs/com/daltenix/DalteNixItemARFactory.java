// Stand-in for the recognition SDK's AR item factory (com.daltenix): trackable items become AR items.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemARFactory extends DalteNixItemFactory {
    @Override
    protected DalteNixItem getItem(DalteNixCollection collection, JSONObject json) {
        if (!json.optBoolean("trackable")) {
            return super.getItem(collection, json);
        }
        DalteNixItemAR item = new DalteNixItemAR(collection, json);
        item.instantiateContents();
        return item;
    }
}
