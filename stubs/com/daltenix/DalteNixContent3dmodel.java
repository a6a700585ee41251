// Stand-in for the recognition SDK's 3D model content (com.daltenix): the tracker downloads it from its
// "url" and reports to the download handler; the model is not rendered.
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContent3dmodel extends DalteNixContentBase {
    DalteNixContentDownloadProgressHandler handler;

    DalteNixContent3dmodel(JSONObject json) {
        super(json);
    }

    public void setDownloadPercentHandler(DalteNixContentDownloadProgressHandler handler) {
        this.handler = handler;
    }
}
