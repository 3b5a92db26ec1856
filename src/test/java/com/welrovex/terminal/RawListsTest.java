/*
 * Checks the raw lists shipped in res/raw against the readers that parse them, under a plain
 * Application so the app's own startup never runs. lines() counts a resource's physical lines, and
 * read() or the one-argument FieldsDescriptor constructor parse it. Comparing the two counts
 * exposes any line the parser skips or any duplicate key that merges entries. Further tests look
 * up entries the code names by label, load the street codes into the database and count them per
 * district, and build the address block, waiting until its clustered selectors enable.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Looper;

import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.field.FieldClusteredSelector;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.field.TextFieldFactory;
import com.welrovex.terminal.util.FieldsDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shipped raw lists read by the readers the screens use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RawListsTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private List<String> lines(int id) throws IOException {
        // readLine strips line endings, and a final newline adds no empty line, so the count
        // equals the number of entries.
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.openRawResource(id), StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; )
            lines.add(line);
        return lines;
    }

    /**
     * Swap flips which side of the separator becomes the key: with true, region_codes is looked up
     * by its label and yields "2".
     */
    private FieldsDescriptor read(int id, String separator, boolean swap) {
        return new FieldsDescriptor(res.openRawResource(id), separator, swap);
    }

    /** FieldsDescriptor stops at a line without its separator and keeps one entry a key: each list reads whole. */
    @Test
    public void everyListReadsToItsLastLine() throws IOException {
        // Each row holds a resource id, a separator and a swap flag. category_descriptor is read
        // both ways, since a duplicate key in either direction would drop the size below the line
        // count.
        Object[][] lists = {
                {R.raw.category_codes, " ", false}, {R.raw.category_descriptor, ":", false},
                {R.raw.category_descriptor, ":", true}, {R.raw.category_descriptor_add_objects, ":", false},
                {R.raw.category_descriptor_depended, ":", false}, {R.raw.category_descriptor_named, ":", false},
                {R.raw.region_codes, "#", true}, {R.raw.house_type_codes, "#", true},
                {R.raw.country_type_property_codes, "#", true}};
        for (Object[] list : lists) {
            int id = (Integer) list[0];
            // The resource's entry name is the assertion message, so a failure names the list.
            assertEquals(res.getResourceEntryName(id), lines(id).size(), read(id, (String) list[1], (Boolean) list[2]).size());
        }
        // Lists read with the one-argument constructor, in the reader's default format.
        int[] labelled = {R.raw.radius_codes, R.raw.floor_codes, R.raw.period_codes, R.raw.country_object_type_codes,
                R.raw.commercial_object_type_codes, R.raw.new_period_codes, R.raw.sort_flats_codes, R.raw.sort_new_codes,
                R.raw.sort_foreign_codes, R.raw.sort_room_codes, R.raw.sort_commercial_codes, R.raw.sort_country_codes,
                R.raw.sort_rent_codes, R.raw.foreign_object_type_codes, R.raw.country_codes};
        for (int id : labelled)
            assertEquals(res.getResourceEntryName(id), lines(id).size(), new FieldsDescriptor(res.openRawResource(id)).size());
    }

    /** The entries the code picks by their text, and a category code for every category it sends. */
    @Test
    public void entriesTheCodeNamesArePresent() {
        // Swapped, so the labels become keys and containsKey checks them by text.
        FieldsDescriptor types = read(R.raw.category_descriptor, ":", true);
        for (String label : new String[]{"Квартиры", "Новостройки", "Жилая аренда"})
            assertTrue(label, types.containsKey(label));
        FieldsDescriptor codes = read(R.raw.category_codes, " ", false);
        // Iterating the unswapped descriptor yields its keys; each category in both descriptors
        // needs a non-empty entry in category_codes.
        for (String category : read(R.raw.category_descriptor, ":", false))
            assertNotEquals(category, "", codes.getDescription(category));
        for (String category : read(R.raw.category_descriptor_add_objects, ":", false))
            assertNotEquals(category, "", codes.getDescription(category));
        // SearchParams shows the admin centres of cluster "2" first and selects this region
        assertEquals("2", read(R.raw.region_codes, "#", true).get("Санкт-Петербург адм.ц."));
        // period_codes must keep the entry for no time limit.
        assertTrue(new FieldsDescriptor(res.openRawResource(R.raw.period_codes)).containsKey("без ограничений"));
        // Each of these sort lists needs a price entry; the commercial list, checked next, uses a
        // different label.
        for (int id : new int[]{R.raw.sort_flats_codes, R.raw.sort_new_codes, R.raw.sort_foreign_codes,
                R.raw.sort_room_codes, R.raw.sort_country_codes, R.raw.sort_rent_codes})
            assertTrue(res.getResourceEntryName(id), new FieldsDescriptor(res.openRawResource(id)).containsKey("цена"));
        assertTrue(new FieldsDescriptor(res.openRawResource(R.raw.sort_commercial_codes)).containsKey("цена аренды"));
    }

    /** One bad line rolls every street back for good: all load, into the districts the district list names. */
    @Test
    public void streetsLoadIntoEveryDistrict() throws IOException {
        // DBAdapter runs against the test application; it is opened before loading and closed
        // after the streets are read back.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // Because one bad line rolls back every street, a total equal to the line count proves the
        // whole load went through.
        db.initializeStreetsFromRaw(res.openRawResource(R.raw.street_codes));
        Map<String, Map<String, String>> streets = db.getStreets();
        db.close();
        // Streets arrive grouped by district, so the total is summed over all groups.
        int count = 0;
        for (Map<String, String> district : streets.values())
            count += district.size();
        assertEquals(lines(R.raw.street_codes).size(), count);
        // The first "#"-separated field of each district line must be a district key among the
        // loaded streets.
        for (String line : lines(R.raw.regdeptdist_codes))
            assertTrue(line, streets.containsKey(line.split("#")[0]));
    }

    /** address_block makes the fields EditActivity binds; its lists chain region, admin centre, districts, stations. */
    @Test
    public void addressBlockChainsItsLists() throws InterruptedException {
        // A bare Activity hosts the fields, so the app's own screens are not involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextFieldFactory factory = new TextFieldFactory("address_block", activity);
        // Exhausting the factory creates every field, so getCreated can then find each one by
        // name.
        while (factory.hasNext())
            factory.next();
        FieldSelector region = (FieldSelector) factory.getCreated("reg");
        FieldClusteredSelector adminCenter = (FieldClusteredSelector) factory.getCreated("dept");
        FieldClusteredSelector district = (FieldClusteredSelector) factory.getCreated("dist");
        FieldClusteredSelector station = (FieldClusteredSelector) factory.getCreated("station");
        assertTrue(factory.getCreated("street") instanceof FieldClusteredSelector);
        // A ten-second deadline keeps the wait from hanging if the lists never enable.
        long end = System.currentTimeMillis() + 10000;
        do {
            // the clustered lists load in background threads and arrive through the main looper
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The chain is reapplied on each pass because a list may arrive after an earlier
            // setCluster: the region's value feeds the admin centre, whose value feeds districts
            // and stations.
            adminCenter.setCluster(region.getValue());
            adminCenter.setSelection("Санкт-Петербург г.");
            district.setCluster(adminCenter.getValue());
            station.setCluster(adminCenter.getValue());
        } while (!(district.findViewById(R.id.sp).isEnabled() && station.findViewById(R.id.sp).isEnabled())
                && System.currentTimeMillis() < end);
        // "2" turns the labels to district and metro
        assertEquals("2", adminCenter.getValue());
        // Enabled spinners show that both lists loaded for that cluster.
        assertTrue(district.findViewById(R.id.sp).isEnabled());
        assertTrue(station.findViewById(R.id.sp).isEnabled());
    }
}
