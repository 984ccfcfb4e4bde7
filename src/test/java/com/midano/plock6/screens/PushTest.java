/*
 * Feeds a push message into FCMReceiver and follows both outcomes. With the app in front, it
 * starts StartPLNK directly; that screen connects the plugged-in key, asks for biometrics, and
 * then opens SendView for the phrase named by the push. With the process marked cached, a
 * notification is posted instead, and its tap intent carries the same phrase id. Both tests share
 * one paired key and one phrase U1.
 */
package com.midano.plock6.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;
import com.midano.lib.AESPlnk;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.fcm.FCMReceiver;
import com.midano.plock6.lib.SendView;
import com.midano.plock6.start.StartPLNK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.List;
import java.util.Map;

public class PushTest extends AppTestBase {
    FCMReceiver fcm;
    /**
     * `puuid` names the phrase to open, and `title` becomes the notification title.
     */
    final RemoteMessage msg = new RemoteMessage(Map.of("puuid", "U1", "title", "Login", "body", "Mail"));

    @Before
    public void key() {
        pairKey("K1", "11");
        db.initWithEmptyPhrase(new AESPlnk(new byte[32]), "11", "U1", "Mail", 1);
        // Building and creating the service runs its onCreate, as a real delivery would.
        fcm = Robolectric.buildService(FCMReceiver.class).create().get();
    }

    @Test // a push in front opens StartPLNK, which connects and opens SendView for the phrase; requests carry the FCM token
    public void pushOpensSendViewForThePhrase() throws Exception {
        // The token is set before the message so that later requests can carry it.
        fcm.onNewToken("tok-1");
        fcm.onMessageReceived(msg);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals("U1", start.getStringExtra("PUUID"));
        // Bluetooth is enabled before StartPLNK launches, and window focus is given to it before
        // the key is plugged in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StartPLNK a = launch(StartPLNK.class, start).windowFocusChanged(true).get();
        plugIn("K1", new byte[32]);
        // The prompt appears asynchronously once the key connects, so the test polls for it.
        assertTrue(waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(SendView.class.getName(), send.getComponent().getClassName());
        // The LIDX extra is an int, while the database returns the index as a string, so the two
        // are compared as strings.
        assertEquals(db.getPhraseLidxByUUID("U1", "11"), String.valueOf(send.getIntExtra("LIDX", 0)));
        assertEquals("Mail", send.getStringExtra("LABEL"));
        // Polls until the test server has recorded the token from a request.
        assertTrue(waitFor(() -> server.fcmTokens.containsValue("tok-1")));
    }

    @Test // with the app in the background the push is posted as a notification that opens StartPLNK
    public void pushInBackgroundPostsNotification() throws Exception {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        // A cached importance for this process makes the receiver treat the app as in the
        // background.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
        fcm.onMessageReceived(msg);
        // No activity may start directly when the app is in the background.
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Login", shadowOf(n).getContentTitle());
        assertEquals("plock_channel", n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("plock_channel"));
        // The saved intent inside the notification's PendingIntent is what would open StartPLNK.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("U1", open.getStringExtra("PUUID"));
    }
}
