/*
 * Handles Firebase Cloud Messaging callbacks: new registration tokens go to the application, and
 * data messages become a launch of StartPLNK carrying the message's "puuid" value as the PUUID
 * extra. onMessageReceived passes non-empty data payloads to executeNotification, which asks
 * checkIsForegrounded whether this process is foreground or visible. If it is, runNotification
 * fires the launch intent at once; otherwise sendNotification posts a high-priority notification
 * whose tap fires the same intent. Both paths first cancel every notification the app is showing.
 */
package com.midano.plock6.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midano.lib.DB;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.R;
import com.midano.plock6.start.StartPLNK;

//Here is where you receive the Push and handle it.
public class FCMReceiver extends FirebaseMessagingService {
    /**
     * Fixed ID for every posted notification, so a new push replaces the previous one rather than
     * stacking beside it.
     */
    private static final int NOTIFICATION_ID = 31018;

    public FCMReceiver() {
    }

    @Override
    public void onNewToken(String token) {
        PhraseLockApplication.CHECK_FCM_TOKEN(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Check if message contains a data payload.
        if (msg.getData().size() > 0) {
            // The payload is logged only when the DB debug switch is on.
            if (DB.DBGEN) {
                Log.d(DB.DBGLEVEL, "FCM Message data payload: " + msg.getData());
            }

            executeNotification(msg);
        }
    }

    /**
     * Opens StartPLNK directly while the app is in the foreground.
     */
    public void runNotification(Context ctx, RemoteMessage msg) {
        String puuid = msg.getData().get("puuid");
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications left from earlier pushes before the screen is opened directly.
        notificationManager.cancelAll();

        Intent intent = new Intent(this, StartPLNK.class);
        intent.putExtra("PUUID", puuid);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK discards the
        // activities the task already held, so StartPLNK becomes its only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and overwrites its
        // extras, so the latest puuid wins; FLAG_IMMUTABLE is required for apps targeting Android
        // 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        if (pendingIntent != null) {
            try {
                // Sending the PendingIntent launches the activity immediately, with no user tap; a
                // failure such as a cancelled intent is only logged.
                pendingIntent.send();
            } catch (Exception x) {
                if (DB.DBGEN) {
                    Log.d(DB.DBGLEVEL, "PendingIntent Exception: " + x.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Posts a notification that opens StartPLNK when tapped.
     */
    public void sendNotification(Context ctx_param, RemoteMessage msg) {
        Bitmap pl_logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.plock_logo_120_120);
        String title = msg.getData().get("title");
        String body = msg.getData().get("body");
        String puuid = msg.getData().get("puuid");

        NotificationManager notificationManager = (NotificationManager) ctx_param.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Intent intent = new Intent(this, StartPLNK.class);
        intent.putExtra("PUUID", puuid);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        if (pendingIntent != null) {
            // On Android 8 and later, the notification only appears if a channel with this
            // resource-defined ID has been created.
            String ANDROID_CHANNEL_ID = this.getString(R.string.CHANNEL_ID);
            // setAutoCancel dismisses the notification once tapped, BigTextStyle lets a long body
            // expand past one line, and the content intent is the same StartPLNK launch used in
            // runNotification.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_action_logo)
                    .setLargeIcon(pl_logo)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }


    public boolean checkIsForegrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the info for this app's own process; foreground or visible
        // importance counts as foregrounded, and any lower importance does not.
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    private void executeNotification(RemoteMessage msg) {
        Context ctx_lcl = this.getApplicationContext();
        if (msg != null) {
            if (msg.getData().size() > 0) {
                // Chooses a direct launch when the user can see the app, and a tappable
                // notification otherwise.
                boolean IS_FOREGROUNDED = checkIsForegrounded();
                if (IS_FOREGROUNDED == true) {
                    runNotification(ctx_lcl, msg);
                } else {
                    sendNotification(ctx_lcl, msg);
                }
            }
        }
    }
}
