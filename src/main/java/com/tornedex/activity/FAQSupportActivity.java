/*
 * Shows a help menu whose handlers open the help pager at a chosen page or open WebActivity at a
 * fixed address. Both the up arrow and the back key start a fresh preview screen and close this
 * one, rather than only closing. One intent to HelpPagerActivity is built in onCreate and reused
 * by the page handlers, so onCreate must run before any of them.
 */
package com.tornedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.tornedex.servicerecognition.R;

/**
 * Activity to make FAQ and related questions.
 * You can call help from different places.
 */
public class FAQSupportActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Reused for every page tap; putExtra under the same "page" key replaces the earlier value, so
	 * each launch carries only the latest page number.
	 */
	private Intent helpIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_layout);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setIcon(R.drawable.arrow_back);

		helpIntent = new Intent(this, HelpPagerActivity.class);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backToPreview();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		backToPreview();
	}

	/**
	 * Starts a new PreviewActivity and finishes this one, so the FAQ screen does not stay on the
	 * back stack.
	 */
	void backToPreview() {
		startActivity(new Intent(this, PreviewActivity.class));
		finish();
	}
	

	@Override
	public void onClick(View v) {
	
	}
	/**
	 * The page handlers send indices 0 to 3, which HelpPagerActivity reads from its extras and
	 * passes to its pager's setCurrentItem.
	 */
	public void whatIstDalteNixByTornedex(View v) {
		helpIntent.putExtra("page", 0);
		startActivity(helpIntent);		
	}

	public void whatCanIUseTheAppFor(View v) {
		helpIntent.putExtra("page", 1);
		startActivity(helpIntent);		
	}

	public void howShouldIScan(View v) {
		helpIntent.putExtra("page", 2);
		startActivity(helpIntent);	
	}

	public void HowOnDevice(View v) {
		helpIntent.putExtra("page", 3);
		startActivity(helpIntent);	
	}

	public void sendFeedback(View v) {
		// The web handlers each build a new intent that carries only a "url" extra for WebActivity
		// to load.
		Intent intentWeb  =  new Intent(this, WebActivity.class);
		intentWeb.putExtra("url","http://support.example/customer/portal/questions/new");
        startActivity(intentWeb);	
	}

	public void daltenixHelpCenter(View v) {
		Intent intentWeb  =  new Intent(this, WebActivity.class);
		intentWeb.putExtra("url","http://support.example?utm_source=DalteNix%20App&utm_medium=&utm_campaign=SupportTornedex");
        startActivity(intentWeb);	
	}

	public void tornedexBlog(View v) {
		Intent	intentWeb  =  new Intent(this, WebActivity.class);
		intentWeb.putExtra("url","http://blog.example/releases/?utm_source=DalteNix%20App&utm_medium=&utm_campaign=TornedexBlog");
        startActivity(intentWeb);
	}

	
}
