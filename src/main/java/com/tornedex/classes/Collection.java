/*
 * Base model for a recognition collection: name, uuid, a type label, token, item list and an
 * attached view. The two-argument constructor marks it as a cloud collection with an empty item
 * list. The no-argument one leaves items null, so getItemsSize throws until setItems is called.
 */
package com.tornedex.classes;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Collection {
	
	public static final String TYPE_DEVICE = "On Device Collection";
	
	public static final String TYPE_CLOUD = "Cloud Collection";

	protected static final int PAGESIZE = 9;

	protected String token;
	
	protected String name;
	
	protected String uuid;
	
	protected String type;
	
	protected int size;
	
	protected int offset = 0;
	
	protected List<Item> items;
	
	protected View fragmentView;

	public Collection() {
		this.name = null;
		this.uuid = null;
	}
	
	public Collection(String name, String uuid) {
		this.name = name;
		this.uuid = uuid;
		// items has no initializer, so it is always null here and a new list is always created.
		if(items == null) {
			this.items = new ArrayList<Item>();
		}
		this.type = TYPE_CLOUD;
	}
	
	public void setItems(List<Item> items) {
		this.items = items;
	}
	
	/**
	 * 
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
	
	/**
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * 
	 * @return the itemsSize
	 */
	public int getItemsSize() {
		// Throws NullPointerException when items is null, as after the no-argument constructor
		// without setItems.
		return items.size();
	}

	/**
	 * 
	 * @return the itemsList
	 */
	public List<Item> getItemsList() {
		return items;
	}
	
	/**
	 * 
	 * @return the rowView
	 */
	public View getRowView() {
		return fragmentView;
	}
	
	/**
	 * 
	 * @param fragmentView the rowView
	 */
	public void setRowView(View fragmentView) {
		this.fragmentView = fragmentView;
	}
}
