/*
 * Tests the feedback screen with its own AppHost, started inside the test and stopped after it.
 * drawer is a static helper that reaches a screen from the main screen's drawer by a label's
 * string id or header text. The test sends a blank message and expects a refusal toast with no
 * feedback request. It then sends a name and a message and checks the fields the server received
 * and the confirmation dialog.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.view.MineSideBarAdapter;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class FeedbackJobTest {
    /**
     * Assigned inside the test, since it needs no login; stop() ends it after each test.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Opens the main screen's drawer, taps its item (a label's string id, or its header text) and
     * shows the screen it starts, if any.
     */
    static Activity drawer(AppHost host, MainActivity main, Object item) throws ClassNotFoundException {
        // The head's back button opens the drawer whose list is searched below.
        main.head.findViewById(R.id.b_head_back).performClick();
        ListView menu = (ListView) main.findViewById(R.id.lv_drawer);
        for (int i = 0; i < menu.getCount(); i++) {
            MineSideBarAdapter.AdapterCat cat = (MineSideBarAdapter.AdapterCat) menu.getItemAtPosition(i);
            // The loop does not stop at a match, so each row whose code or header equals item is
            // clicked.
            if (item.equals(cat.code) || item.equals(cat.header))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
        }
        // settle runs after the click and again after follow, so the started screen has loaded
        // when it is returned.
        host.settle();
        Activity next = host.follow(main);
        host.settle();
        return next;
    }

    @Test
    public void feedbackIsSentAndAnEmptyMessageRefused() throws Exception {
        host = AppHost.start();
        Activity support = drawer(host, host.startApp(), R.string.feedback);
        EditText message = (EditText) support.findViewById(R.id.et_support_message);

        // Spaces alone count as no message: the toast asks for one and the server receives no
        // feedback request.
        message.setText("  ");
        support.findViewById(R.id.button).performClick();
        host.settle();
        assertEquals(support.getString(R.string.input_your_message), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.received("feedback").isEmpty());

        ((EditText) support.findViewById(R.id.et_support_name)).setText("Пётр");
        message.setText("Не открывается карта");
        support.findViewById(R.id.button).performClick();
        host.settle();
        // The first received feedback request must carry the message and the name under message
        // and user_name.
        Map<String, String> sent = host.server.received("feedback").get(0);
        assertEquals("Не открывается карта", sent.get("message"));
        assertEquals("Пётр", sent.get("user_name"));
        // Success is confirmed by a dialog, not a toast, holding the message-sent text.
        assertEquals(support.getString(R.string.message_send),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_message)).getText().toString());
    }
}
