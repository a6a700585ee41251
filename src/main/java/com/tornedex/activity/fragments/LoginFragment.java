/*
 * Runs the login screen: it styles and wires the form, pre-fills saved credentials, and sends
 * email and password to a login dialog activity started for result with request code 0.
 * onActivityResult reads that result; on RESULT_CANCELED it saves the credentials, picks the
 * current token and collection from the user's collections or the saved token list, and opens the
 * camera preview. The forgot-password, help and demo buttons are also handled here, each only
 * while a network is available. The buttons are disabled while a login is pending and enabled
 * again when the dialog reports RESULT_FIRST_USER.
 */
package com.tornedex.activity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornedex.activity.HelpPagerActivity;
import com.tornedex.activity.LoginDialogActivity;
import com.tornedex.activity.NoInternetActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SavedTokensActivity;
import com.tornedex.activity.WebActivity;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

public class LoginFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

	private Button mButtonForgot, mButtonTry, mButtonHelpAbout, mButtonLogin;
	private EditText mEdtUserEmail, mEdtUserPassword;
	private Context mContext;
	private TextView mErrorLoginText;
	private TornedexPreferences mPreferences;
	private String mForgotPassword = "https://my.daltenix.net/accounts/password/reset/";
	@SuppressWarnings("unused")
	private String mSignUp = "https://my.daltenix.net/accounts/signup/";

	/**
	 * Holds the credentials typed at the last login() call, so onActivityResult can save the
	 * values that were actually sent rather than whatever the fields hold later.
	 */
	private String mUserEmail, mUserPass;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View mMainView = inflater.inflate(R.layout.login_fragment, container, false);
		mContext = mMainView.getContext();
		mPreferences = TornedexPreferences.shareTornedexPreferences();

		mEdtUserEmail = (EditText) mMainView.findViewById(R.id.edt_email);
		mEdtUserPassword = (EditText) mMainView.findViewById(R.id.edt_pass);
		mButtonLogin = (Button) mMainView.findViewById(R.id.btn_login);
		mButtonForgot = (Button) mMainView.findViewById(R.id.btn_forgot_pass);
		mButtonHelpAbout = (Button) mMainView.findViewById(R.id.btn_help_about);
		mButtonTry = (Button) mMainView.findViewById(R.id.btn_try_daltenix);
		mErrorLoginText = (TextView) mMainView.findViewById(R.id.error_login);

		// setting font : 
		Typeface mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FSAlbReg.otf");
		// Bold
		@SuppressWarnings("unused")
		Typeface mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FSAlbBol.otf");
		// Light
		@SuppressWarnings("unused")
		Typeface mTypefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FSAlbLig.otf");

		mEdtUserEmail.setTypeface(mTypefaceRegular);
		mButtonLogin.setTypeface(mTypefaceRegular);
		mButtonForgot.setTypeface(mTypefaceRegular);
		mEdtUserPassword.setTypeface(mTypefaceRegular);
		mButtonHelpAbout.setTypeface(mTypefaceRegular);
		mButtonTry.setTypeface(mTypefaceRegular);
		mErrorLoginText.setTypeface(mTypefaceRegular);

		// 'this' is the onClickListener object
		mButtonLogin.setOnClickListener(this);
		mButtonForgot.setOnClickListener(this);
		mButtonTry.setOnClickListener(this);
		mButtonHelpAbout.setOnClickListener(this);
		mEdtUserPassword.setOnKeyListener(this);


		// The offline screen is opened on top, but the form below is still built and returned, so
		// it is there when the user comes back.
		if (!isOnline()) {
			Intent intent = new Intent(mContext, NoInternetActivity.class);
			startActivity(intent);
		}

		// Both values must be non-null before either field is filled, so a half-saved pair leaves
		// the form empty.
		if (TornedexPreferences.shareTornedexPreferences().getPasswordPreferences() != null
				&& TornedexPreferences.shareTornedexPreferences().getEmailPreferences() != null) {

			mEdtUserEmail.setText(TornedexPreferences.shareTornedexPreferences().getEmailPreferences());
			mEdtUserPassword.setText(TornedexPreferences.shareTornedexPreferences().getPasswordPreferences());

		}

		return mMainView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 0, the login dialog started by login(), is handled; the help screen's
		// code 1 comes back here and is ignored.
		switch (requestCode) {
		//LoginDialogActivity has ended
		case 0:
			switch (resultCode) {
			// Here RESULT_CANCELED is how the login dialog reports success, since this branch
			// saves the credentials and opens the preview.
			case Activity.RESULT_CANCELED:
	
				TornedexPreferences.shareTornedexPreferences().saveEmailPreferences(mUserEmail);
				TornedexPreferences.shareTornedexPreferences().savePasswordPreferences(mUserPass);

				TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();

				// Puts the demo entry into an empty token list so the user always has at least one
				// token to fall back on.
				if (preferences.getTokenList().isEmpty()) {
					TornedexPreferences.shareTornedexPreferences().saveTokenList(TornedexApplication.DEFAULT_TOKEN, "Tornedex Demo Collection", TornedexApplication.API_OFF, TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);

				}
				preferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_TOKEN);
				String token;
				String collection;
				// this logic now it's just for add the first one token if api return one or more collection and not non
				if (TornedexApplication.mListUserCollections.size() > 0) {

				
					collection = TornedexApplication.mListUserCollections.get(0).getName();
					token = TornedexApplication.mListUserCollections.get(0).getToken();
					preferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
				} else {
					// With no user collections, the first saved token and its collection name
					// become current.
					token = mPreferences.getTokenList().get(0).token;
					collection = mPreferences.getTokenList().get(0).collectionName;

				}
				
				preferences.saveCurrentCollectionPreferences(collection);
				preferences.saveCurrentTokenPreferences(token);
				
				startActivity(new Intent(mContext, PreviewActivity.class));
				// Finishing the host activity takes the login screen off the back stack once the
				// preview is open.
				getActivity().finish();

				break;
			// RESULT_FIRST_USER means the login failed: the buttons disabled in login() are
			// enabled again and the error text is shown.
			case Activity.RESULT_FIRST_USER:
				setButtonsEnabled(true);
				mErrorLoginText.setVisibility(View.VISIBLE);
			default:
				break;
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Every button needs the network, so when offline a toast is shown and no screen is
		// opened.
		if (isOnline()) {

			Intent intent;
			switch (view.getId()) {
			case R.id.btn_login:
				login();
				break;
			case R.id.btn_forgot_pass:

				intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", mForgotPassword);
				startActivity(intent);

				break;
			case R.id.btn_help_about:

				// Started with request code 1, which onActivityResult does not act on.
				startActivityForResult(new Intent(super.getActivity(), HelpPagerActivity.class), 1);
				break;
			case R.id.btn_try_daltenix:				
				
				//we check if the user has more than one token if he has more than one we show the activity
				
				if (mPreferences.getTokenList().size() > 1) {
				
				intent = new Intent(mContext, SavedTokensActivity.class);
				startActivity(intent);
				}
				
				//if only there is the default token we use that.
				else {
					mPreferences.saveCurrentTokenPreferences(TornedexApplication.DEFAULT_TOKEN);
					mPreferences.saveCurrentCollectionPreferences("Catchoomcooldemo");
					mPreferences.saveApiModePreferences(TornedexApplication.API_OFF);
					mPreferences.saveScanModePreferences(TornedexApplication.CAMERA_TYPE_SINGLE_SHOT);
					
				    intent = new Intent(mContext, PreviewActivity.class);
					intent.putExtra("trycraftar", "yes");

					startActivity(intent);
				}
				break;
			}
		} else {
			Toast.makeText(mContext, "Connection Error", Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		
		Log.d("DalteNix-v3","onkeyyy");

		// Only the key-down half of Enter logs in, so one press starts one login instead of two.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			login();
		}

		// Returning false leaves the key event for the password field to handle as well.
		return false;
	}

	private void login() {
		mErrorLoginText.setVisibility(View.GONE);
		// Disabling every button blocks a second login or navigation while the dialog runs; they
		// come back only on a failed-login result.
		setButtonsEnabled(false);

		mUserEmail = mEdtUserEmail.getText().toString();
		mUserPass = mEdtUserPassword.getText().toString();
		
		Intent mIntentLoginDialog = new Intent(getActivity(), LoginDialogActivity.class);
		mIntentLoginDialog.putExtra("name", mUserEmail);
		mIntentLoginDialog.putExtra("pass", mUserPass);
		// Request code 0 is the value that onActivityResult matches to read this login's outcome.
		startActivityForResult(mIntentLoginDialog, 0);
	}
	
	private void setButtonsEnabled(boolean a_enabled) {
		mButtonLogin.setEnabled(a_enabled);
		mButtonForgot.setEnabled(a_enabled);
		mButtonTry.setEnabled(a_enabled);
		mButtonHelpAbout.setEnabled(a_enabled);
	}
	
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null network info means there is no active network; connecting counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
