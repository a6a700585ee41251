/*
 * Backs a two-page pager: page 0 is one CollectionsFragment made in the constructor and returned
 * each time, and page 1 is a new TokensFragment on every getItem call. Page titles come from the
 * TITLE array.
 */
package com.tornedex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tornedex.activity.fragments.CollectionsFragment;
import com.tornedex.activity.fragments.TokensFragment;

public class SetCollectionsFragAdapter extends FragmentPagerAdapter {

	private String[] TITLE = {"Collections","Tokens"};

	private CollectionsFragment mCollFragment;

	
	public SetCollectionsFragAdapter(FragmentManager fm) {
		super(fm);
		mCollFragment = new CollectionsFragment();
	}
	
	
	public Fragment getItem(int position) {

		switch (position) {
		case 0: return mCollFragment;
        case 1:
            return new TokensFragment();
		}
		
		// Any position other than 0 or 1 returns null; getCount is 2, so only those two are asked
		// for.
		return null;

	}


	@Override
	public int getCount() {
		return TITLE.length;
	}

	@Override
    public CharSequence getPageTitle(int position) {
	    // The title is read by index, so a position outside 0 to 1 throws.
	    return TITLE[position];
	}      
	
}
