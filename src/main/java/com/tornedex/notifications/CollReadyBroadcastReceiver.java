/*
 * Handles the collection_ready broadcast by posting a notification that names the collection. If
 * the broadcast's token matches the stored current token, tapping the notification opens
 * PreviewActivity; otherwise it opens SetActiveCollectionActivity.
 */
package com.tornedex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SetActiveCollectionActivity;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

public class CollReadyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.tornedex.action.collection_ready")) {

            String name = intent.getExtras().getString("name");

            String token = intent.getExtras().getString("token");

            Intent notificationIntent;

            // A null token from the extras never matches a stored token, so it leads to
            // SetActiveCollectionActivity.
            if (TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences().equals(token)) {
                notificationIntent = new Intent(context, PreviewActivity.class);
            } else {
                notificationIntent = new Intent(context,SetActiveCollectionActivity.class);
            }

            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so the
            // chosen target is the one used.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Daltenix")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentText("Your collection: "+name+" is now ready to use.");

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 matches GcmIntentService's NOTIFICATION_ID, so each notification replaces the
            // other.
            mNotificationManager.notify(1, builder.build());
        }

    }
}
