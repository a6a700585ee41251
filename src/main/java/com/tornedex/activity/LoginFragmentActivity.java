/*
 * Shows a pager of two tabs, login at position 0 and sign up at 1, with the tab strip bound to
 * that pager. The adapter makes a new fragment only when the pager asks it for one. When any
 * result comes back with code HELP_RESULT_SIGN_UP, the pager moves to the sign-up tab.
 */
package com.tornedex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.tornedex.activity.fragments.LoginFragment;
import com.tornedex.activity.fragments.SignUPFragment;
import com.tornedex.servicerecognition.R;

/**
 * Login screen with two tabs: login and sign up.
 */
public class LoginFragmentActivity extends AppCompatActivity {

	/**
	 * HelpPagerActivity finishes with this result when the user chose to sign up.
	 */
	private static final int HELP_RESULT_SIGN_UP = 2;

	/**
	 * Kept as a field because onActivityResult moves it; onCreate sets it before any result can
	 * arrive.
	 */
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmet_tab_layout);

		viewPager = (ViewPager) findViewById(R.id.fragment_tab_view_pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			private String[] TITLE = {"Login", "Sign up"};

			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 gives sign up; getCount limits positions to 0 and 1,
				// matching TITLE.
				return position == 0 ? new LoginFragment() : new SignUPFragment();
			}

			@Override
			public int getCount() {
				return TITLE.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return TITLE[position];
			}
		});

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so code 2 from any result switches to the sign-up tab.
		if (resultCode == HELP_RESULT_SIGN_UP) {
			viewPager.setCurrentItem(1);
		}
	}
}
