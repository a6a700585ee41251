// Stand-in for the recognition SDK's content download handler (com.daltenix).
package com.daltenix;

public interface DalteNixContentDownloadProgressHandler {
    void onDownloadProgress(DalteNixContent3dmodel content, double progress);
    void onDownloadFinished(DalteNixContent3dmodel content);
    void onContentLoaded(DalteNixContent3dmodel content);
    void onContentLoadFailed(DalteNixContent3dmodel content);
}
