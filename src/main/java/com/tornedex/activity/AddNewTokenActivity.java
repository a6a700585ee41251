/*
 * Dialog-style screen that registers a token under a name the user enters. On OK it requires both
 * fields to be non-empty, asks DalteNixCloudRecognition to set the collection for that token,
 * shows a loading view and disables both buttons. The library answers through the
 * SetCloudCollectionListener methods. collectionReady saves the token, the name and the current
 * API and scan modes into the saved token list, then closes the screen. setCollectionFailed
 * re-enables the buttons on the UI thread and shows either a connection message or the library's
 * error text.
 */
package com.tornedex.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixError;
import com.daltenix.SetCloudCollectionListener;

public class AddNewTokenActivity extends Activity implements View.OnClickListener, SetCloudCollectionListener {

    private DalteNixCloudRecognition cloud;
    private TornedexPreferences preferences;

    private EditText editName, editToken;
    private TextView textError;

    private Button btnOk, btnCancel;

    /**
     * Captured on the OK click so that collectionReady can save them once the library answers.
     */
    private String name, token;
    private LinearLayout dialogLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_token);

        preferences = TornedexPreferences.shareTornedexPreferences();
        cloud = DalteNixCloudRecognition.Instance();

        textError = (TextView) findViewById(R.id.dialog_token_text_error);
        editName = (EditText) findViewById(R.id.dialog_token_edit_name);
        editToken = (EditText) findViewById(R.id.dialog_token_edit_token);

        btnOk = (Button) findViewById(R.id.dialog_token_button_ok);
        btnCancel = (Button) findViewById(R.id.dialog_token_button_cancel);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/FSAlbReg.otf");

        btnOk.setTypeface(plain);
        btnCancel.setTypeface(plain);

        dialogLoadingView = (LinearLayout) findViewById(R.id.loading_add_token_dialog);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_token_button_ok:
                textError.setVisibility(View.INVISIBLE);
                name = editName.getText().toString();
                token = editToken.getText().toString();

                // An empty name or token stops here with a toast: no request is sent and both
                // buttons stay enabled.
                if (name.equals("") || token.equals("")) {
                    Toast.makeText(AddNewTokenActivity.this, R.string.invalid_token_or_name, Toast.LENGTH_LONG).show();
                    break;
                }

                cloud.setCollection(token, AddNewTokenActivity.this);
                dialogLoadingView.setVisibility(View.VISIBLE);
                // Both buttons stay disabled while a request is pending, which blocks a second
                // request or a cancel; each callback enables them again.
                btnOk.setEnabled(false);
                btnCancel.setEnabled(false);

                break;
            case R.id.dialog_token_button_cancel:
                finish();
                break;

        }
    }

    @Override
    public void collectionReady() {
        btnOk.setEnabled(true);
        btnCancel.setEnabled(true);
        preferences.saveTokenList(token, name, TornedexPreferences.shareTornedexPreferences().getApiModePreferences(), TornedexPreferences.shareTornedexPreferences().getScanModePreferences());
        finish();
    }

    @Override
    public void setCollectionFailed(final DalteNixError error) {

        // The view changes are posted with runOnUiThread because the failure callback may not
        // arrive on the UI thread.
        AddNewTokenActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                btnOk.setEnabled(true);
                btnCancel.setEnabled(true);

                dialogLoadingView.setVisibility(View.GONE);
                textError.setVisibility(View.VISIBLE);
                // With no active network, a connection message replaces the library's own error
                // text.
                if (!isOnline())
                    textError.setText("Connection Error. Check your Internet connection.");
                else
                    textError.setText(error.getErrorMessage());

            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
