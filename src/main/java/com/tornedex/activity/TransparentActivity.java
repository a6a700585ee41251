/*
 * Fills the screen with a case view that explains what sharing the settings sends; a tap on it
 * finishes the activity.
 */
package com.tornedex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tornedex.craftarutil.DalteNixCaseView;

/**
 * Says what sharing the settings does, over the settings screen. A tap closes it.
 */
public class TransparentActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DalteNixCaseView caseView = new DalteNixCaseView(this, "Share these settings",
				"Sharing sends a link with the current token, its name, the scan mode and the API response setting. "
						+ "Whoever opens the link scans with the same settings.");
		// The listener is this activity, and its onClick only finishes.
		caseView.setOnClickListener(this);
		caseView.setVisibility(View.VISIBLE);
		setContentView(caseView);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
