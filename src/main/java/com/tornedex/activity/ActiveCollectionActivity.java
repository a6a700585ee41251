/*
 * Shows the settings screen for the active recognition source, which is either a collection from
 * the user's account or a saved token, depending on the active scan mode in TornedexPreferences.
 * displayActiveView picks the branch. The collection branch takes the collection at the saved
 * position in TornedexApplication.mListUserCollections, fetches its token and items through
 * CraftARAPI when they are missing, and fills up to eight thumbnail slots through ImageManager.
 * The token branch fills the slots with placeholders instead. Once a branch has a source, it
 * writes the shown name and token back to preferences, and shareThisExperience later reads them to
 * build a share link. The view is redrawn in onCreate, in onResume and when
 * SetActiveCollectionActivity returns a changed result.
 */
package com.tornedex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.Item;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.manager.ImageManager;
import com.tornedex.servicerecognition.R;

import java.util.List;

/**
 * Acts as the click listener for every tappable view on the screen and for both buttons of the
 * log-out overlay, so all taps meet in onClick and are told apart by view id.
 */
public class ActiveCollectionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onActivityResult treats this result code as "selection changed" and answers it by redrawing;
     * any other result code leaves the view as it is.
     */
    private static final int SET_COLLECTION_RESULT_CHANGED = 1;
    private static final int SET_COLLECTION_RESULT_NOT_CHANGED = 0;
    /**
     * The four %s are filled in order by shareThisExperience: token, scan-mode letter, API-mode
     * letter, collection name.
     */
    private static String SHARE_EXPERIENCE_URL_FORMAT = "https://dl.service.example?t=%s&s=%s&a=%s&n=%s";

    /**
     * Labels that onResume writes into the API-response and scan-mode fields, chosen from the
     * current preference values.
     */
    private String stringOff = "Off";
    private String stringOn = "On";
    private String stringSingleShot = "Single Shot";
    private String stringFinder = "Finder";

    private ImageView image1, image2, image3, image4, image5, image6, image7, image8;
    /**
     * Holds the eight thumbnail slots in layout order, so item i of the collection, for i from 0
     * to 7, lands in imagesViews[i]; items from index 8 on have no slot.
     */
    private ImageView[] imagesViews = new ImageView[8];

    private View mLApiResponse, mLLogOut, mLScanMode, mLShareExperience;
    /**
     * The log-out confirmation overlay, inflated once and kept detached until the log-out row adds
     * it with addContentView; its cancel button removes it again.
     */
    private View modalLayout;

    private TextView mTextApiResponse, mTextScanMode, mwarningNotReady;
    private TextView mTextNameUser, mTextNoImages;
    private TextView mCollectionName, mCollectionToken, mBtnChange, infoShareButton;

    /**
     * Spinner shown while the share chooser opens; it is closed after one second, or by onResume
     * if the user comes back sooner.
     */
    private ProgressDialog mShareWaitDialog;

    private TornedexPreferences mPreferences;
    private ImageManager mImageManager;
    private CraftARAPI mCraftARAPI;

    /**
     * The collection being displayed, set by displayCurrentCollection. The token and item
     * callbacks and downloadJSONImages read this field when they run, not when they were started.
     */
    private Collection mCurrentCollection = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_collection_layout);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.arrow_back);


        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root and attachToRoot false, so the overlay is not yet in the view
        // tree; its buttons are still wired below so they work once it is added.
        modalLayout = inflater.inflate(R.layout.dialog_with_text_and_button, null, false);

        // One shared preferences object supplies the user e-mail, the active mode and position,
        // the token list and the current token and collection.
        mPreferences = TornedexPreferences.shareTornedexPreferences();
        mImageManager = new ImageManager();
        mCraftARAPI = new CraftARAPI();

        mLApiResponse = findViewById(R.id.active_button_api_response);
        mLScanMode = findViewById(R.id.active_button_scan_mode);
        mLLogOut = findViewById(R.id.active_log_out);
        mTextNameUser = (TextView) findViewById(R.id.active_text_name_log_out);
        mTextNoImages = (TextView) findViewById(R.id.active_text_no_images);
        mwarningNotReady = (TextView) findViewById(R.id.active_collection_text_collection_warning);

        mLShareExperience = findViewById(R.id.active_button_share);

        mBtnChange = (TextView) findViewById(R.id.active_change_collection);
        mCollectionName = (TextView) findViewById(R.id.active_collection_text_collection_name);
        mCollectionToken = (TextView) findViewById(R.id.active_collection_text_collection_token);

        // Both typefaces come from the app assets. The regular one goes to values, rows and
        // buttons, and the bold one to section titles.
        Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/FSAlbReg.otf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/FSAlbBol.otf");

        mCollectionToken.setTypeface(plain);
        mCollectionName.setTypeface(plain);
        mTextNameUser.setTypeface(plain);


        TextView mTitleScanning = (TextView) findViewById(R.id.active_layout_text_scanning_results);
        TextView mTitleApiResponse = (TextView) findViewById(R.id.active_layout_text_title_api_response);
        // Uses the same id as mLApiResponse, so one view is both the click target and the text
        // that onResume sets to On or Off; mTextScanMode and mLScanMode share an id in the same
        // way.
        mTextApiResponse = (TextView) findViewById(R.id.active_button_api_response);
        TextView mTitleScanMode = (TextView) findViewById(R.id.active_text_title_scan_mode);
        mTextScanMode = (TextView) findViewById(R.id.active_button_scan_mode);
        TextView mShareText = (TextView) findViewById(R.id.active_collection_text_share_experience);
        TextView mAccountTitle = (TextView) findViewById(R.id.active_collection_text_account_name);
        TextView mCollectionTitle = (TextView) findViewById(R.id.active_collection_text_active_collection);

        infoShareButton = (TextView) findViewById(R.id.active_button_info_share);

        mTitleApiResponse.setTypeface(plain);
        mTextApiResponse.setTypeface(plain);
        mTextScanMode.setTypeface(plain);
        mTitleScanMode.setTypeface(plain);
        mShareText.setTypeface(plain);

        mTitleScanning.setTypeface(bold);
        mCollectionTitle.setTypeface(bold);
        mAccountTitle.setTypeface(bold);

        mLLogOut.setOnClickListener(this);
        mLScanMode.setOnClickListener(this);
        mLApiResponse.setOnClickListener(this);
        mLShareExperience.setOnClickListener(this);
        mBtnChange.setOnClickListener(this);
        infoShareButton.setOnClickListener(this);

        // These buttons belong to the detached overlay, so they must be looked up on modalLayout;
        // findViewById on the activity would not find them at this point.
        Button cancelButton = (Button) modalLayout.findViewById(R.id.modal_button_cancel);
        Button okButton = (Button) modalLayout.findViewById(R.id.modal_button_ok);
        TextView textModal = (TextView) modalLayout.findViewById(R.id.modal_text);

        textModal.setText(R.string.log_out_text);
        okButton.setTypeface(plain);
        cancelButton.setTypeface(plain);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        image1 = (ImageView) findViewById(R.id.active_image_1);
        image2 = (ImageView) findViewById(R.id.active_image_2);
        image3 = (ImageView) findViewById(R.id.active_image_3);
        image4 = (ImageView) findViewById(R.id.active_image_4);
        image5 = (ImageView) findViewById(R.id.active_image_5);
        image6 = (ImageView) findViewById(R.id.active_image_6);
        image7 = (ImageView) findViewById(R.id.active_image_7);
        image8 = (ImageView) findViewById(R.id.active_image_8);

        imagesViews[0] = image1;
        imagesViews[1] = image2;
        imagesViews[2] = image3;
        imagesViews[3] = image4;
        imagesViews[4] = image5;
        imagesViews[5] = image6;
        imagesViews[6] = image7;
        imagesViews[7] = image8;

        // The stored e-mail is shown as the account name.
        String userName = mPreferences.getEmailPreferences();
        mTextNameUser.setText(userName);

        displayActiveView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a changed result triggers a redraw here. SetActiveCollectionActivity is started
        // with request code 0 from two places, so the request code is not checked.
        if (resultCode == SET_COLLECTION_RESULT_CHANGED)
            displayActiveView();
    }

    private void displayActiveView() {
        // Collection mode shows an account collection; any other scan-mode value shows a saved
        // token.
        if (mPreferences.getActiveScanMode() == TornedexApplication.ACTIVE_MODE_COLLECTION) {
            displayCurrentCollection();
        } else {
            displayCurrentToken();
        }
    }

    private void displayCurrentToken() {
        // Tokens have no item thumbnails, so every slot gets the placeholder and the no-images
        // text is shown.
        // Alpha is reset, as the views may still be dimmed from a collection shown earlier.
        for (ImageView imagesView : imagesViews) {
            imagesView.setImageResource(R.drawable.icon_no_image);
            imagesView.setAlpha(1f);
        }

        TornedexPreferences.SavedToken savedToken;
        // The active position indexes the saved token list. If the lookup throws for any reason,
        // such as an index past the end, a fallback token is built from the current token and
        // collection stored in preferences.
        try {
            savedToken = mPreferences.getTokenList().get(mPreferences.getActiveCurrentPosition());
        } catch (Exception e) {
            savedToken = new TornedexPreferences.SavedToken(mPreferences.getCurrentTokenPreferences(), mPreferences.getCurrentCollectionPreferences());
        }
        mTextNoImages.setVisibility(View.VISIBLE);
        mCollectionName.setText(savedToken.collectionName);
        mCollectionToken.setText("Token: " + savedToken.token);

        // Writing the shown values back keeps the current-token and current-collection preferences
        // in step with the screen, and shareThisExperience reads those preferences.
        mPreferences.saveCurrentCollectionPreferences(savedToken.collectionName);
        mPreferences.saveCurrentTokenPreferences(savedToken.token);
        mwarningNotReady.setVisibility(View.GONE);
    }

    private void displayCurrentCollection() {

        mTextNoImages.setVisibility(View.GONE);
        // Indexes TornedexApplication.mListUserCollections. A position past its end shows the first
        // collection.
        int mCurrentCollectionPosition = mPreferences.getActiveCurrentPosition();

        // With no collections there is nothing to show. The dialog offers a browser page or the
        // token picker, and the method returns before any view or preference is changed.
        if(TornedexApplication.mListUserCollections == null || TornedexApplication.mListUserCollections.size() == 0) {

            new AlertDialog.Builder(this)
                    .setTitle("No collections available")
                    .setMessage("There are currently no collections in your account. Go to DalteNix and create one or choose a token.")

                    .setPositiveButton("Go to DalteNix", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.service.example"));
                            startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton("Choose a token", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActiveCollectionActivity.this, SetActiveCollectionActivity.class);
                            // This extra asks SetActiveCollectionActivity to open on its tokens
                            // tab. The activity is started for a result so that a changed choice
                            // redraws this screen.
                            intent.putExtra("SELECT_TOKENS_TAB", true);

                            startActivityForResult(intent, 0);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        }
        if (mCurrentCollectionPosition >= TornedexApplication.mListUserCollections.size()) {
            mCurrentCollectionPosition = 0;
        }

            mCurrentCollection = TornedexApplication.mListUserCollections.get(mCurrentCollectionPosition);
            mPreferences.saveCurrentCollectionPreferences(mCurrentCollection.getName());
            mCollectionName.setText(mCurrentCollection.getName());
            // The token label is reset first, so the previous collection's token does not stay
            // visible while a fetch is pending.
            mCollectionToken.setText("Token: ");

            // A missing token is fetched. The callback ignores the reply "error", which leaves the
            // label as "Token: " and the preferences untouched; any other reply is cached on the
            // collection, so the next display skips the fetch.
            if(mCurrentCollection.getToken() == null)
                mCraftARAPI.getTokenFromNetwork(mCurrentCollection, new CraftARAPI.CallbackToken() {
                    @Override
                    public void onTokenDownloaded(String token) {
                        if(token.equals("error"))
                            return;

                        mCurrentCollection.setToken(token);
                        mCollectionToken.setText("Token: "+token);
                        mPreferences.saveCurrentTokenPreferences(token);
                    }
                });
            else {
                mCollectionToken.setText("Token: " + mCurrentCollection.getToken());
                mPreferences.saveCurrentTokenPreferences(mCurrentCollection.getToken());
            }

            // An on-device collection whose status is not ready shows the warning and placeholders
            // dimmed to 0.55 alpha. Every other collection gets full-alpha placeholders, which
            // also clears dimming left over from a collection shown earlier.
            if(mCurrentCollection.getType().equals(Collection.TYPE_DEVICE) && ((OnDeviceCollection) mCurrentCollection).getStatus() != CollectionStatus.STATUS_READY) {
                mwarningNotReady.setVisibility(View.VISIBLE);
                for(int i = 0 ; i< imagesViews.length; i++){
                    imagesViews[i].setAlpha(0.55f);
                    imagesViews[i].setImageResource(R.drawable.icon_no_image);
                }
            } else {
                mwarningNotReady.setVisibility(View.GONE);
                for(int i = 0 ; i< imagesViews.length; i++){
                    imagesViews[i].setImageResource(R.drawable.icon_no_image);
                    imagesViews[i].setAlpha(1);
                }
            }


            // An empty item list means the items have not been loaded. They are fetched, stored on
            // the collection, and then downloadJSONImages requests a thumbnail URL for each of
            // them.
            if (mCurrentCollection.getItemsList().size() == 0) {
                mCraftARAPI.getItemsFromNetwork(mCurrentCollection, new CraftARAPI.CallbackItems() {
                    @Override
                    public void onItemsDownloaded(List<Item> itemList) {
                        mCurrentCollection.setItems(itemList);
                        downloadJSONImages();
                    }
                });
            } else {

                // Only the first item is checked. If its thumbnail is null, every thumbnail is
                // requested again. Otherwise each of the first eight items loads its cached URL,
                // or fetches its own URL if that item alone lacks one.
                if (mCurrentCollection.getItemsList().get(0).getThumbnail() == null)
                    downloadJSONImages();
                else {
                    int counter = 0;

                    for (final Item it : mCurrentCollection.getItemsList()) {
                        // counter is the slot index. Items past the eighth are still walked, but
                        // they get no slot and no request.
                        if (counter < 8) {

                            // Copied into a final local because the anonymous callback can capture
                            // only final values, and counter keeps changing.
                            final int finalCounter = counter;
                            if (it.getThumbnail() == null) {
                                mCraftARAPI.getImageFromNetwork(it, new CraftARAPI.CallbackImages() {
                                    @Override
                                    public void onThumbnailURLDownloaded(String imageURL) {
                                        it.setThumbnail(imageURL);
                                        updateImage(it, imagesViews[finalCounter]);
                                    }
                                });
                            } else
                                mImageManager.loadImageInView(it.getThumbnail(), imagesViews[counter]);
                        }

                        counter++;
                    }
                }
            }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume, including the one right after onCreate, so changes made in the
        // settings or selection screens show up when the user returns.
        displayActiveView();

        // Closes the share spinner if the user comes back before its one-second timer has fired.
        if (mShareWaitDialog != null && mShareWaitDialog.isShowing())
            mShareWaitDialog.dismiss();

        // Each resume reads both settings again, since ScanningSettingsActivity may have changed
        // them.
        if(mPreferences.getApiModePreferences() == TornedexApplication.API_ON)
            mTextApiResponse.setText(stringOn);
        else
            mTextApiResponse.setText(stringOff);

        if(mPreferences.getScanModePreferences() == TornedexApplication.CAMERA_TYPE_SINGLE_SHOT)
            mTextScanMode.setText(stringSingleShot);
        else
            mTextScanMode.setText(stringFinder);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back does not return through the back stack. It starts PreviewActivity and finishes this
        // screen, as the Up button does.
        startActivity(new Intent(ActiveCollectionActivity.this, PreviewActivity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(ActiveCollectionActivity.this, PreviewActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // MARK Button listeners
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.active_button_scan_mode:
                Intent intentScanMode = new Intent(ActiveCollectionActivity.this, ScanningSettingsActivity.class);
                intentScanMode.putExtra("mode", "scan");
                startActivity(intentScanMode);
                break;
            case R.id.active_button_api_response:
                Intent intentAPI = new Intent(ActiveCollectionActivity.this, ScanningSettingsActivity.class);
                intentAPI.putExtra("mode", "api");
                startActivity(intentAPI);
                break;
            case R.id.active_log_out:
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The overlay is added full-screen on top of the content. modal_button_cancel
                // removes it again through its parent.
                addContentView(modalLayout, params);
                break;

            case R.id.modal_button_ok:
                // After logging out, SplashActivity starts in a new task. CLEAR_TASK together with
                // NEW_TASK drops every activity of the current task, so Back cannot return here.
                TornedexPreferences.shareTornedexPreferences().logOut();
                Intent intent = new Intent(ActiveCollectionActivity.this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;

            case R.id.modal_button_cancel:
                ((ViewManager) modalLayout.getParent()).removeView(modalLayout);
                break;

            case R.id.active_change_collection:
                // Request code 0; onActivityResult looks only at the result code.
                startActivityForResult(new Intent(ActiveCollectionActivity.this, SetActiveCollectionActivity.class), 0);
                break;

            case R.id.active_button_share:
                shareThisExperience();
                break;
            case R.id.active_button_info_share:
                Intent intentInfoShare = new Intent(ActiveCollectionActivity.this, TransparentActivity.class);
                startActivity(intentInfoShare);
                break;
            default:
                break;
        }
    }

    /**
     * Requests a thumbnail URL for every item in the current collection. The callback acts only
     * for slots 0 to 7. A null or empty URL marks that slot with the broken icon; any other URL is
     * cached on the item and loaded into the slot.
     */
    private void downloadJSONImages() {
        int counter = 0;

        for (final Item it : mCurrentCollection.getItemsList()) {
            final int finalCounter = counter;

            mCraftARAPI.getImageFromNetwork(it, new CraftARAPI.CallbackImages() {
                @Override
                public void onThumbnailURLDownloaded(String imageURL) {
                    if (finalCounter < 8) { // There are only 8 imagesViews

                        if (imageURL == null || imageURL.isEmpty()) {
                            updateBrokenImage(imagesViews[finalCounter]);

                        } else {
                            it.setThumbnail(imageURL);
                            mImageManager.loadImageInView(imageURL, imagesViews[finalCounter]);
                        }
                    }
                }
            });
            counter++;
        }
    }

    /**
     * Used by the single-item fetch in displayCurrentCollection. A stored thumbnail that is null
     * or empty shows the broken icon; otherwise ImageManager loads it into the given view.
     */
    private void updateImage(Item item, ImageView targetImageView) {
        if (item.getThumbnail() == null || item.getThumbnail().isEmpty())
            updateBrokenImage(targetImageView);
        else
            mImageManager.loadImageInView(item.getThumbnail(), targetImageView);
    }

    /**
     * Posts the icon change to the main looper, so it runs on the UI thread whichever thread the
     * image callback arrives on.
     */
    private void updateBrokenImage(final ImageView targetView) {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                targetView.setImageResource(R.drawable.icon_broken);
            }
        });
    }

    /**
     * Builds the share link from the stored current token, the displayed collection name and
     * one-letter codes for scan mode (s for single shot, f otherwise) and API mode (o for on, d
     * otherwise). It then opens the system share chooser. Because the name is taken from the
     * label, it matches what the user sees.
     */
    private void shareThisExperience() {
        String token = mPreferences.getCurrentTokenPreferences();
        String name = mCollectionName.getText().toString();
        // Token "abc", name "My demo", scan mode 0 and API mode 1 give "...?t=abc&s=s&a=d&n=My%20demo".
        String scanMode = (mPreferences.getScanModePreferences() == TornedexApplication.CAMERA_TYPE_SINGLE_SHOT) ? "s" : "f";
        String apiMode = (mPreferences.getApiModePreferences() == TornedexApplication.API_ON) ? "o" : "d";

        // Uri.encode is applied only to the name, so spaces or "&" in a collection name cannot
        // break the query; the token is inserted as stored.
        String shareText = String.format(SHARE_EXPERIENCE_URL_FORMAT, token, scanMode, apiMode, Uri.encode(name));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, "Share these settings");

        // The spinner covers the pause while the chooser starts. A Handler on the UI thread closes
        // it after 1000 ms, and onResume may close it earlier.
        mShareWaitDialog = new ProgressDialog(this);
        mShareWaitDialog.setTitle("Share these settings");
        mShareWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mShareWaitDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mShareWaitDialog.dismiss();
            }
        }, 1000);

        startActivity(shareIntent);

        sendIntent.resolveActivity(getPackageManager());

    }

    /**
     * Returns true when an active network exists and is connected or connecting; it returns false
     * when there is no active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());


    }
}
