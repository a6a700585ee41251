package com.tornedex.craftarutil;

import com.daltenix.DalteNixCollection;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemARFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MyItemFactory extends DalteNixItemARFactory {

    /**
     * Items whose JSON has "trackable" set to true become a MyARItem with its contents
     * instantiated. A missing or unparsable field yields a plain DalteNixItem.
     */
    @Override
    protected DalteNixItem getItem(DalteNixCollection collection, JSONObject jsonObject) {
        boolean isAR = false;
        try {
            isAR = jsonObject.getBoolean("trackable");
        } catch (JSONException e) {
           isAR = false;
        }

        DalteNixItem item = null;
        if (isAR){
            item = new MyARItem(collection, jsonObject);
            ((MyARItem)item).instantiateContents();
        }else{
            item = new DalteNixItem(collection, jsonObject);
        }

        return item;
    }

}
