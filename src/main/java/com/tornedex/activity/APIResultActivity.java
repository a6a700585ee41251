package com.tornedex.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.tornedex.classes.DalteNixResultData;
import com.tornedex.servicerecognition.R;

/**
 * Shows the URL and text field of one recognition result. The result arrives in the launching
 * intent under the "DalteNixResultData" extra.
 */
public class APIResultActivity extends AppCompatActivity {

    TextView mUrlTextView;
    TextView mTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apiresult);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.arrow_back);

        setupView();
    }

    private void setupView() {
        mUrlTextView = (TextView) findViewById(R.id.url);
        mTextField = (TextView) findViewById(R.id.text_field);

        // The launching intent must carry this extra as a DalteNixResultData. There is no fallback
        // when it is absent.
        DalteNixResultData resultData = (DalteNixResultData) getIntent().getSerializableExtra("DalteNixResultData");
        mUrlTextView.setText(resultData.getResultUrl());
        mTextField.setText(resultData.getTextField());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow closes this screen, the same as back.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
