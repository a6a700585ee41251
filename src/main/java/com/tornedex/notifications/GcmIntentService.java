package com.tornedex.notifications;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.tornedex.servicerecognition.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    String TAG= "test";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty() && extras.getString("data")!= null) {  // has effect of unparcelling Bundle
            JSONObject dataBundle = null;
            // filter out messages that are not what we expect: the payload is read from the "data" extra

            Log.i(TAG, extras.toString());

            try {
                dataBundle = new JSONObject(extras.getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(dataBundle);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(dataBundle);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                sendNotification(dataBundle);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    @SuppressLint("NewApi")
    private void sendNotification(JSONObject data) {
        // A payload that is not JSON gives no notification.
        if (data == null) {
            return;
        }
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = null;
        PendingIntent contentIntent = null;
        try {
            intent = new Intent(Intent.ACTION_VIEW , Uri.parse(data.getString("web")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a web address the notification opens nothing.
        if (intent != null) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0, null);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Daltenix");

        try {
            mBuilder.setContentText(data.getString("news"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
