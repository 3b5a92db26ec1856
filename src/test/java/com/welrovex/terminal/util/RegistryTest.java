package com.welrovex.terminal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welrovex.terminal.R;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shipped raw/platforms read by Registry, as EMLSApp and ContentService read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistryTest {

    @Before
    public void readShippedFile() {
        // reset returns false when reading fails, and the stored exception becomes the failure
        // message.
        boolean read = Registry.reset(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.platforms));
        assertTrue(String.valueOf(Registry.getNoInitException()), read);
    }

    /** Every key the code reads resolves on production, numbers parse, switches read as words. */
    @Test
    public void productionResolvesEveryKeyTheCodeReads() {
        // true only for a platform the file declares; an unknown one returns false.
        assertTrue(Registry.switchPlatform("production"));
        for (String key : new String[]{"public_key", "metrica_key", "flurry_key"})
            assertNotNull(key, Registry.get(key));
        for (String key : new String[]{"connection_timeout", "read_timeout", "max_photo_width", "max_photo_height",
                "location_actual", "search_history_length", "nearest_try_time", "loading_portions"})
            assertNotNull(key, Registry.getI(key));
        // The portion count must be positive, not just present.
        assertTrue(Registry.getI("loading_portions") > 0);
        assertTrue(Registry.getL("clear_cache_date") > 0);
        for (String key : new String[]{"error_log", "debug_log", "info_log", "asserts", "metrica", "flurry_sessions",
                "yandex_sessions", "request_delay", "error_reporting", "image_cache_log", "check_streets", "dev",
                "lottery", "settings_available", "show_id", "show_mobile_attention"})
            assertNotNull(key, Registry.getB(key));
        // paths are appended to the hosts as they are
        assertTrue(Registry.get("host").endsWith("/"));
        assertTrue(Registry.get("claim_host").endsWith("/"));
        // Authorizer compares it with Utils.generateMd5 of the typed password
        assertTrue(Registry.get("root_password").matches("[0-9a-f]{32}"));
        // the hidden settings and the lottery stay off
        assertFalse(Registry.optB("settings_available"));
        assertFalse(Registry.optB("lottery"));
    }

    /** A platform's "." cell and an unknown platform read default; a switch drops cached switches. */
    @Test
    public void platformsFallBackToDefault() {
        // develop turns debug_log on and production turns it off, which fails if a switch keeps
        // cached switches. host matches across platforms because both read the default.
        assertTrue(Registry.switchPlatform("develop"));
        assertTrue(Registry.optB("debug_log"));
        String host = Registry.get("host");
        assertTrue(Registry.switchPlatform("production"));
        assertFalse(Registry.optB("debug_log"));
        assertEquals(host, Registry.get("host"));
        // An unknown platform leaves the current one as "default", still reading default values.
        assertFalse(Registry.switchPlatform("staging"));
        assertEquals("default", Registry.gGet(Registry.CURRENT_PLATFORM_KEY));
        assertEquals(host, Registry.get("host"));
        assertNull(Registry.get("no_such_key"));
        // A missing key gives null from get and getD; optD gives the fallback.
        assertNull(Registry.getD("no_such_key"));
        assertEquals(1.5, Registry.optD("no_such_key", 1.5), 0);
    }

    /** A file without the declaration line reads as a registry with no keys. */
    @Test
    public void emptyFileReadsNoKeys() {
        // An empty stream still counts as a successful read, with no platforms and no keys.
        assertTrue(Registry.reset(new ByteArrayInputStream(new byte[0])));
        assertNull(Registry.get("host"));
        assertFalse(Registry.switchPlatform("production"));
        assertNull(Registry.get("host"));
    }
}
