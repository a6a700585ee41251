/*
 * Shows a no-internet notice and finishes when its OK button is tapped.
 */
package com.tornedex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tornedex.servicerecognition.R;

public class NoInternetActivity extends Activity implements View.OnClickListener{

	Button okButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.no_internet_layout);

		okButton = (Button) findViewById(R.id.no_internet_button);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The id is compared because this listener is attached only to okButton.
		if (v.getId() ==okButton.getId()) {
			finish();
		}

	}

}
