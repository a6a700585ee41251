// Stand-in for the recognition SDK's content factory base (com.daltenix): AR items build their contents
// through the factory set last.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentFactoryBase {
    static DalteNixContentFactoryBase factory = new DalteNixContentFactoryBase();

    public static void setFactory(DalteNixContentFactoryBase contentFactory) {
        factory = contentFactory;
    }

    DalteNixContentBase create(JSONObject json) {
        return new DalteNixContentBase(json);
    }
}
