/*
 * Shows the account sign-up page in an embedded web view, or an offline layout when no network is
 * available. The network check runs once, in onCreateView, before the layout is chosen; the web
 * view is configured and loaded only in the online case. The page is scaled to fit the screen,
 * zoom works without on-screen controls, and text is auto-sized on KitKat and later.
 */
package com.tornedex.activity.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornedex.servicerecognition.R;

public class SignUPFragment extends Fragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private LayoutInflater inflater;
	private ViewGroup container;
	private View rootView;
	private WebView webView;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		this.inflater = inflater;
		this.container = container;
		// The offline layout has no web view, so loadWebView() must run only in the online branch,
		// where the view it looks up exists.
		if (!isOnline()) {

			rootView = inflater.inflate(R.layout.signup_fragment_no_internet, container, false);
		} else {

			rootView = inflater.inflate(R.layout.activity_web, container, false);

			loadWebView();

		}
		return (rootView);

	}

	// I load the webview.
	@SuppressLint("NewApi")
	private void loadWebView() {

		webView = (WebView) rootView.findViewById(R.id.activity_web);

		// A scale of 0 leaves the initial zoom to the web view's default, which the overview-mode
		// and wide-viewport settings below then set.
		webView.setInitialScale(0);

		// Zoom out if the content width is greater than the width of the viewport
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.getSettings().setSupportZoom(true);

		// The check keeps setDisplayZoomControls to API 16 and up; pinch zoom stays on while the
		// on-screen zoom buttons are hidden.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.getSettings().setDisplayZoomControls(false);
		}
		// TEXT_AUTOSIZING exists only from KitKat, so older versions keep the default layout
		// algorithm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}
		webView.getSettings().setJavaScriptEnabled(true);

		/**
		 * Override shouldOverrideUrlLoading so that the Links inside the html wont open in a new browser
		 */

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});

		webView.loadUrl("https://my.daltenix.net/accounts/signup/");

	}

	// I check if the connection is ok

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null network info means there is no active network; a connection still being set up
		// counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	public void onClick(View view) {

	}

}
