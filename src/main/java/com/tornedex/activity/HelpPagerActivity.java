package com.tornedex.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tornedex.adapters.ViewPagerAdapter;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Activity for support FAQs.
 * You can sign up, or just try the demo to discover more about the app.
 * In this activity you have different fragments with FAQs.
 */
public class HelpPagerActivity extends FragmentActivity implements View.OnClickListener{

	private ViewPager mPager;
	private ViewPagerAdapter mPagerAdapter;

	private CirclePageIndicator mPageIndicator;
	private TornedexPreferences mPreferences;
	private Button mButtonCloseHelp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_pager_layout);

		mButtonCloseHelp = (Button)findViewById(R.id.fragment_tab_helppager_close);
		mButtonCloseHelp.setOnClickListener(this);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/FSAlbBol.otf");

		mButtonCloseHelp.setTypeface(font);

		mPreferences = TornedexPreferences.shareTornedexPreferences();

		mPager = (ViewPager)findViewById(R.id.fragment_tab_helppager_pager);
		mPageIndicator = (CirclePageIndicator) findViewById(R.id.fragment_tab_helppager_indicator);
		mPageIndicator.setPageColor(ContextCompat.getColor(this, R.color.tornedex_dark));
		mPageIndicator.setFillColor(ContextCompat.getColor(this, R.color.tornedex));

		mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		// The "page" extra picks the first page shown. Bundle.getInt gives 0 when the key is
		// absent, and without any extras the pager keeps its default page.
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {						
			int page = bundle.getInt("page");
			mPager.setCurrentItem(page);	
		}

		mPageIndicator.setViewPager(mPager);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_tab_helppager_close:
			finish();
			break;
		}
	}

	/**
	 * The help screen closes only when no key is stored. With a stored key, a toast is shown and
	 * the screen stays open.
	 */
	public void loginIntoThisApp(View v) {
		if (mPreferences.getKeyPreferences() == null) {		
			finish();
		} else {
			Toast.makeText(this, "You're currently logged", Toast.LENGTH_SHORT).show();
		}	
	}

	/**
	 * Returns result code 2 with the original intent, so the caller can tell sign-up apart from a
	 * plain close. Does nothing when a key is already stored.
	 */
	public void signUp(View v) {
		if (mPreferences.getKeyPreferences() == null) {
			setResult(2,getIntent());
			finish();
		}		
	}

	public void checkOutDemos(View v) {

		// Stores the demo token and collection name with API mode 1, scan mode 0 and the token scan
		// mode. It then opens the preview with "trycraftar" set to "yes" and closes help.
		mPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_TOKEN);
		mPreferences.saveCurrentTokenPreferences("YOUR_DEMO_COLLECTION_TOKEN");
		mPreferences.saveCurrentCollectionPreferences("Tornedex cool demo");    	 				
		mPreferences.saveApiModePreferences(TornedexApplication.API_OFF);
		mPreferences.saveScanModePreferences(TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
		//Go directly to preview
		Intent i = new Intent(HelpPagerActivity.this, PreviewActivity.class);
		i.putExtra("trycraftar", "yes");
		startActivity(i);	
		finish();
	}

}
