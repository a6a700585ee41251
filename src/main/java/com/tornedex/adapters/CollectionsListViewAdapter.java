/*
 * Turns a list of Collection objects into list rows, building each row once and caching it on its
 * Collection so later calls return the same View. Building a row fills in name, type, status text
 * and icon, token and up to four thumbnails. Any missing token, items or thumbnail URLs are
 * requested through CraftARAPI and written into the row from its callbacks. Later, updateStatus,
 * updateProgress and updateAll find those cached rows and refresh their status and progress views.
 * The constructor subscribes the adapter to the shared EventHandler, and setResult and
 * finishActivity pass straight through to the hosting activity.
 */
package com.tornedex.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.Item;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.craftarutil.EventHandler;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.manager.ImageManager;
import com.tornedex.servicerecognition.R;
import com.daltenix.DalteNixOnDeviceCollectionManager;

import java.util.List;

public class CollectionsListViewAdapter extends ArrayAdapter<Collection> {

    private Activity mActivity;
    private EventHandler mEventHandler;
    private CraftARAPI mCraftARAPI;
    private ImageManager mImageManager;
    /**
     * The list the adapter reads by position. getCount, getView and the update methods all use it,
     * so after update the row count follows this list and not the one given to the base class.
     */
    private List<Collection> mCollections;

    /**
     * Rows are cached on each Collection, so after this call the same Collection objects keep
     * their old row views and only new objects get newly built rows.
     */
    public void update(List<Collection> collections) {
        mCollections = collections;
        this.notifyDataSetChanged();
    }

    public CollectionsListViewAdapter(Activity activity, int resource, List<Collection> collections) {
        super(activity, resource, collections);
        mActivity = activity;
        mCollections = collections;
        mImageManager = new ImageManager();
        mCraftARAPI = new CraftARAPI();
        mEventHandler = EventHandler.getInstance();
        // Each new adapter instance subscribes itself to the EventHandler singleton.
        mEventHandler.Subscribe(this);
    }

    @Override
    public int getCount() {
        return mCollections.size();
    }

