/*
 * Shows collection lists in swipeable tabs: a ViewPager is fed by SetCollectionsFragAdapter, and a
 * TabLayout is bound to that pager. The page at position 0 is cast to CollectionsFragment. It is
 * subscribed each time the activity resumes and unsubscribed on stop, on back press and on the Up
 * button. A receiver for the collection_ready action is registered with priority 2 while the
 * activity runs and unregistered in onStop.
 */
package com.tornedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.tornedex.activity.fragments.CollectionsFragment;
import com.tornedex.adapters.SetCollectionsFragAdapter;
import com.tornedex.servicerecognition.R;

public class SetActiveCollectionActivity extends AppCompatActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private SetCollectionsFragAdapter mAdapter;
	private LinearLayout dialogAddToken;

	/**
	 * abortBroadcast only takes effect for an ordered broadcast, where the priority 2 set on the
	 * filter decides that this receiver runs before lower-priority ones.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.tornedex.action.collection_ready")) {
				// Consume the broadcast so lower-priority receivers don't get it
				abortBroadcast();

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmet_tab_layout);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.arrow_back);

		viewPager = (ViewPager) findViewById(R.id.fragment_tab_view_pager);
		mAdapter = new SetCollectionsFragAdapter(getSupportFragmentManager());
		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(mAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
		// When the launching intent carries SELECT_TOKENS_TAB=true the pager opens on its second
		// page (index 1); otherwise it stays on index 0.
		Boolean tokens = getIntent().getBooleanExtra("SELECT_TOKENS_TAB", false);
		if (tokens) {
			viewPager.setCurrentItem(1);
		}
		// register collection received receiver
		IntentFilter filter = new IntentFilter("com.tornedex.action.collection_ready");
		filter.setPriority(2);
		registerReceiver(mReceiver, filter);


	}


	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the pages before the first one is cast and subscribed; the cast throws
		// ClassCastException if the adapter returns another fragment type at position 0.
		mAdapter.notifyDataSetChanged();

		((CollectionsFragment) mAdapter.getItem(0)).subscribe();

		IntentFilter filter = new IntentFilter("com.tornedex.action.collection_ready");
		filter.setPriority(2);
		registerReceiver(mReceiver, filter);

	}

	@Override
	protected void onStop() {
		super.onStop();
		((CollectionsFragment) mAdapter.getItem(0)).unsubscribe();
		// Undoes the onResume work: the fragment is unsubscribed and the receiver removed, so a
		// stopped activity holds neither.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		((CollectionsFragment) mAdapter.getItem(0)).unsubscribe();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				((CollectionsFragment) mAdapter.getItem(0)).unsubscribe();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onClick(View v) {

		Log.i("DalteNix-v3", "onclick");
		dialogAddToken.setVisibility(View.VISIBLE);
	}

}
