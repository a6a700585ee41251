package com.tornedex.classes;

import android.graphics.drawable.Drawable;

public class Item {
	
	public String
		mName,
		mUuid,
		mThumb;
	
	public Drawable mImage;
	
	public Item(String name, String uuid) {
		this.mName = name;
		this.mUuid = uuid;
	}
	
	/**
	 * 
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 
	 * @return the uuid
	 */
	public String getUuid() {
		return mUuid;
	}
	
	/**
	 * 
	 * @return the Image
	 */
	public Drawable getDrawable() {
		return mImage;
	}
	
	/**
	 * 
	 * @return the thumbnail
	 */
	public String getThumbnail() {
		return mThumb;
	}
	
	/**
	 * 
	 * @param image the Image
	 */
	public void setDrawable(Drawable image) {
		this.mImage = image;
	}
	
	/**
	 * 
	 * @param thumb the thumbnail
	 */
	public void setThumbnail(String thumb) {
		this.mThumb = thumb;
	}
}
