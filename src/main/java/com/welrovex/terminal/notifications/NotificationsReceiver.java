/*
 * Turns an incoming push message into one system notification, unless general pushes are switched
 * off in the global preferences. The "type" extra decides whether tapping does anything: for the
 * info type a PendingIntent opening MessageActivity is built from the title and the full message
 * text, and for any other type the notification opens nothing. The "title", "head" and "message"
 * extras fill the ticker, the heading and the body.
 */
package com.welrovex.terminal.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.MessageActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.util.Easy;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationsReceiver extends WakefulBroadcastReceiver {

    /**
     * Value of the "type" extra that makes the notification open MessageActivity when tapped.
     */
    public static final String
    TYPE_INFO = "1";

    @Override
    public void onReceive(Context context, Intent intent)        {

        Easy.logD("Уведомление получено");

        // "push_general" defaults to true, so pushes are shown until false is stored; with false
        // the whole message is dropped.
        if (context.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE).getBoolean("push_general", true))            {

            GoogleCloudMessaging.getInstance(context);

            String type = intent.getStringExtra("type");

            String title = intent.getStringExtra("title");
            String head = intent.getStringExtra("head");
            String message = intent.getStringExtra("message");

            Easy.logD("Type of notification:", type);

            Intent action = null;

            if (TYPE_INFO.equals(type)) {

                action = new Intent( context, MessageActivity.class);
                action.putExtra("title", title);
                // The activity gets "message_full", while the notification body shows the shorter
                // "message" extra.
                action.putExtra("message", intent.getStringExtra("message_full"));

            }

            PendingIntent pintent = null;

            if (action != null) {
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same activity, so
                // the extras of the newest push are the ones delivered.
                pintent = PendingIntent.getActivity(context, 0, action, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
            Resources res = context.getResources();

            NotificationCompat.Builder builder = new NotificationCompat.Builder( context);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon)) .setTicker(title)
                    .setWhen(System.currentTimeMillis ())
                    .setAutoCancel(true)
                    .setContentTitle(head)
                    .setContentText(message);

            if (pintent != null) {
                builder.setContentIntent(pintent);
            }

            Notification notification = builder.getNotification();

            // The id is always 0, so each new push replaces the notification already shown instead
            // of adding another.
            notificationManager.notify(0, notification);
        }
    }
}
