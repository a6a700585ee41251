/*
 * Process-wide hub that relays list events to every subscribed CollectionsListViewAdapter and
 * tracks which list positions are currently being processed. Callers reach the single instance
 * through getInstance, which creates it on first use. Each broadcast method loops over the
 * subscribers in subscription order and calls the matching adapter method with the same position.
 */
package com.tornedex.craftarutil;

import com.tornedex.adapters.CollectionsListViewAdapter;

import java.util.ArrayList;

public class EventHandler {
	
	private ArrayList<CollectionsListViewAdapter> subscriptors;
	private ArrayList<Integer> positions;
	
	
	private static EventHandler instance;
	public static EventHandler getInstance() {
		if (instance==null) instance = new EventHandler();
        return instance;
    }
	
	EventHandler(){
		subscriptors = new ArrayList<CollectionsListViewAdapter>();
		positions = new ArrayList<Integer>();
	}

	public boolean isProcessing(Integer pos) {
		if (positions.contains(pos)){
			return true;
		}
		return false;
	}
	
	public boolean isProcessing() {
		if (positions.size()==0){
			return false;
		}
		return true;
	}
	
	/**
	 * Each position is kept at most once, so a single finishProcessing call clears it.
	 */
	public void startProcessing(Integer pos) {
		if (!positions.contains(pos)){
			positions.add(pos);
		}
	}
	
	public void finishProcessing(Integer pos) {
		// The Integer parameter makes this List.remove(Object), which deletes the value. With an
		// int it would remove by index, so on [5] a call for position 5 would throw instead of
		// emptying the list.
		positions.remove(pos);
	}
	
	public void Subscribe(CollectionsListViewAdapter caller){
		subscriptors.add(caller);
	}
	
	public void Unsubscribe(CollectionsListViewAdapter caller){
		subscriptors.remove(caller);
	}
	
	public void UnsubscribeAll(){
		subscriptors.clear();
	}

	public void SendStatusUpdate(int position) {
		for (CollectionsListViewAdapter adapter : subscriptors) {
			adapter.updateStatus(position);
		}
	}

	public void SendProgressUpdate(int position) {
		for (CollectionsListViewAdapter adapter : subscriptors) {
			adapter.updateProgress(position);
		}
	}
	
	public void setResult(int position) {
		for (CollectionsListViewAdapter adapter : subscriptors) {
			adapter.setResult(position);
		}
	}

	public void finishActivity() {
		for (CollectionsListViewAdapter adapter : subscriptors) {
			adapter.finishActivity();
		}
	}

	public void updateAll() {
		for (CollectionsListViewAdapter adapter : subscriptors) {
			adapter.updateAll();
		}
	}
}
