package com.tornedex.classes;

import android.content.Context;

import com.tornedex.servicerecognition.R;

public enum CollectionStatus {

	/**
	 * The collection is ready.
	 */
	STATUS_READY(R.string.collection_ready),

	/**
	 * The collection is not ready.
	 */
	STATUS_NOT_READY(R.string.collection_not_ready),

	/**
	 * The bundle is generated.
	 */
	STATUS_GENERATED(R.string.collection_generated),

	/**
	 * The bundle is generating.
	 */
	STATUS_GENERATING(R.string.collection_generating),

	/**
	 * The bundle is downloaded.
	 */
	STATUS_DOWNLOADED(R.string.collection_downloaded),

	/**
	 * The bundle is downloading.
	 */
	STATUS_DOWNLOADING(R.string.collection_downloading),

	/**
	 * The bundle is loading.
	 */
	STATUS_LOADING(R.string.collection_loading),
	
	/**
	 * The collection is waiting.
	 */
	STATUS_WAITING(R.string.collection_waiting);
	
	private int stringId;
	
	private CollectionStatus(int stringId) {
		this.stringId = stringId;
	}

	public String getString(Context context) {
		return context.getString(this.stringId);
	}

}
