/*
 * Robolectric tests of agent sign-in on a fixed 360 by 780 dp screen, driven through the helpers
 * inherited from AgentJobs. Each test starts the app against the test host, works the login dialog
 * and the drawer, and then checks the head label, the drawer items and the shared user held by
 * Storage. The third test writes a saved session into the app's preferences before the first
 * start, so the server rejects its key at once. It then restarts the server on the same port to
 * lose the new session as well.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welrovex.terminal.util.Storage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.RealtyServer;

/**
 * LazyLoad.ON lets Robolectric defer creating the Application, and the qualifiers fix the screen
 * size, so laid-out text and drawer items are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp", shadows = CopyingContextImpl.class)
public class LoginJobTest extends AgentJobs {

    @Test
    public void agentLogsInFromTheDrawerAndOut() throws Exception {
        startApp();
        login("ivanov", "agent123");
        assertEquals(main.getString(R.string.balance), main.head.getLabel());
        // After login the balance screen shows the purse number 1 and a zero balance, written with
        // the comma decimal separator.
        assertTrue(screen(main).contains(main.getString(R.string.purse_number) + " 1\n0,0\n"));
        // Only the logout item is offered while signed in, and the login item comes back only once
        // the session is dropped.
        assertNotNull(item("Выход"));
        assertNull(item("Вход"));

        drawer("Выход");
        assertEquals(main.getString(R.string.start), main.head.getLabel());
        // Storage.user() is the shared user that the app reads, so logging out must clear its
        // authorised state and not just change the screen.
        assertFalse(Storage.user().isAuthorised());
        assertNotNull(item("Вход"));
        assertNull(item(main.getString(R.string.balance)));

        // the next login dialog offers the login; the password is neither kept nor refilled
        drawer("Вход");
        assertEquals("ivanov", ((EditText) dialog().findViewById(R.id.et_login)).getText().toString());
        assertEquals("", ((EditText) dialog().findViewById(R.id.et_password)).getText().toString());
        // The password must be absent from the "global" preferences as well as from the dialog's
        // field.
        assertFalse(main.getSharedPreferences("global", 0).contains("password"));
    }

    @Test
    public void wrongPasswordAndNonAgentAreRefused() throws Exception {
        startApp();
        login("ivanov", "agent124");
        assertEquals(main.getString(R.string.wrong_login_password), message());
        login("sidorov", "buyer789");
        // A correct login of a user who is not an agent is refused with its own message, and
        // neither refusal leaves the user authorised.
        assertEquals(main.getString(R.string.no_agent_message), message());
        assertFalse(Storage.user().isAuthorised());
        assertNotNull(item("Вход"));
    }

    @Test
    public void expiredKeyBringsTheLoginDialogBack() throws Exception {
        // The host is started by hand so that the preferences file can be written before startApp
        // brings the app up.
        host = AppHost.start();
        // an agent's session saved on an earlier run, which the server no longer knows
        File prefs = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.welrovex.terminal-dataDir").toFile(),
                "shared_prefs/user.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<string name=\"id\">1</string>\n<string name=\"key\">expired</string>\n</map>\n").getBytes(StandardCharsets.UTF_8));
        startApp();
        assertNotNull(dialog().findViewById(R.id.et_login));

        signIn("ivanov", "agent123");
        assertNull(dialog());
        assertTrue(Storage.user().isAuthorised());
        // A successful sign-in replaces the saved key rather than keeping the expired one.
        assertNotEquals("expired", Storage.user().key);
        assertEquals(main.getString(R.string.balance), main.head.getLabel());
        assertNotNull(item("Выход"));

        // the server forgets the session again (a restart): the next signed request asks once more
        int port = host.server.port();
        host.server.stop();
        RealtyServer restarted = RealtyServer.start(port);
        try {
            main.head.findViewById(R.id.ib_head_update).performClick(); // the balance screen's refresh
            work();
            assertNotNull(dialog().findViewById(R.id.et_login));
        } finally {
            // Stops the restarted server even when an assertion above fails, so its port is
            // released.
            restarted.stop();
        }
    }
}
