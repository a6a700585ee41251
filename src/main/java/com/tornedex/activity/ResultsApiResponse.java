/*
 * Reads a list of results from the launching intent and shows it in a list view built in code,
 * with one detail_api_response row per result. A tap starts APIResultActivity with the tapped
 * result in its "DalteNixResultData" extra.
 */
package com.tornedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tornedex.adapters.ResultAdapter;
import com.tornedex.classes.DalteNixResultData;
import com.tornedex.servicerecognition.R;

import java.util.ArrayList;

/**
 * Lists the results in the "TornedexSearchResponseItem" extra. A tap on a row shows that result in
 * APIResultActivity.
 */
public class ResultsApiResponse extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private ArrayList<DalteNixResultData> mResults;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This cast is unchecked, so the sender must put an ArrayList of DalteNixResultData under
		// this key.
		mResults = (ArrayList<DalteNixResultData>) getIntent().getSerializableExtra("TornedexSearchResponseItem");

		ListView listView = new ListView(this);
		listView.setAdapter(new ResultAdapter(this, R.layout.detail_api_response, mResults));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, APIResultActivity.class);
		// The clicked position indexes mResults directly, so the adapter's rows must keep the
		// list's order.
		intent.putExtra("DalteNixResultData", mResults.get(position));
		startActivity(intent);
	}
}
