/*
 * Supplies the help pager, with four pages built from four help layouts. Each page is a
 * PagerAdapter fragment created by newInstance with one layout id.
 */
package com.tornedex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tornedex.servicerecognition.R;
import com.viewpagerindicator.IconPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	private int[] CONTENT = new int[] { R.layout.help_daltenix_by_tornedex, R.layout.help_use_daltenix, R.layout.help_should_scan, R.layout.help_ondevice};
	
	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public Fragment getItem(int position) {
		// The modulo keeps the index inside CONTENT. With a count of 4, positions 0 to 3 map
		// directly, and a position of 5 would map to 1.
		return com.tornedex.adapters.PagerAdapter.newInstance(CONTENT[position % CONTENT.length]);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	@Override
	public int getIconResId(int index) {
		
		// Returns the index itself as the icon resource id.
		return index;
	}

}
