// Stand-in for the recognition SDK's content factory (com.daltenix): a "3dmodel" entry becomes a 3D model.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentFactory extends DalteNixContentFactoryBase {
    @Override
    DalteNixContentBase create(JSONObject json) {
        if ("3dmodel".equals(json.optString("type"))) {
            return new DalteNixContent3dmodel(json);
        }
        return super.create(json);
    }
}