    private void markSelected(int position, View collectionView) {
        // Selection is only touched in collection scan mode. There the row at the saved current
        // position is selected, and any other row is deselected and redrawn. In other modes the
        // view's selection state is left as it is.
        if(TornedexPreferences.shareTornedexPreferences().getActiveScanMode() == TornedexApplication.ACTIVE_MODE_COLLECTION){
            if (position == TornedexPreferences.shareTornedexPreferences().getActiveCurrentPosition()) {
                Log.d("", "Selecting view"+collectionView);
                collectionView.setSelected(true);
                Log.d("", "Setting to selected view in position" + position);
            }else{
                collectionView.setSelected(false);
                collectionView.postInvalidate();
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final Collection collection = mCollections.get(position);
        DalteNixOnDeviceCollectionManager.Instance();

        // convertView is ignored. Once a Collection has a cached row, that row is returned as it
        // is, which skips inflating the layout and the network requests below. Rows therefore
        // belong to a Collection and are not recycled across positions.
        if(collection.getRowView()!=null){
            return collection.getRowView();
        }
        // attachToRoot is false so the list view attaches the row itself.
        final View collectionView = inflater.inflate(R.layout.collections_fragment_detail, parent, false);

        final TextView collectionDetailName;
        final TextView collectionDetailType;
        final TextView collectionDetailStatus;
        final TextView collectionDetailProgress;
        final ImageView collectionDetailStatusImage;
        final TextView collectionDetailToken;
        final ImageView[] collectionDetailImages;

        collectionDetailName           = (TextView)  collectionView.findViewById(R.id.collection_detail_name);
        collectionDetailType           = (TextView)  collectionView.findViewById(R.id.collection_detail_type);
        collectionDetailStatus         = (TextView)  collectionView.findViewById(R.id.collection_detail_status);
        collectionDetailProgress       = (TextView)  collectionView.findViewById(R.id.collection_detail_progress);
        collectionDetailStatusImage    = (ImageView) collectionView.findViewById(R.id.collection_detail_status_image);
        collectionDetailToken          = (TextView)  collectionView.findViewById(R.id.collection_detail_token);
        // Four thumbnail slots, indexes 0 to 3, which caps how many item images a row shows.
        collectionDetailImages         = new ImageView[]{
                                                        (ImageView) collectionView.findViewById(R.id.collection_detail_im1),
                                                        (ImageView) collectionView.findViewById(R.id.collection_detail_im2),
                                                        (ImageView) collectionView.findViewById(R.id.collection_detail_im3),
                                                        (ImageView) collectionView.findViewById(R.id.collection_detail_im4)
                                                       };

        collectionDetailName.setText(collection.getName());
        collectionDetailType.setText(collection.getType());
        collectionDetailStatusImage.setVisibility(View.VISIBLE);
        // Progress starts empty and is filled later by updateProgress or updateAll.
        collectionDetailProgress.setText("");


        // Set status fields
        switch (collection.getType())
        {
            // Device collections show their own status, and cloud collections are always shown as
            // ready. For any other type the layout's default status text and icon stay, although
            // the icon was made visible above.
            case Collection.TYPE_DEVICE:
                // This cast relies on every TYPE_DEVICE collection being an OnDeviceCollection.
                OnDeviceCollection onDeviceCollection = (OnDeviceCollection) collection;
                collectionDetailStatus.setText(onDeviceCollection.getStatus().getString(mActivity));
                collectionDetailStatusImage.setImageResource(getStatusImage(onDeviceCollection.getStatus()));
                break;
            case Collection.TYPE_CLOUD:
                collectionDetailStatus.setText(CollectionStatus.STATUS_READY.getString(mActivity));
                collectionDetailStatusImage.setImageResource(getStatusImage(CollectionStatus.STATUS_READY));
                break;
            default: // Don't need to do anything
        }

        // Set token
        if((collection.getToken() == null) || collection.getToken().isEmpty()) { // Token is not provided in the collection
            // A null or empty token is fetched from the network. The callback stores it on the
            // collection and writes it into this row's token view.
            mCraftARAPI.getTokenFromNetwork(collection, new CraftARAPI.CallbackToken() {
                @Override
                public void onTokenDownloaded(String token) {
                    collection.setToken(token);
                    collectionDetailToken.setText(token);
                    collectionDetailToken.invalidate();
                }
            });
        } else { // Token is provided in the collection
            collectionDetailToken.setText(collection.getToken());
        }

        // Set images
        List<Item> collectionItems = collection.getItemsList();
        // With four or more items, the first four fill the four slots directly, so with 6 items,
        // items 0 to 3 are shown and 4 and 5 are not.
        if(collectionItems.size() >= 4) { // We have at least 4 items
            int i = 0;
            for(ImageView iv: collectionDetailImages) {
                updateImage(collectionItems.get(i), iv);
                i++;
            }
        } else {
            // Get serverside items in order to have 4 images to show (if they exist)
            mCraftARAPI.getItemsFromNetwork(mCollections.get(position), new CraftARAPI.CallbackItems() {
                @Override
                public void onItemsDownloaded(final List<Item> items) {
                    // The downloaded items replace the collection's list only when that list is
                    // empty. A collection already holding 1 to 3 items keeps its own list, while
                    // the row still shows the downloaded items.
                    if(collection.getItemsList().size() == 0) { // Ensure we don't add same items twice
                        collection.setItems(items);
                    }

                    // At most four slots are filled, so with 2 downloaded items slots 2 and 3 stay
                    // empty. For each item, its thumbnail URL is fetched, stored on the item and
                    // then loaded into the slot.
                    for(int i = 0; i < items.size() && i < 4; i++) {
                        final ImageView iv = collectionDetailImages[i];
                        final Item item = items.get(i);

                        // Get image url for each item
                        mCraftARAPI.getImageFromNetwork(item, new CraftARAPI.CallbackImages() {
                            @Override
                            public void onThumbnailURLDownloaded(String thumbUrl) {
                                item.setThumbnail(thumbUrl);
                                updateImage(item, iv);
                            }
                        });
                    }
                }
            });
        }

        // Caching the row here is what lets the update methods below find its views by position.
        collection.setRowView(collectionView);

        return collectionView;
    }

    private void updateImage(Item item, ImageView collectionDetailImage) {
        // A null or empty thumbnail URL leaves the ImageView unchanged.
        if((item.getThumbnail() != null) && !item.getThumbnail().isEmpty()) {
            mImageManager.loadImageInView(item.getThumbnail(), collectionDetailImage);
        }
    }

    public void updateStatus(final int collectionPos) {
        // The refresh is posted to the UI thread, so this method can be called from any thread.
        // The position must hold an OnDeviceCollection because of the cast, and nothing happens if
        // the row has not been built yet.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Collection collection = mCollections.get(collectionPos);
                View collectionView = collection.getRowView();
                if(collectionView != null) {
                    TextView collectionDetailStatus        = (TextView)  collectionView.findViewById(R.id.collection_detail_status);
                    OnDeviceCollection onDeviceCollection  = (OnDeviceCollection) collection;
                    collectionDetailStatus.setText(onDeviceCollection.getStatus().getString(mActivity));
                    ImageView collectionDetailStatusImage  = (ImageView) collectionView.findViewById(R.id.collection_detail_status_image);
                    collectionDetailStatusImage.setImageResource(getStatusImage(onDeviceCollection.getStatus()));
                }
            }
        });

    }

    public void updateProgress(final int collectionPos) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Collection collection = mCollections.get(collectionPos);
                // The cast happens before the row check, so the position must hold an
                // OnDeviceCollection even when no row exists. A progress of -1 shows empty text,
                // and any other value shows as, for example, "45%".
                int progress = ((OnDeviceCollection) collection).getProgress();
                View collectionView = collection.getRowView();
                if(collectionView != null) {
                    TextView progressText = (TextView) collectionView.findViewById(R.id.collection_detail_progress);
                    progressText.setVisibility(View.VISIBLE);
                    if (progress != -1) {
                        progressText.setText(Integer.toString(progress)+"%");
                    } else {
                        progressText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Refreshes progress and status for every device collection that has a built row, and leaves
     * cloud rows alone. It changes views directly without posting, so it has to be called on the
     * UI thread.
     */
    public void updateAll() {
        for(int i = 0; i < mCollections.size(); i++) {
            Collection collection = mCollections.get(i);
            if(collection.getType().equals(Collection.TYPE_DEVICE)) {
                OnDeviceCollection onDeviceCollection = (OnDeviceCollection) collection;
                int progress                           = onDeviceCollection.getProgress();
                View collectionView                    = collection.getRowView();
                if(collectionView != null) {
                    TextView progressText = (TextView) collectionView.findViewById(R.id.collection_detail_progress);
                    progressText.setVisibility(View.VISIBLE);
                    if (progress != -1) {
                        progressText.setText(Integer.toString(progress)+"%");
                    } else {
                        progressText.setText("");
                    }

                    TextView collectionDetailStatus        = (TextView)  collectionView.findViewById(R.id.collection_detail_status);
                    ImageView collectionDetailStatusImage  = (ImageView) collectionView.findViewById(R.id.collection_detail_status_image);
                    collectionDetailStatusImage.setImageResource(getStatusImage(onDeviceCollection.getStatus()));
                    collectionDetailStatus.setText(onDeviceCollection.getStatus().getString(mActivity));
                }
            }
        }
    }

    public int getStatusImage(CollectionStatus status) {
        // A null status throws here because of the enum switch. GENERATING and WAITING share one
        // icon, and any other value returns 0, which is not a resource id.
        switch (status)
        {
            case STATUS_READY:
                return R.drawable.status_1;
            case STATUS_GENERATING:
                return R.drawable.status_4;
            case STATUS_DOWNLOADING:
                return R.drawable.status_3;
            case STATUS_LOADING:
                return R.drawable.status_2;
            case STATUS_NOT_READY:
                return R.drawable.status_sync;
            case STATUS_WAITING:
                return R.drawable.status_4;
            default:
                return 0;
        }
    }

    /**
     * Forwards the result code to the hosting activity, as finishActivity forwards finish.
     */
    public void setResult(int result) {
        mActivity.setResult(result);
    }

    public void finishActivity() {
        mActivity.finish();
    }
}
