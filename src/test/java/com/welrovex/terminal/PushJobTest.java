/*
 * Robolectric tests that drive the app's push handling and its push toggle through AppHost, each
 * test starting its own host. push() broadcasts an intent shaped like a push service delivery,
 * runs pending work and returns the one notification posted. The tests check the token the server
 * holds before and after the toggle, that a type "1" push opens MessageActivity with the full
 * text, and that a type "2" push carries no content intent.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.activity.MessageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class PushJobTest {
    /**
     * Set at the start of each test; stop() dereferences it without a null check.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** A push as the push service delivers it to the app's receiver; the notification it posts. */
    private Notification push(String type, String full) {
        // Action and category address the app's receiver; the test later expects the head extra as
        // the notification title and the title extra as MessageActivity's label.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welrovex.terminal")
                .putExtra("type", type).putExtra("title", "Новости").putExtra("head", "Новое в базе")
                .putExtra("message", "Коротко").putExtra("message_full", full);
        host.app().sendBroadcast(push);
        host.idle();
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Requiring exactly one notification before taking index 0 makes an extra or missing post
        // fail here.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void theToggleUnregistersAndRegistersTheToken() throws Exception {
        host = AppHost.start();
        MainActivity main = host.startApp();
        assertEquals(1, host.server.received("token").size());

        // Returns the screen opened from the drawer's options entry; its checkbox is the push
        // toggle.
        Activity options = FeedbackJobTest.drawer(host, main, R.string.options);
        options.findViewById(R.id.cb).performClick();
        host.settle();
        // Counts going 1, 0, 1 mean the server's token list loses the token on unregister instead
        // of only logging uploads.
        assertTrue(host.server.received("token").isEmpty());

        options.findViewById(R.id.cb).performClick();
        host.settle();
        assertEquals(1, host.server.received("token").size());
        // The token re-sent must match the one stored under gcm_id in the "global" preferences.
        assertEquals(main.getSharedPreferences("global", 0).getString("gcm_id", null), host.server.received("token").get(0).get("token"));
    }

    @Test
    public void anInfoPushOpensItsMessage() throws Exception {
        host = AppHost.start();
        host.startApp();
        Notification notification = push("1", "Полный текст новости");
        assertEquals("Новое в базе", shadowOf(notification).getContentTitle().toString());

        // Recovers the intent wrapped in the PendingIntent, so the screen can be built from it
        // directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Activity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        host.idle();
        assertEquals("Полный текст новости", ((TextView) message.findViewById(R.id.tv_message_message)).getText().toString());
        assertEquals("Новости", ((MessageActivity) message).head.getLabel());
    }

    @Test
    public void anotherPushOpensNoScreen() throws Exception {
        host = AppHost.start();
        host.startApp();
        // Any type other than "1" is expected to post with no content intent.
        assertNull(push("2", "Полный текст").contentIntent);
    }
}
