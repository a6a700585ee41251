/*
 * Serializable copy of one SDK recognition result: score, 120-pixel thumbnail URL and the item's
 * name, id, URL and custom text. All of it is read once in the constructor, so later getters do
 * not touch the SDK object.
 */
package com.tornedex.classes;

import com.daltenix.DalteNixResult;

import java.io.Serializable;

public class DalteNixResultData implements Serializable {

	String thumbnail120, itemName, itemUUID, resultUrl, textField;
	int score;
	
	/**
	 * Requires a result whose matched image and item are both non-null; otherwise the chained
	 * calls throw NullPointerException.
	 */
	public DalteNixResultData (DalteNixResult mDalteNixResult) {
		score = mDalteNixResult.getScore();
		thumbnail120 = mDalteNixResult.getMatchedImage().getThumbnail120URL();
		itemName = mDalteNixResult.getItem().getItemName();
		itemUUID = mDalteNixResult.getItem().getItemId();
		resultUrl = mDalteNixResult.getItem().getUrl();
		textField = mDalteNixResult.getItem().getCustom();
	}
	
	public int getScore() {
		return score;
	}

	public String getThumbnail120() {
		return thumbnail120;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemUUID() {
		return itemUUID;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public String getTextField() {
		return textField;
	}
	
}
