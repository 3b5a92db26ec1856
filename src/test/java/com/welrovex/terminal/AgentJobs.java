package com.welrovex.terminal;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.view.MineSideBarAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user's and an agent's steps through the app's own screens, shared by the job tests. The
 * choreographer is paused and the looper run a frame at a time: the head's loader spins
 * as long as a load is pending, so a plain idle would never end before the services run.
 */
abstract class AgentJobs {
    AppHost host;
    MainActivity main;

    @After
    public void stop() {
        host.stop();
    }

    /** The launcher's path to the main screen, its start-up work done (the stand-in is started first unless it is already). */
    void startApp() throws Exception {
        // One host serves every call within a test; stop() ends it after the test.
        if (host == null)
            host = AppHost.start();
        // With the choreographer paused, no frame runs until advance moves the clock.
        ShadowChoreographer.setPaused(true);
        Activity splash = host.launch();
        work();
        // Lets the splash's delayed start of the main screen fall due.
        host.advance(1000);
        main = (MainActivity) host.follow(splash);
        work();
        // Lets the main screen's delayed start-up work fall due.
        host.advance(5000);
        work();
    }

    /** Runs the started services and the looper until the app is quiet. */
    void work() {
        // Each service run can start further services, so the loop repeats until a pass starts
        // none.
        do {
            host.advance(20);
        } while (host.runServices() > 0);
        // Two more frames for what the last services posted to the looper.
        host.advance(20);
        host.advance(20);
    }

    /** The drawer's entry with that label, or null. */
    MineSideBarAdapter.AdapterCat item(String label) {
        ListView menu = (ListView) main.findViewById(R.id.lv_drawer);
        for (int i = 0; i < menu.getCount(); i++) {
            MineSideBarAdapter.AdapterCat item = (MineSideBarAdapter.AdapterCat) menu.getItemAtPosition(i);
            // Entries without a header are matched by their string resource; a code of 0 means the
            // entry has none.
            if (label.equals(item.header) || item.header == null && item.code != 0 && label.equals(main.getString(item.code)))
                return item;
        }
        return null;
    }

    /** Opens the drawer and taps its entry. */
    void drawer(String label) {
        main.head.findViewById(R.id.b_head_back).performClick();
        ListView menu = (ListView) main.findViewById(R.id.lv_drawer);
        // Compared by identity with the entry item() finds. The click goes through a view the
        // adapter builds, as a tap would.
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i) == item(label))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
        work();
    }

    /** Opens the drawer and taps the entry with that label's string. */
    void drawer(int label) {
        drawer(main.getString(label));
    }

    /** Fills the shown login dialog and taps its button. */
    void signIn(String login, String password) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_login)).setText(login);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        // Expects a login dialog on screen; dialog() is null otherwise.
        dialog.findViewById(R.id.b_main).performClick();
        work();
    }

    /** Login from the drawer. */
    void login(String login, String password) {
        drawer("Вход");
        signIn(login, password);
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        // The latest dialog may already have been dismissed, so isShowing decides.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the message dialog on screen, which the test then closes with its OK. */
    String message() {
        Dialog dialog = dialog();
        // Expects a message dialog on screen.
        String text = ((TextView) dialog.findViewById(R.id.tv_message_message)).getText().toString();
        dialog.findViewById(R.id.b_message_ok).performClick();
        work();
        return text;
    }

    static String screen(Activity activity) {
        return AppHost.text(activity.getWindow().getDecorView());
    }

    /** The stand-in's answer to a signed GET with the app's session key. */
    Object get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + path).openConnection();
        // The session key is sent as the whole Authorization value.
        connection.setRequestProperty("Authorization", Storage.user().key);
        try (InputStream in = connection.getInputStream()) {
            // nextValue returns a JSONObject or a JSONArray, depending on the answer.
            return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        }
    }

    JSONObject getWrapped(String path, String name) throws Exception {
        // Expects an array whose first element wraps the wanted object under name.
        return ((JSONArray) get(path)).getJSONObject(0).getJSONObject(name);
    }
}
