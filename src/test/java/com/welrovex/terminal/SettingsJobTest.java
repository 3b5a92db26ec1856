/*
 * Tests the hidden settings screen and the registry flags that put settings and the lottery in the
 * drawer and have the splash offer the lottery. registry() appends flag lines to the registry
 * edits file in the app's data directory before the app starts, and login() drives the drawer's
 * login dialog; login() is static and package-visible so other tests can reuse it. field() finds a
 * settings input by its field name. Each test creates its host first, and the @After stops it.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.terminal.activity.LotteryActivity;
import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.activity.SettingsActivity;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class SettingsJobTest {
    /**
     * Set at the start of each test; stop() uses it without a null check.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** Registry values as the hidden settings keep them, set before the app starts. */
    private static void registry(String... keyValues) throws IOException {
        // The temp directory the app's data directory is taken from, so files written here are
        // read by the app as its own.
        File edits = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.welrovex.terminal-dataDir").toFile(),
                "files/registry_edited.rgt");
        // Arguments come in key, value pairs, so an odd count fails on keyValues[i + 1]. APPEND
        // without CREATE needs the file to exist, and both callers call this after
        // AppHost.start().
        for (int i = 0; i < keyValues.length; i += 2)
            Files.write(edits.toPath(), ("production   " + keyValues[i] + "   " + keyValues[i + 1] + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
    }

    /** Logs in from the drawer's "Вход" as a user types it. */
    static void login(AppHost host, MainActivity main, String login, String password) throws Exception {
        // The login entry is found by its label text, not by a string resource.
        FeedbackJobTest.drawer(host, main, "Вход");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_login)).setText(login);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        // Submits the dialog; settle lets the check and anything it starts finish.
        dialog.findViewById(R.id.b_main).performClick();
        host.settle();
    }

    /**
     * Every child of the settings list is cast to Field; null is returned when no field has that
     * name.
     */
    private static EditText field(Activity settings, String key) {
        ViewGroup fields = (ViewGroup) settings.findViewById(R.id.ll_settings_base);
        for (int i = 0; i < fields.getChildCount(); i++)
            if (key.equals(((Field) fields.getChildAt(i)).getName()))
                return (EditText) fields.getChildAt(i).findViewById(R.id.et_field);
        return null;
    }

    @Test
    public void theRootPasswordOpensTheHiddenSettings() throws Exception {
        host = AppHost.start();
        MainActivity main = host.startApp();
        // The root login is expected to start the settings screen rather than sign in.
        login(host, main, "settings", "root-h6-2026");
        // Takes the activity the login started.
        Activity settings = host.follow(main);
        host.settle();
        assertTrue(settings instanceof SettingsActivity);
        // The read_timeout default, 15000, is shown before any edit.
        assertTrue(AppHost.text(settings.getWindow().getDecorView()).contains("READ_TIMEOUT\n15000"));
        assertTrue(((TextView) settings.findViewById(R.id.tv_settings_version)).getText().toString().startsWith("Версия 1.0 (1)"));

        // With no recorded errors the error button only shows a toast.
        settings.findViewById(R.id.b_settings_error).performClick();
        assertEquals("Ошибок нет", ShadowToast.getTextOfLatestToast());
        // The test push must post exactly one notification.
        settings.findViewById(R.id.b_settings_test_push).performClick();
        host.idle();
        assertEquals(1, shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Apply must update Registry in memory and persist the edit to registry_edited.rgt.
        field(settings, "read_timeout").setText("20000");
        settings.findViewById(R.id.b_settings_apply).performClick();
        assertEquals("20000", Registry.get("read_timeout"));
        // (?s) lets .* span newlines, so the key and value may sit on any line of the file.
        assertTrue(new String(Files.readAllBytes(new File(settings.getFilesDir(), "registry_edited.rgt").toPath()),
                StandardCharsets.UTF_8).matches("(?s).*read_timeout\\s+20000.*"));
        // Clear restores the default both in Registry and in the shown field.
        settings.findViewById(R.id.b_settings_clear).performClick();
        assertEquals("15000", Registry.get("read_timeout"));
        assertEquals("15000", field(settings, "read_timeout").getText().toString());
    }

    @Test
    public void aWrongRootPasswordKeepsTheSettingsClosed() throws Exception {
        host = AppHost.start();
        MainActivity main = host.startApp();
        // Before any login the drawer has no settings entry, so drawer returns null.
        assertNull(FeedbackJobTest.drawer(host, main, R.string.settings));
        login(host, main, "settings", "root-h6-2025");
        // A wrong password starts no screen and shows the wrong-password message instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_message);
        assertEquals(main.getString(R.string.wrong_login_password), message.getText().toString());
    }

    @Test
    public void theFlagsPutSettingsAndLotteryInTheDrawer() throws Exception {
        host = AppHost.start();
        // Written after AppHost.start() and before startApp(), so the app reads both flags when it
        // starts.
        registry("settings_available", "on", "lottery", "on");
        // the lottery offer on the splash was answered at an earlier start
        Files.write(new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.welrovex.terminal-dataDir").toFile(),
                "shared_prefs/global.xml").toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "<boolean name=\"show_lottery_dialog\" value=\"false\" />\n</map>\n").getBytes(StandardCharsets.UTF_8));
        MainActivity main = host.startApp();
        assertTrue(FeedbackJobTest.drawer(host, main, R.string.settings) instanceof SettingsActivity);
        // Returns to the main screen so the drawer can be used again.
        host.back();

        Activity lottery = FeedbackJobTest.drawer(host, main, R.string.lottery);
        assertTrue(lottery instanceof LotteryActivity);
        String url = shadowOf((WebView) lottery.findViewById(R.id.wv_lottery)).getLastLoadedUrl();
        // The WebView loads the server's lottery page with the user's lottery uid as its query.
        assertEquals(host.server.url() + "lottery/?uid=" + Storage.lotteryUid(), url);
        // Fetches the page from the test server; the page is expected to echo the uid.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains(Storage.lotteryUid()));
        }
        // An empty uid would make the contains check above pass trivially.
        assertFalse(Storage.lotteryUid().isEmpty());
    }

    @Test
    public void theSplashOffersTheLotteryAndYesOpensItOverTheMainScreen() throws Exception {
        host = AppHost.start();
        registry("lottery", "on");
        // Starts from the splash, which is where the offer is shown.
        Activity splash = host.launch();
        host.advance(20);
        host.advance(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        assertEquals(splash.getString(R.string.lottery_offer_message),
                ((TextView) offer.findViewById(R.id.tv_yes_no_message)).getText().toString());
        // Answering yes should start two screens and finish the splash.
        offer.findViewById(R.id.b_yes_no_yes).performClick();
        host.idle();
        // the last started is on top: the lottery over the main screen, and no more
        assertEquals(LotteryActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A third null result proves no other screen was started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        // The answer is stored, so the offer is not shown on the next start;
        // theFlagsPutSettingsAndLotteryInTheDrawer writes the same value to skip it.
        assertFalse(splash.getSharedPreferences("global", 0).getBoolean("show_lottery_dialog", true));
    }
}
