// Stand-in for the recognition SDK's item factory (com.daltenix): the search builds each result's item
// through the factory set last.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemFactory {
    static DalteNixItemFactory factory = new DalteNixItemFactory();

    public static void setFactory(DalteNixItemFactory itemFactory) {
        factory = itemFactory;
    }

    static DalteNixItem build(DalteNixCollection collection, JSONObject json) {
        return factory.getItem(collection, json);
    }

    protected DalteNixItem getItem(DalteNixCollection collection, JSONObject json) {
        return new DalteNixItem(collection, json);
    }
}
