/*
 * Shows the help screens as swipeable pages: the layout is inflated, a pager is given an adapter
 * built on the support fragment manager, and a circle indicator is bound to that pager so its dots
 * follow the current page.
 */
package com.tornedex.activity.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.tornedex.adapters.ViewPagerAdapter;
import com.tornedex.servicerecognition.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class HelpPager extends FragmentActivity {
	private ViewPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private PageIndicator mPageIndicator;


	@Override
	protected void onCreate(Bundle a_savedInstanceState) {
		super.onCreate(a_savedInstanceState);

		setContentView(R.layout.fragmet_tab_layout);
		
		mPagerAdapter = new ViewPagerAdapter(super.getSupportFragmentManager());


		mPager = (ViewPager) super.findViewById(R.id.fragment_tab_helppager_pager);		
		mPager.setAdapter(mPagerAdapter);

	    // The indicator is bound only after the pager has its adapter, so the number of dots it
	    // draws matches the adapter's pages.
	    mPageIndicator = (CirclePageIndicator)findViewById(R.id.fragment_tab_helppager_indicator);
	    mPageIndicator.setViewPager(mPager);



	}


}
