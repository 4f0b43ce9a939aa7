/*
 * Builds and posts a local notification on the "concordian" channel, and wraps PendingIntent
 * creation so that Android 12 and later get an immutable flag. makeNotification uses that wrapper
 * for its tap intent, then registers the channel on Android 8.0 and later before it posts the
 * notification.
 */
package com.briralix.chris.concordian.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.briralix.chris.concordian.R;

public class ParsePushReceiver {
    private static final String TAG = "ParsePushReceiver";

    public static void makeNotification(Context context, String message){
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent updates
        // the existing PendingIntent instead of creating a second one.
        PendingIntent resultPendingIntent = createPendingIntentGetActivity(context,
                0,
                new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id "concordian" ties this builder to the channel registered below.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "concordian")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.noti_icon_))
                .setSmallIcon(R.drawable.noti_icon_)
                .setContentTitle("My notification")
                .setContentText("Hello World!")
                .setContentIntent(resultPendingIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 on, a notification is shown only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed and keeps the importance the user
            // has set, so this can run on every call.
            mNotificationManager.createNotificationChannel(new NotificationChannel("concordian", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification id is fixed at 1, so each new notification replaces the previous one
        // rather than stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Returns an activity PendingIntent and adds FLAG_IMMUTABLE on Android 12 (S) and later, where
     * a PendingIntent without a mutability flag throws; older versions get the flag unchanged.
     */
    public static PendingIntent createPendingIntentGetActivity(Context context, int requestCode, Intent intent , int flag){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context,requestCode,intent,flag | PendingIntent.FLAG_IMMUTABLE);
        }else{
            return PendingIntent.getActivity(context,requestCode,intent,flag);
        }
    }
}
