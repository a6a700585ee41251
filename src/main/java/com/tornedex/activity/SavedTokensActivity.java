package com.tornedex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tornedex.activity.fragments.SavedTokensFragment;

public class SavedTokensActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Saved tokens. A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			SavedTokensFragment tokens = new SavedTokensFragment();
			// Added to android.R.id.content, the activity's root view, so no layout file is set.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, tokens).commit();
		}
	}

}
