/*
 * Edits one of two settings, chosen by the "mode" extra: the value "scan" shows the scan-mode
 * radio group, and any other value shows the API-response group. At start, the radio button that
 * matches the stored preference is checked. onCheckedChanged then writes each new choice to
 * TornedexPreferences, and for scan mode also to the static TornedexApplication.CAMERA_TYPE.
 */
package com.tornedex.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.craftarutil.DalteNixTextViewReg;
import com.tornedex.servicerecognition.R;

/**
 * Scanning settings activity.
 */
public class ScanningSettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

	private LinearLayout mLinearScanMode;
	private RadioGroup mRadioScan;
	private LinearLayout mLinearAPIMode;
	private RadioGroup mRadioApi;
	private DalteNixTextViewReg text;
	private TornedexPreferences mPreferences;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scanning_results_layout);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setIcon(R.drawable.arrow_back);


		mPreferences = TornedexPreferences.shareTornedexPreferences();

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FSAlbBol.otf");
		// Only the container for the chosen mode is made visible below; the other keeps the
		// visibility set in the layout.
		mLinearAPIMode = (LinearLayout) findViewById(R.id.scanning_layout_api_mode);
		mLinearScanMode = (LinearLayout) findViewById(R.id.scanning_layout_scan_mode);
		mRadioScan = (RadioGroup) findViewById(R.id.scanning_layout_radiogroup_scan);	
		mRadioApi = (RadioGroup) findViewById(R.id.scanning_layout_radiogroup_api);	
		RadioButton radioOn = (RadioButton) findViewById(R.id.scanning_layout_radiobutton_on);
		RadioButton radioOff = (RadioButton) findViewById(R.id.scanning_layout_radiobutton_off);
		RadioButton radioSingle = (RadioButton) findViewById(R.id.scanning_layout_radiobutton_single);
		RadioButton radioFinder = (RadioButton) findViewById(R.id.scanning_layout_radiobutton_finder);		
		radioOn.setTypeface(font);
		radioOff.setTypeface(font);
		radioSingle.setTypeface(font);
		radioFinder.setTypeface(font);
		text = (DalteNixTextViewReg) findViewById(R.id.scanning_layout_text);

		// Both the extras and the "mode" value must be present, because mode.equals throws on
		// null.
		Bundle bundle = getIntent().getExtras();
		String mode = bundle.getString("mode");
		if (mode.equals("scan")) {
			actionbar.setTitle(R.string.scan_mode);
			mLinearScanMode.setVisibility(View.VISIBLE);

			// The listener is set before check() is called, so the first check also runs
			// onCheckedChanged. That call saves the stored value again and sets CAMERA_TYPE from
			// it.
			mRadioScan.setOnCheckedChangeListener(this);

			text.setText(R.string.text_scan);

			//preferences.
			if (mPreferences.getScanModePreferences()==TornedexApplication.CAMERA_TYPE_SINGLE_SHOT) {
				mRadioScan.check(R.id.scanning_layout_radiobutton_single);
			}else{
				// Any stored scan mode other than single shot shows finder as checked.
				mRadioScan.check(R.id.scanning_layout_radiobutton_finder);
			}
		} else {
			actionbar.setTitle(R.string.api_response);	
			mLinearAPIMode.setVisibility(View.VISIBLE);
			// The same order as in the scan branch applies, so the first check re-saves the stored
			// API mode.
			mRadioApi.setOnCheckedChangeListener(this);
			text.setText(R.string.text_api);

			//preferences
			if (mPreferences.getApiModePreferences()==TornedexApplication.API_ON) {
				mRadioApi.check(R.id.scanning_layout_radiobutton_on);
			}else{
				// Any stored API mode other than API_ON shows off as checked.
				mRadioApi.check(R.id.scanning_layout_radiobutton_off);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The up arrow only finishes this screen, which returns to whatever screen started it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching on the group id lets one listener serve both groups, although only the group
		// for the current mode is registered.
		switch (group.getId()) {
		case R.id.scanning_layout_radiogroup_api:
			if (checkedId==R.id.scanning_layout_radiobutton_on) {
				mPreferences.saveApiModePreferences(TornedexApplication.API_ON);
			} else {
				mPreferences.saveApiModePreferences(TornedexApplication.API_OFF);
			}
			break;

		case R.id.scanning_layout_radiogroup_scan :
			if (checkedId==R.id.scanning_layout_radiobutton_single) {
				// The choice goes both to the static field and to preferences. In
				// onCheckedChanged, this scan branch is the only place that writes CAMERA_TYPE.
				TornedexApplication.CAMERA_TYPE = TornedexApplication.CAMERA_TYPE_SINGLE_SHOT;
				mPreferences.saveScanModePreferences(TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
			} else {
				TornedexApplication.CAMERA_TYPE = TornedexApplication.CAMERA_TYPE_FINDER;
				mPreferences.saveScanModePreferences(TornedexApplication.CAMERA_TYPE_FINDER);
			}
			break;
		}

	}
}
