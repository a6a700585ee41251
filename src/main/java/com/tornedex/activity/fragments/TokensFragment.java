/*
 * Manages the token list: it shows saved tokens, opens the add-token screen from the floating
 * button, and lets the user pick the active token. Picking a row sets a result on the host
 * activity, 0 when nothing changed and 1 when the active token changed, and then finishes it. The
 * list is rebuilt from preferences on creation, on every resume and after each delete, so it
 * follows changes made elsewhere. deleteToken is public and is reached through the adapter, which
 * is given this fragment.
 */
package com.tornedex.activity.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tornedex.activity.AddNewTokenActivity;
import com.tornedex.adapters.TokensListViewAdapter;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

import java.util.List;

public class TokensFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {	

	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private TornedexPreferences preferences;
	private ArrayAdapter myAdapter;
	private ListView tokenListView; 
	private FloatingActionButton mBtnNewToken;


	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// here inflate the layout and etc..
		mContainer = container;
		mInflater = inflater;
		preferences = TornedexPreferences.shareTornedexPreferences();

		// 1)inflate
		View mSavedTokenView = mInflater.inflate(R.layout.tokens_fragment_layout, mContainer, false);
		mContainer = (ViewGroup) mSavedTokenView;

		//2) get views 
		tokenListView = (ListView) mSavedTokenView.findViewById(R.id.tokens_fragment_listview);
		mBtnNewToken = ( FloatingActionButton )mSavedTokenView.findViewById(R.id.tokens_fragment_button_float);
		
		// Unlike the saved-tokens screen, the floating button stays visible and opens the
		// add-token screen.
		mBtnNewToken.setOnClickListener(this);


		//the default token
		
		if (preferences.getTokenList().isEmpty() && preferences.tokenCoolDemoNotPresent()){
			

			// The seeded demo entry takes the current API and scan modes from preferences, not
			// fixed values.
			TornedexPreferences.shareTornedexPreferences().saveTokenList(TornedexApplication.DEFAULT_TOKEN, "Tornedex Demo Collection", TornedexPreferences.shareTornedexPreferences().getApiModePreferences(), TornedexPreferences.shareTornedexPreferences().getScanModePreferences());

		}

		populateList();
		
		return mSavedTokenView;
	}




	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.tokens_fragment_button_float:
			startActivity(new Intent(getActivity(), AddNewTokenActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume shows a token just added in the add-token screen.
		populateList();
	}

	private void populateList() {


		List<TornedexPreferences.SavedToken> tokenList = TornedexPreferences.shareTornedexPreferences().getTokenList();

		// This fragment is passed to the adapter so its rows can call back here, for example to
		// delete a token.
		myAdapter = new TokensListViewAdapter(mInflater.getContext(), R.layout.tokens_fragment_detail, tokenList, this);
		tokenListView.setAdapter(myAdapter);
		
		myAdapter.notifyDataSetChanged();
		
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View list, int position, long id) {


		list.setSelected(true);	
		
		TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
		
		// Tapping the row that is already active while in token mode changes nothing and returns
		// 0; any other tap, or any tap in collection mode, switches to token mode at this
		// position.
		if  (position == preferences.getActiveCurrentPosition() && preferences.getActiveScanMode() != TornedexApplication.ACTIVE_MODE_COLLECTION) {  getActivity().setResult(0);}
		else { 
		preferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_TOKEN);
		preferences.saveActiveCurrentPosition(position); getActivity().setResult(1); // result 1 when the active token changed 
		
		}
	
		// The host closes in both cases, handing the result to whoever started it.
		getActivity().finish();

	}



	public void deleteToken(String tok) {
		TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
		// The demo token is never removed: it is saved again with the collection name "DELETED",
		// API on and single-shot scanning; any other token is deleted outright.
		if(tok.equals(TornedexApplication.DEFAULT_TOKEN)) {
			preferences.saveTokenList(tok, "DELETED", TornedexApplication.API_ON, TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
		} else {
		preferences.deleteToken(tok);
		}
		// Rebuilding right away removes the deleted row without waiting for a resume.
		populateList();
	}


}
