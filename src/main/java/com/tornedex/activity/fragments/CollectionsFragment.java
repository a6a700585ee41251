/*
 * Shows the user's collections in a pull-to-refresh list, keeps their statuses current, and lets
 * the user pick one or prepare an on-device collection for scanning. A refresh fetches the list
 * through mCraftARAPI and has each on-device entry sync its status. A counter waits until every
 * entry has reported, then publishes the list to TornedexApplication.mListUserCollections and the
 * adapter on the main thread. A tap on a ready or cloud entry saves it as the active choice and
 * finishes the activity through the shared EventHandler. A tap on an on-device entry that is not
 * ready starts a chain of callbacks (generate, download, add, load or sync) that reports
 * per-position status and progress to EventHandler. The internal status left on the collection
 * decides which step the next tap resumes from.
 */
package com.tornedex.activity.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.tornedex.adapters.CollectionsListViewAdapter;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.craftarutil.EventHandler;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.servicerecognition.R;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixOnDeviceIR;
import com.daltenix.SetOnDeviceCollectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click, long-click and refresh listener, so all three callbacks work on
 * the same fields and on the same global collection list.
 */
public class CollectionsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreateView; its adapter is set in onActivityCreated and later cast back to
     * CollectionsListViewAdapter by subscribe, unsubscribe and onRefreshFinished.
     */
    private ListView collectionListView;
    /**
     * Singleton fetched in onActivityCreated; it adds, looks up, syncs, lists and deletes
     * on-device collections by token.
     */
    private DalteNixOnDeviceCollectionManager mCollectionManager;
    /**
     * Application context captured in onActivityCreated and used for the collection-ready
     * broadcasts, which are sent from asynchronous callbacks.
     */
    private Context appContext;
    private CraftARAPI mCraftARAPI;
    private EventHandler mEventHandler;
    /**
     * Holds the most recently fetched list until onRefreshFinished publishes it as the global
     * list; it is also the size that numSyncCompleted is compared against.
     */
    private List<Collection> mCurrentCollections = new ArrayList<>();
    /**
     * Counts the collections that have reported during the current refresh; reset to 0 each time a
     * new list arrives.
     */
    private int numSyncCompleted;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay even
     * though it is empty.
     */
    public CollectionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.collections_fragment_layout, container, false);
        // One instance serves both the list refreshes and the bundle generate and fetch calls made
        // from onItemClick.
        mCraftARAPI = new CraftARAPI();
        // EventHandler is a process-wide singleton; status, progress and processing state sent
        // through it reach whatever adapters are subscribed.
        mEventHandler = EventHandler.getInstance();
        collectionListView = (ListView) rootView.findViewById(R.id.collections_fragment_listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The listener is set here, after the views exist, so a pull gesture calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The adapter starts with the current global list; onRefreshFinished later swaps both the
        // global list and the adapter contents.
        collectionListView.setAdapter(new CollectionsListViewAdapter(getActivity(), R.layout.collections_fragment_detail, TornedexApplication.mListUserCollections));
        collectionListView.setOnItemClickListener(this);
        // Re-checks the row whose position was last saved by saveActiveCurrentPosition, so the
        // active choice stays highlighted.
        collectionListView.setItemChecked(TornedexPreferences.shareTornedexPreferences().getActiveCurrentPosition(), true);
        collectionListView.setOnItemLongClickListener(this);
        mCollectionManager = DalteNixOnDeviceCollectionManager.Instance();
        // Taken before the first sync starts, because the sync callbacks can run the broadcast
        // code that uses it.
        appContext = getActivity().getApplicationContext();
        // Runs last, so the adapter, listeners and manager are all in place before any refresh
        // callback touches them.
        firstSyncCollection();
    }

    /**
     * Used only for the first load. A programmatic start does not show the spinner the way a swipe
     * does, so it is turned on before syncCollections.
     */
    private void firstSyncCollection() {

        mSwipeRefreshLayout.setRefreshing(true);
        syncCollections();
    }

    public void onResume() {
        super.onResume();
        // Asks the handler to update every row on each resume, the same call that ends a refresh.
        mEventHandler.updateAll();
    }

    /**
     * Registers the list's adapter with the shared EventHandler so it receives status and progress
     * updates; the null check skips this before onCreateView has built the list.
     */
    public void subscribe() {
        EventHandler eventHandler = EventHandler.getInstance();
        if (collectionListView != null)
            eventHandler.Subscribe((CollectionsListViewAdapter) collectionListView.getAdapter());
    }

    /**
     * Mirror of subscribe; removes the same adapter instance from the shared EventHandler.
     */
    public void unsubscribe() {
        EventHandler eventHandler = EventHandler.getInstance();
        if (collectionListView != null)
            eventHandler.Unsubscribe((CollectionsListViewAdapter) collectionListView.getAdapter());
    }

    /**
     * Handles a tap on a row. Ready and cloud collections are selected at once. On-device
     * collections that are not ready are routed by their internal status: NOT_READY asks to
     * generate a bundle, GENERATED asks to download it, and DOWNLOADED loads it without asking.
     * Any other status only ends at the return below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        view.setSelected(true);
        // Final so the dialog and async callbacks below can save the scan mode and position.
        final TornedexPreferences tornedexPreferences = TornedexPreferences.shareTornedexPreferences();

        // position indexes the global list, which onRefreshFinished replaces, so it must match the
        // list the adapter is currently showing.
        final Collection coll = TornedexApplication.mListUserCollections.get(position);
        // Only TYPE_CLOUD skips the status checks; every other type is treated as an
        // OnDeviceCollection.
        if (!coll.getType().equals(Collection.TYPE_CLOUD)) {
            final OnDeviceCollection collection = (OnDeviceCollection) coll;

            // Internal status is separate from the status shown in the list. setInternalStatus
            // drives this branching, while setStatus is what SendStatusUpdate reports.
            CollectionStatus collectionStatus = collection.getInternalStatus();

            if (collectionStatus != CollectionStatus.STATUS_READY) {

                // Only one collection is prepared at a time. A second not-ready tap is refused
                // with a toast while EventHandler reports processing, but ready collections can
                // still be picked.
                if (mEventHandler.isProcessing()) {
                    String first = getResources().getString(R.string.is_processing_1);
                    String second = getResources().getString(R.string.is_processing_2);
                    Toast.makeText(getContext(), first + " " + coll.getName() + " " + second, Toast.LENGTH_LONG).show();
                    return;
                }

                collectionStatus = collection.getInternalStatus();

                if (collectionStatus == CollectionStatus.STATUS_NOT_READY) {
                    // The generation path is a chain: dialog, generate bundle, fetch bundle by
                    // uuid, then sync an existing manager entry or add and load a new one. Every
                    // end point resets progress to -1 and calls finishProcessing.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.no_bundle)
                            .setMessage(R.string.question_generate)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Runs only when the user confirms. The mode and position are
                                // saved before any network work, so the choice is stored even if
                                // later steps fail.
                                public void onClick(DialogInterface dialog, int which) {

                                    tornedexPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
                                    tornedexPreferences.saveActiveCurrentPosition(position);
                                    // Marks the handler busy for this position before any async
                                    // call, so taps on other not-ready rows hit the isProcessing
                                    // toast.
                                    mEventHandler.startProcessing(position);
                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_WAITING);
                                    mEventHandler.SendStatusUpdate(position);

                                    // On success the callback receives the generated bundle's
                                    // uuid; on failure it receives a response string that is shown
                                    // as a toast.
                                    mCraftARAPI.generateBundleFromNetwork((OnDeviceCollection) coll, new CraftARAPI.CallbackBundleGenerate() {
                                        // Both statuses become GENERATING. Progress is reset to 0
                                        // and the uuid is stored on the collection before the
                                        // bundle is fetched by that uuid.
                                        @Override
                                        public void onBundleSuccessful(String uuid) {

                                            ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATING);
                                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_GENERATING);
                                            ((OnDeviceCollection) coll).setProgress(0);
                                            mEventHandler.SendProgressUpdate(position);
                                            mEventHandler.SendStatusUpdate(position);
                                            ((OnDeviceCollection) coll).setBundleUUID(uuid);

                                            // Fetches the bundle by uuid and reports progress;
                                            // onBundleDownloaded continues the chain into the
                                            // collection manager.
                                            mCraftARAPI.getBundleByID(uuid, new CraftARAPI.CallbackBundleByID() {
                                                // Shows GENERATED and ends processing. The internal
                                                // status is left as set in onBundleSuccessful.
                                                @Override
                                                public void onBundleFailed(String response) {
                                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_GENERATED);
                                                    ((OnDeviceCollection) coll).setProgress(-1);
                                                    mEventHandler.SendProgressUpdate(position);
                                                    mEventHandler.SendStatusUpdate(position);
                                                    mEventHandler.finishProcessing(position);
                                                }

                                                // Progress values are stored as given, without
                                                // scaling, unlike the manager callbacks below that
                                                // multiply a fraction by 100.
                                                @Override
                                                public void bundleProgress(int progress) {
                                                    ((OnDeviceCollection) coll).setProgress(progress);
                                                    mEventHandler.SendProgressUpdate(position);
                                                }

                                                // Shown as DOWNLOADING while the internal status
                                                // becomes GENERATED first. If adding to the manager
                                                // then fails, a later tap lands in the download
                                                // branch rather than regenerating.
                                                @Override
                                                public void onBundleDownloaded() {
                                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_DOWNLOADING);
                                                    ((OnDeviceCollection) coll).setProgress(0);
                                                    mEventHandler.SendProgressUpdate(position);
                                                    mEventHandler.SendStatusUpdate(position);
                                                    ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_GENERATED);
                                                    // A non-null result means the manager already holds
                                                    // a collection for this token, so it is synced. Null
                                                    // means it has to be added and then loaded.
                                                    final DalteNixOnDeviceCollection internalCol = mCollectionManager.get(coll.getToken());
                                                    if (internalCol != null) {
                                                        ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
                                                        ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);
                                                        mEventHandler.SendStatusUpdate(position);
                                                        internalCol.sync(new DalteNixOnDeviceCollectionManager.SyncCollectionListener() {
                                                            @Override
                                                            public void syncProgress(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, float v) {
                                                                ((OnDeviceCollection) coll).setProgress((int)(v * 100));
                                                                mEventHandler.SendProgressUpdate(position);
                                                            }

                                                            @Override
                                                            public void syncFailed(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError dalteNixError) {

                                                                // The failure toast needs a live context; the state
                                                                // reset below runs whether or not it is shown.
                                                                try {
                                                                    if (getContext() != null) {
                                                                        Toast.makeText(getContext(), R.string.error_loading_collection, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                                // Shown as NOT_READY with progress -1, while the
                                                                // internal status stays DOWNLOADED, so the next tap
                                                                // retries the sync directly.
                                                                mEventHandler.finishProcessing(position);
                                                                ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                                                ((OnDeviceCollection) coll).setProgress(-1);
                                                                mEventHandler.SendProgressUpdate(position);
                                                                mEventHandler.SendStatusUpdate(position);
                                                                mEventHandler.finishProcessing(position);
                                                            }

                                                            // Success marks both statuses READY, ends
                                                            // processing, clears progress, broadcasts the ready
                                                            // event and closes the activity with result 1.
                                                            @Override
                                                            public void syncSuccessful(DalteNixOnDeviceCollection dalteNixOnDeviceCollection) {

                                                                ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                                                                ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);

                                                                mEventHandler.finishProcessing(position);
                                                                ((OnDeviceCollection) coll).setProgress(-1);
                                                                mEventHandler.SendProgressUpdate(position);
                                                                mEventHandler.SendStatusUpdate(position);

                                                                Intent i = new Intent();
                                                                // The broadcast carries the collection's name and
                                                                // token as extras.
                                                                i.setAction("com.tornedex.action.collection_ready");
                                                                i.putExtra("name", coll.getName());
                                                                i.putExtra("token", coll.getToken());
                                                                // An ordered broadcast with a null permission goes
                                                                // to every receiver registered for this action, one
                                                                // at a time in priority order.
                                                                appContext.sendOrderedBroadcast(i, null);
                                                                // Same ending as the plain selection at the bottom
                                                                // of onItemClick: result 1, then the handler
                                                                // finishes the activity.
                                                                mEventHandler.setResult(1);
                                                                mEventHandler.finishActivity();
                                                            }

                                                            // Treated as ready for both statuses, but only
                                                            // progress is reported. No status update or
                                                            // broadcast is sent and the activity stays open.
                                                            @Override
                                                            public void syncFinishedWithErrors(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError dalteNixError) {
                                                                ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                                                                ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
                                                                mEventHandler.finishProcessing(position);
                                                                ((OnDeviceCollection) coll).setProgress(-1);
                                                                mEventHandler.SendProgressUpdate(position);
                                                            }
                                                        });
                                                    } else {
                                                        // Add the bundle to the collection Manager
                                                        mCollectionManager.addCollectionWithToken(coll.getToken(), new DalteNixOnDeviceCollectionManager.AddCollectionListener() {
                                                            // Reached when the manager had no entry for the
                                                            // token; the add reports fractional progress, then
                                                            // hands the new collection to collectionAdded.
                                                            @Override
                                                            public void addCollectionFailed(DalteNixError dalteNixError) {
                                                                try {
                                                                    // The fragment may be detached by now.
                                                                    if (getContext() != null) {
                                                                        Toast.makeText(getContext(), R.string.error_downloading_collection, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                                                    ((OnDeviceCollection) coll).setProgress(-1);
                                                                    mEventHandler.SendProgressUpdate(position);
                                                                    mEventHandler.SendStatusUpdate(position);
                                                                    mEventHandler.finishProcessing(position);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            @Override
                                                            public void addCollectionProgress(float v) {
                                                                ((OnDeviceCollection) coll).setProgress((int) (v * 100));
                                                                mEventHandler.SendProgressUpdate(position);
                                                            }

                                                            // The collection is now held by the manager, so its
                                                            // internal status becomes DOWNLOADED before loading.
                                                            // A load failure then resumes from the DOWNLOADED
                                                            // branch.
                                                            @Override
                                                            public void collectionAdded(DalteNixOnDeviceCollection dalteNixOnDeviceCollection) {
                                                                ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
                                                                ((OnDeviceCollection) coll).setProgress(0);
                                                                mEventHandler.SendProgressUpdate(position);
                                                                mEventHandler.SendStatusUpdate(position);
                                                                ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);

                                                                // Loads the newly added collection through the
                                                                // DalteNixOnDeviceIR singleton; it reports progress
                                                                // as a double and ends in collectionReady or
                                                                // setCollectionFailed.
                                                                DalteNixOnDeviceIR.Instance().setCollection(dalteNixOnDeviceCollection, new SetOnDeviceCollectionListener() {
                                                                    @Override
                                                                    public void setCollectionFailed(DalteNixError dalteNixError) {
                                                                        try {
                                                                            // The fragment may be detached by now.
                                                                            if (getContext() != null) {
                                                                                Toast.makeText(getContext(), R.string.error_loading_collection, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                            mEventHandler.finishProcessing(position);
                                                                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                                                            ((OnDeviceCollection) coll).setProgress(-1);
                                                                            mEventHandler.SendProgressUpdate(position);
                                                                            mEventHandler.SendStatusUpdate(position);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void setCollectionProgress(double v) {
                                                                        ((OnDeviceCollection) coll).setProgress((int) (v * 100));
                                                                        mEventHandler.SendProgressUpdate(position);
                                                                    }

                                                                    // The error list passed in is not read; reaching
                                                                    // this callback is treated as success and ends like
                                                                    // syncSuccessful.
                                                                    @Override
                                                                    public void collectionReady(List<DalteNixError> list) {
                                                                        ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                                                                        ((OnDeviceCollection) coll).setProgress(-1);
                                                                        mEventHandler.SendProgressUpdate(position);
                                                                        mEventHandler.SendStatusUpdate(position);
                                                                        ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);

                                                                        Intent i = new Intent();
                                                                        i.setAction("com.tornedex.action.collection_ready");
                                                                        i.putExtra("name", coll.getName());
                                                                        i.putExtra("token", coll.getToken());
                                                                        appContext.sendOrderedBroadcast(i, null);
                                                                        mEventHandler.finishProcessing(position);
                                                                        mEventHandler.setResult(1);
                                                                        mEventHandler.finishActivity();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }
                                            });

                                        }

                                        // Generation failed: both statuses return to NOT_READY, so
                                        // the next tap offers generation again, and the response
                                        // text is shown as given.
                                        @Override
                                        public void onBundleFailed(String response) {
                                            Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
                                            ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_NOT_READY);
                                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                            ((OnDeviceCollection) coll).setProgress(-1);
                                            mEventHandler.SendProgressUpdate(position);
                                            mEventHandler.SendStatusUpdate(position);
                                            mEventHandler.finishProcessing(position);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining closes the dialog without changing any state or
                                // starting processing.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (collectionStatus == CollectionStatus.STATUS_GENERATED) {
                    // GENERATED means a bundle exists but the manager does not hold it; confirming
                    // downloads it with addCollectionWithToken and then loads it.
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.question_download)
                            .setTitle(R.string.no_collection)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // As in the generate path, the mode and position are saved as
                                    // soon as the user confirms.
                                    tornedexPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
                                    tornedexPreferences.saveActiveCurrentPosition(position);
                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_DOWNLOADING);
                                    ((OnDeviceCollection) coll).setProgress(0);
                                    mEventHandler.SendProgressUpdate(position);
                                    mEventHandler.SendStatusUpdate(position);
                                    // Here processing starts after the DOWNLOADING status and 0
                                    // progress are sent, whereas the generate path marks
                                    // processing before its first update.
                                    mEventHandler.startProcessing(position);
                                    mCollectionManager.addCollectionWithToken(coll.getToken(), new DalteNixOnDeviceCollectionManager.AddCollectionListener() {
                                        @Override
                                        public void addCollectionFailed(DalteNixError dalteNixError) {
                                            try {
                                                Toast.makeText(getContext(), R.string.error_downloading_collection, Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            mEventHandler.finishProcessing(position);
                                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                            ((OnDeviceCollection) coll).setProgress(-1);
                                            mEventHandler.SendProgressUpdate(position);
                                            mEventHandler.SendStatusUpdate(position);
                                            mEventHandler.finishProcessing(position);
                                        }

                                        @Override
                                        public void addCollectionProgress(float v) {
                                            ((OnDeviceCollection) coll).setProgress((int) (v * 100));
                                            mEventHandler.SendProgressUpdate(position);
                                        }

                                        // Internal DOWNLOADED is recorded once the manager holds
                                        // the collection, before loading, so a load failure
                                        // resumes from the sync-only branch.
                                        @Override
                                        public void collectionAdded(DalteNixOnDeviceCollection dalteNixOnDeviceCollection) {
                                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_LOADING);
                                            ((OnDeviceCollection) coll).setProgress(0);
                                            mEventHandler.SendProgressUpdate(position);
                                            mEventHandler.SendStatusUpdate(position);

                                            ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_DOWNLOADED);

                                            // Same loading step as in the generate path, with
                                            // identical progress handling and end states.
                                            DalteNixOnDeviceIR.Instance().setCollection(dalteNixOnDeviceCollection, new SetOnDeviceCollectionListener() {
                                                @Override
                                                public void setCollectionFailed(DalteNixError dalteNixError) {
                                                    try {
                                                        Toast.makeText(getContext(), R.string.error_loading_collection, Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    mEventHandler.finishProcessing(position);
                                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                                                    ((OnDeviceCollection) coll).setProgress(-1);
                                                    mEventHandler.SendProgressUpdate(position);
                                                    mEventHandler.SendStatusUpdate(position);
                                                    mEventHandler.finishProcessing(position);
                                                }

                                                @Override
                                                public void setCollectionProgress(double v) {
                                                    ((OnDeviceCollection) coll).setProgress((int) (v * 100));
                                                    mEventHandler.SendProgressUpdate(position);
                                                }

                                                // Status is sent before progress is cleared here;
                                                // the end state matches the other success paths,
                                                // including the broadcast and closing the activity.
                                                @Override
                                                public void collectionReady(List<DalteNixError> list) {
                                                    ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                                                    mEventHandler.SendStatusUpdate(position);
                                                    ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
                                                    mEventHandler.finishProcessing(position);
                                                    ((OnDeviceCollection) coll).setProgress(-1);
                                                    mEventHandler.SendProgressUpdate(position);
                                                    Intent i = new Intent();
                                                    i.setAction("com.tornedex.action.collection_ready");
                                                    i.putExtra("name", coll.getName());
                                                    i.putExtra("token", coll.getToken());
                                                    appContext.sendOrderedBroadcast(i, null);
                                                    mEventHandler.setResult(1);
                                                    mEventHandler.finishActivity();
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining leaves the collection GENERATED, so the same dialog
                                // appears on the next tap.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (collectionStatus.equals(CollectionStatus.STATUS_DOWNLOADED)) {

                    // DOWNLOADED needs no confirmation. Processing starts and the choice is saved
                    // at once, then the existing manager entry is synced.
                    mEventHandler.startProcessing(position);
                    tornedexPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
                    tornedexPreferences.saveActiveCurrentPosition(position);
                    collection.setStatus(CollectionStatus.STATUS_LOADING);
                    collection.setProgress(0);
                    mEventHandler.SendProgressUpdate(position);
                    mEventHandler.SendStatusUpdate(position);

                    // In this file the internal DOWNLOADED status is set only after the manager
                    // holds the collection (a non-null get or collectionAdded), and the lookup
                    // uses the same token.
                    DalteNixOnDeviceCollection internalCollection = mCollectionManager.get(coll.getToken());
                    internalCollection.sync(new DalteNixOnDeviceCollectionManager.SyncCollectionListener() {
                        @Override
                        public void syncProgress(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, float v) {
                            ((OnDeviceCollection) coll).setProgress((int)(v * 100));
                            mEventHandler.SendProgressUpdate(position);
                        }

                        @Override
                        public void syncFailed(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError dalteNixError) {

                            try {
                                Toast.makeText(getContext(), R.string.error_loading_collection, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mEventHandler.finishProcessing(position);
                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_NOT_READY);
                            ((OnDeviceCollection) coll).setProgress(-1);
                            mEventHandler.SendProgressUpdate(position);
                            mEventHandler.SendStatusUpdate(position);
                            mEventHandler.finishProcessing(position);
                        }

                        // Same success ending as the other paths: both statuses READY, progress
                        // -1, a ready broadcast, result 1 and the activity finished.
                        @Override
                        public void syncSuccessful(DalteNixOnDeviceCollection dalteNixOnDeviceCollection) {
                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                            ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);

                            mEventHandler.finishProcessing(position);
                            ((OnDeviceCollection) coll).setProgress(-1);
                            mEventHandler.SendProgressUpdate(position);
                            mEventHandler.SendStatusUpdate(position);

                            Intent i = new Intent();
                            i.setAction("com.tornedex.action.collection_ready");
                            i.putExtra("name", coll.getName());
                            i.putExtra("token", coll.getToken());
                            appContext.sendOrderedBroadcast(i, null);
                            mEventHandler.setResult(1);
                            mEventHandler.finishActivity();
                        }

                        // Counted as ready without a status update or broadcast, and the activity
                        // is not finished.
                        @Override
                        public void syncFinishedWithErrors(DalteNixOnDeviceCollection dalteNixOnDeviceCollection, DalteNixError dalteNixError) {
                            ((OnDeviceCollection) coll).setStatus(CollectionStatus.STATUS_READY);
                            ((OnDeviceCollection) coll).setInternalStatus(CollectionStatus.STATUS_READY);
                            mEventHandler.finishProcessing(position);
                            ((OnDeviceCollection) coll).setProgress(-1);
                            mEventHandler.SendProgressUpdate(position);
                        }
                    });
                }
                // Every not-ready on-device case stops here, including statuses with no branch, so
                // only ready and cloud collections reach the selection below.
                return;
            }
        }

        // Immediate selection: the mode and position are stored for later use, then the activity
        // is closed with result 1.
        tornedexPreferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
        tornedexPreferences.saveActiveCurrentPosition(position);

        mEventHandler.setResult(1);
        mEventHandler.finishActivity();
    }

    /**
     * Offers to delete an on-device collection from the manager. The dialog appears only if the
     * manager's list contains this collection's uuid, while the delete itself is requested by
     * token.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // Indexed like onItemClick, so it depends on the global list matching the rows on screen.
        final Collection collection = TornedexApplication.mListUserCollections.get(position);

        String collectionUUID = collection.getUuid();
        if (mCollectionManager.listCollections().contains(collectionUUID)) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.delete_bundle)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Deletion is asynchronous; failure only shows a toast and leaves both
                            // statuses unchanged.
                            mCollectionManager.deleteCollection(collection.getToken(), new DalteNixOnDeviceCollectionManager.DeleteCollectionListener() {
                                @Override
                                public void deleteCollectionFailed(DalteNixError dalteNixError) {
                                    try {
                                        Toast.makeText(getContext(), R.string.error_deleting_bundle, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void collectionDeleted() {
                                    ((OnDeviceCollection) collection).setStatus(CollectionStatus.STATUS_NOT_READY);
                                    ((OnDeviceCollection) collection).setInternalStatus(CollectionStatus.STATUS_GENERATED);
                                    mEventHandler.SendStatusUpdate(position);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // Declining closes the dialog with nothing deleted.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        // Returning true consumes the long press in every case, so a row click is not also
        // delivered for it.
        return true;
    }

    /**
     * The swipe gesture already shows the spinner, so this only starts the sync; onRefreshFinished
     * or onCollectionsFailed hides it.
     */
    @Override
    public void onRefresh() {
        syncCollections();
    }

    /**
     * Fetches the list, then waits for every entry to report through onCollectionSynced before
     * publishing it. On-device entries report after their own status sync, other entries report
     * immediately.
     */
    private void syncCollections() {
        mCraftARAPI.getCollectionsFromNetwork(new CraftARAPI.CallbackCollections() {
            @Override
            public void onCollectionsDownloaded(List<Collection> collections) {
                // The fetched list is kept here, not published yet, so rows keep using the old
                // list until every status sync is done.
                mCurrentCollections = collections;
                // Reset before the loop, because cloud entries increment the counter synchronously
                // inside it.
                numSyncCompleted = 0;
                for (Collection collection : mCurrentCollections) {
                    if (collection instanceof OnDeviceCollection){
                        // Reports back asynchronously through completed(); each on-device entry is
                        // expected to report exactly once.
                        syncOnDeviceCollection((OnDeviceCollection) collection);
                    }else {
                        // Non-on-device entries need no status sync and count as finished at once.
                        onCollectionSynced();
                    }
                }
                // With no collections nothing reports back, so finish the refresh here
                if (mCurrentCollections.isEmpty()) {
                    onCollectionsSynced();
                }
            }

            @Override
            public void onCollectionsFailed() {
                if (getActivity() == null)
                    return;
                Toast.makeText(getActivity(), getString(R.string.error_syncing_collections), Toast.LENGTH_SHORT).show();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void syncOnDeviceCollection(OnDeviceCollection collection){
        // The listener's single completed() call feeds the shared counter, whether or not that
        // entry's status changed.
        collection.syncStatus(new OnDeviceCollection.OnSyncStatusListener() {
            @Override
            public void completed() {
                onCollectionSynced();
            }
        });
    }

    /**
     * Fires onCollectionsSynced exactly when the count equals the list size. With one cloud entry
     * and two on-device entries, the cloud entry takes the count to 1 inside the loop and the two
     * completed() callbacks take it to 3 = size.
     */
    private void onCollectionSynced() {
        numSyncCompleted++;
        if (numSyncCompleted == mCurrentCollections.size()) {
            onCollectionsSynced();
        }
    }

    /**
     * Returns without updating if the fragment has been detached, since the views may be gone.
     */
    private void onCollectionsSynced() {
        if (getActivity() == null)
            return;
        // Moves the list and view updates to the main thread, whichever thread delivered the last
        // completed() callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefreshFinished();
            }
        });
    }

    /**
     * Publishes the refresh. Replacing the global list changes what positions index in onItemClick
     * and onItemLongClick, so the adapter is updated in the same step to keep rows and indices
     * aligned.
     */
    private void onRefreshFinished() {
        TornedexApplication.mListUserCollections = mCurrentCollections;
        ((CollectionsListViewAdapter) collectionListView.getAdapter()).update(mCurrentCollections);
        // Pushes a full update through the handler after the adapter's data has been swapped, then
        // hides the spinner.
        mEventHandler.updateAll();
        mSwipeRefreshLayout.setRefreshing(false);
    }

}
