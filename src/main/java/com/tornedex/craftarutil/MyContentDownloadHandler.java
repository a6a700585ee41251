/*
 * Counts 3D model contents through their download and load phases. It tells a
 * ModelDownloadsHandler when a batch starts, when all downloads have ended, when all loads have
 * ended and when one fails. addContentToDownload registers each model and raises the expected
 * count. The download library then calls the overridden callbacks, which raise the finished and
 * loaded counters and compare them with that count. Once the loaded count reaches the expected
 * count the batch ends and every counter and the status map are reset, so the next added model
 * starts a new batch.
 */
package com.tornedex.craftarutil;

import android.util.Log;

import com.daltenix.DalteNixContent3dmodel;
import com.daltenix.DalteNixContentDownloadProgressHandler;

import java.text.DecimalFormat;
import java.util.HashMap;

public class MyContentDownloadHandler implements DalteNixContentDownloadProgressHandler {


    /*
     * Content status
     * - 0 content not requested
     * - 1 downloading
     * - 2 downloaded
	 * - 3 ready for ar
     */
    class ContentStatus
    {
        static final int STATUS_INIT = 0;
        static final int STATUS_DOWNLOADING = 1;
        static final int STATUS_LOADING = 2;
        static final int STATUS_READY = 3;

        static final int STATUS_ERROR = -1;

        Double downloadPercent;
        int status;

        public ContentStatus(double downloadPercent, int status) {
            this.downloadPercent = downloadPercent;
            this.status = status;
        }
    }

    /**
     * Holds a status for each model. Entries are only added with STATUS_INIT and are dropped when
     * a batch ends.
     */
    private HashMap<DalteNixContent3dmodel, ContentStatus> mDownloadPercentages = new HashMap<DalteNixContent3dmodel, ContentStatus>();

    private int mNum3DModelsToLoad = 0;
    private int mNum3DModelDownloadsFinalized = 0;
    private int mNum3DModelsContentLoaded = 0;
    DecimalFormat mDecimalFormat = new DecimalFormat("0.00##");
    private ModelDownloadsHandler mDownloadsHandler;

    public interface ModelDownloadsHandler
    {
        public void modelsDownloadStarted();
        public void modelsDownloadFinished();
        public void modelsLoadFinshed();
        public void modelDownloadFailed();
    }

    public MyContentDownloadHandler(ModelDownloadsHandler downloadsHandler)
    {
        mDownloadPercentages = new HashMap<DalteNixContent3dmodel, ContentStatus>();
        mDownloadsHandler = downloadsHandler;
    }

    /**
     * Lets a caller supply the status map, so this handler works on the caller's own map instead
     * of a new one.
     */
    MyContentDownloadHandler(HashMap<DalteNixContent3dmodel, ContentStatus> downloadPercentages, ModelDownloadsHandler downloadsHandler)
    {
        mDownloadPercentages = downloadPercentages;
        mDownloadsHandler = downloadsHandler;
    }

    public void addContentToDownload(DalteNixContent3dmodel content)
    {
        mDownloadPercentages.put(content, new ContentStatus(0.0, ContentStatus.STATUS_INIT));

        // A zero count means no batch is open, so only the first model of a batch triggers
        // modelsDownloadStarted.
        if (mNum3DModelsToLoad == 0)
        {
            Log.v("DalteNix Contents","Start Loading dialog for model contents");
            //Show loading dialog
            mDownloadsHandler.modelsDownloadStarted();
        }
        mNum3DModelsToLoad++;
    }



    @Override
    public void onDownloadProgress(DalteNixContent3dmodel content, double downloadProgress)
    {
    }

    @Override
    public void onDownloadFinished(DalteNixContent3dmodel content)
    {
        Log.i("DalteNix Contents","Download finished for content with ID:" + content.getUUID());
        mNum3DModelDownloadsFinalized++;

        // Using >= keeps the test true if finished reports outrun the expected count. With three
        // models added, the third call fires modelsDownloadFinished.
        if (mNum3DModelDownloadsFinalized >= mNum3DModelsToLoad)
        {
            Log.v("DalteNix Contents","DISMISS Loading dialog for model contents");
            //Dismiss download progress dialog
            mDownloadsHandler.modelsDownloadFinished();
        }

    }


    @Override
    public void onContentLoaded(DalteNixContent3dmodel content)
    {
        mNum3DModelsContentLoaded++;
        // If no model was added the expected count is zero, so a single load callback already
        // satisfies 1 >= 0 and ends the batch.
        if (mNum3DModelsContentLoaded >= mNum3DModelsToLoad)
        {
            Log.v("DalteNix Contents","DISMISS Loading dialog for model contents");
            //Dismiss download progress dialog
            mDownloadsHandler.modelsLoadFinshed();

            //Restart counters for further downloads
            mNum3DModelsToLoad = 0;
            mNum3DModelDownloadsFinalized = 0;
            mNum3DModelsContentLoaded = 0;
            mDownloadPercentages.clear();
        }
    }

    @Override
    public void onContentLoadFailed(DalteNixContent3dmodel content) {

        Log.e("DalteNix Contents", "Error downloading content: " + content.getUUID());
        // The failure counts as a finalized download, so the other models can still reach the
        // download-finished count, and as a settled content, so the batch still ends.
        mNum3DModelDownloadsFinalized ++;
        mDownloadsHandler.modelDownloadFailed();
        onContentLoaded(content);
    }


}
