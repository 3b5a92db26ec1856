/*
 * Checks the agent's cabinet against the server. The drawer's flats item must show the active and
 * archive counts from the agent's stat reply. The flats screen must list the first active headline
 * and not the first archived one, and the reverse after the archive switch, whose button then
 * reads show active.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrovex.terminal.view.MineSideBarAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp", shadows = CopyingContextImpl.class)
public class CabinetJobTest extends AgentJobs {

    @Test
    public void cabinetShowsCountsAndOwnListsActiveAndArchived() throws Exception {
        startApp();
        login("ivanov", "agent123");
        JSONObject stat = getWrapped("v1.1/stat/agent/1", "stat_agent");
        MineSideBarAdapter.AdapterCat flats = item("Квартиры");
        assertEquals(stat.getString("flats-active"), flats.count);
        assertEquals(stat.getString("flats-archive"), flats.archive);
        String active = ((JSONObject) get("v1.1/flats/?agent=1")).getJSONArray("items").getJSONObject(0).getString("headline");
        // getJSONObject(0) throws if either list is empty, so both the active and the archived
        // list need at least one object.
        String archived = ((JSONObject) get("v1.1/flats/?agent=1&archive=1")).getJSONArray("items").getJSONObject(0).getString("headline");

        drawer("Квартиры");
        assertEquals("Квартиры", main.head.getLabel());
        assertTrue(screen(main).contains(active));
        assertFalse(screen(main).contains(archived));

        main.findViewById(R.id.b_main_show_archive).performClick();
        work();
        // After the switch, the first archived headline must be the line right after the button's
        // show-active label in the screen text.
        assertTrue(screen(main).contains(main.getString(R.string.show_active) + "\n" + archived));
        assertFalse(screen(main).contains(active));
    }
}
