package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.welrovex.terminal.activity.MapViewActivity;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.external.RangeSeekBar;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.fragment.ExtensionMapFragment;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.util.Storage;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;

/** Search, results and load more, the map, nearest objects and lookup by EMLS id, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class SearchJobTest extends AgentJobs {

    @Before
    public void tapping() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a user taps
    }

    private void find() {
        main.findViewById(R.id.b_search_find).performClick();
        host.advance(20);
    }

    private String requested() {
        return shadowOf(host.app()).peekNextStartedService().getStringExtra("url");
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Field field(View root, String name) {
        if (root instanceof Field && name.equals(((Field) root).getName()))
            return (Field) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Field found = field(((ViewGroup) root).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String screen() {
        return AppHost.text(main.getWindow().getDecorView());
    }

    private String info() {
        return ((TextView) main.findViewById(R.id.tv_main_request_info)).getText().toString();
    }

    private static Set<String> ids(Parcelable[] ids) {
        Set<String> set = new HashSet<>();
        for (Parcelable id : ids)
            set.add(((Id) id).getBase() + "/" + ((Id) id).getId());
        return set;
    }

    @Test
    public void searchShowsFlatsLoadsMoreAndKeepsTheQuery() throws Exception {
        startApp();
        drawer(R.string.search);
        find(); // flats for sale, nothing narrowed, by price
        work();
        assertEquals("Показано 10 из 12", info());
        assertTrue(screen().contains("3 600 000 р."));

        ListView list = (ListView) main.findViewById(R.id.lv_objects_objects);
        for (int i = 0; i < 40 && shadowOf(host.app()).peekNextStartedService() == null; i++) {
            list.scrollListBy(150); // the user scrolls down to the end of the list
            host.advance(20);
        }
        assertTrue(requested().contains("page=2"));
        work();
        assertEquals("Показано 12", info());
        list.setSelection(11);
        host.advance(20);
        assertTrue(screen().contains("12 500 000 р."));
        ((ViewGroup) main.head.findViewById(R.id.ll_head_buttons)).getChildAt(1).performClick(); // the results on the map
        work();
        assertTrue(screen().contains("12 объектов"));

        drawer(R.string.recent_searches);
        String recent = screen();
        assertTrue(recent.contains("Квартиры: Санкт-Петербург адм.ц., Санкт-Петербург г."));
        assertTrue(recent.contains("12"));
    }

    @Test
    public void filtersLeftEmptyAreNotSentAndNoHitsShowEmptyState() throws Exception {
        startApp();
        drawer(R.string.search);
        View form = main.findViewById(R.id.ll_search_layouts);
        withText(field(form, "r"), "2").performClick(); // two rooms
        field(form, "dist").findViewById(R.id.tv_multy_selector_indication).performClick(); // two districts
        work();
        Dialog districts = ShadowDialog.getLatestDialog();
        ListView options = (ListView) districts.findViewById(R.id.lv_multi_select_list);
        for (int i = 0; i < options.getCount(); i++)
            if (Arrays.asList("Центральный", "Невский").contains(options.getItemAtPosition(i)))
                options.performItemClick(null, i, i);
        districts.findViewById(R.id.ib_multi_select_ok).performClick();
        find(); // price, areas, floor, house type, stations and streets left as they were
        String url = requested();
        assertTrue(url, url.contains("r2=1") && url.contains("dist[]=30") && url.contains("dist[]=26"));
        for (String left : new String[]{"pmin", "pmax", "samin", "samax", "slm", "skm", "floor", "ipoteka", "lift", "type", "radius", "tr[]", "street[]"})
            assertFalse(url, url.contains(left));
        work();
        assertEquals("Показано 2", info());

        main.findViewById(R.id.b_main_edit_question).performClick(); // back to the form, the query kept
        work();
        View price = ((ViewGroup) field(form, "p").findViewById(R.id.fl_rangebar_container)).getChildAt(0);
        touch(price, MotionEvent.ACTION_DOWN, price.getWidth() - 1, price.getHeight() / 2f); // the price's upper thumb
        touch(price, MotionEvent.ACTION_MOVE, 0, price.getHeight() / 2f);
        touch(price, MotionEvent.ACTION_UP, 0, price.getHeight() / 2f);
        find();
        url = requested();
        assertTrue(url, url.contains("pmax=0") && url.contains("dist[]=30") && !url.contains("pmin"));
        work();
        assertEquals("Показано 0", info());
        assertTrue(main.findViewById(R.id.rl_objects_empty).isShown());
        assertTrue(screen().contains(main.getString(R.string.empty_list)));
    }

    /** Picks the spinner's entry with that label, as a user's tap on it does. */
    private void select(Field field, String label) {
        Spinner spinner = (Spinner) field.findViewById(R.id.sp);
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i))))
                spinner.setSelection(i);
        host.advance(20);
    }

    @Test
    public void rentPriceRangeFollowsTheObjectTypeWithinTheSharedRentForm() throws Exception {
        startApp();
        drawer(R.string.search);
        View form = main.findViewById(R.id.ll_search_layouts);
        select(field(form, "Сделка"), "Аренда"); // flats for rent
        select(field(form, "Тип"), "Комнаты"); // rooms for rent: the same rent form
        RangeSeekBar<?> price = (RangeSeekBar<?>) ((ViewGroup) field(form, "p").findViewById(R.id.fl_rangebar_container)).getChildAt(0);
        assertEquals(20000, price.getAbsoluteMaxValue().intValue()); // not the flats' 60000
    }

    @Test
    public void serverErrorMessageReachesTheUser() throws Exception {
        startApp();
        drawer(R.string.search);
        // the form's query, with prices the server refuses
        Bundle query = new Bundle();
        query.putString("category", "flats");
        query.putString("request_params", "?pmin=9000&pmax=1000");
        query.putString("serialized_query", "sale\nflats\n");
        EMLSApp.broadcast('\u0004', query);
        work();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Минимальная цена больше максимальной",
                ((TextView) dialog.findViewById(R.id.tv_message_message)).getText().toString());
        dialog.findViewById(R.id.b_message_ok).performClick(); // OK leads back to the form
        work();
        assertEquals(main.getString(R.string.search), main.head.getLabel());
        assertTrue(main.findViewById(R.id.b_search_find).isShown());
    }

    @Test
    public void mapLoadsTheVisibleRegionsObjectsAndATapOpensThem() throws Exception {
        startApp();
        drawer(R.string.map_watch);
        ExtensionMapFragment mapFragment = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ExtensionMapFragment)
                mapFragment = (ExtensionMapFragment) f;
        GoogleMap map = mapFragment.getExtendedMap();
        // the camera rests on the city; a second later the map asks for what it sees
        host.advance(1000);
        assertTrue(host.waitFor(() -> shadowOf(host.app()).peekNextStartedService() != null, 5000));
        assertTrue(requested().contains("place=map"));
        work();

        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        Set<String> expected = new HashSet<>();
        JSONArray flats = ((JSONObject) get("v1.1/flats/?ios=1")).getJSONArray("items_for_map");
        for (int i = 0; i < flats.length(); i++) {
            JSONObject o = flats.getJSONObject(i);
            if (o.getDouble("latitude") >= seen.southwest.latitude && o.getDouble("latitude") <= seen.northeast.latitude
                    && o.getDouble("longitude") >= seen.southwest.longitude && o.getDouble("longitude") <= seen.northeast.longitude)
                expected.add("flats/" + o.getString("id"));
        }
        Set<String> shown = new HashSet<>();
        for (Marker m : map.getMarkers())
            shown.add(((RealtyObject) m.getData()).id.getBase() + "/" + ((RealtyObject) m.getData()).id.getId());
        assertTrue(expected.size() >= 2);
        assertEquals(expected, shown);
        assertTrue(screen().contains(expected.size() + " объект"));

        Marker marker = map.getMarkers().get(0);
        FrameLayout mapView = (FrameLayout) ((ViewGroup) mapFragment.getView().findViewById(R.id.rl_map_base)).getChildAt(0);
        android.graphics.Point at = map.getProjection().toScreenLocation(marker.getPosition());
        touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(mapView, MotionEvent.ACTION_UP, at.x, at.y);
        work();
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        window.performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(RealtyViewActivity.class.getName(), card.getComponent().getClassName());
        RealtyObject tapped = marker.getData();
        assertTrue(ids(card.getParcelableArrayExtra("ids")).contains(tapped.id.getBase() + "/" + tapped.id.getId()));
    }

    @Test
    public void mapPannedAfterAWindowsPhotoCameInLoadsTheNewAreaAndItsTimerEndsWithTheApp() throws Exception {
        startApp();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        drawer(R.string.map_watch);
        GoogleMap map = ((ExtensionMapFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExtensionMapFragment).findFirst().get()).getExtendedMap();
        host.advance(1000);
        assertTrue(host.waitFor(() -> shadowOf(host.app()).peekNextStartedService() != null, 5000));
        work();
        RealtyObject withPhoto = null;
        for (Marker m : map.getMarkers())
            if (((RealtyObject) m.getData()).hasPhoto())
                withPhoto = m.getData();
        // the user zooms in on an object with a photo (the stand-in map takes no pinch), and the map loads that area
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(withPhoto.latitude, withPhoto.longitude), 13, 0, 0)));
        host.advance(1000);
        assertTrue(host.waitFor(() -> shadowOf(host.app()).peekNextStartedService() != null, 5000));
        work();
        FrameLayout mapArea = (FrameLayout) ((ViewGroup) main.findViewById(R.id.rl_map_base)).getChildAt(0);
        android.graphics.Point at = map.getProjection().toScreenLocation(new LatLng(withPhoto.latitude, withPhoto.longitude));
        synchronized (host.server) { // the photo comes from the server after the map has centred on the object
            touch(mapArea, MotionEvent.ACTION_DOWN, at.x, at.y);
            touch(mapArea, MotionEvent.ACTION_UP, at.x, at.y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: the camera's move is heard
        }
        work(); // the photo comes in and the open window is drawn again
        assertTrue(screen().contains(withPhoto.forMap.get("_address")));

        touch(mapArea, MotionEvent.ACTION_DOWN, 100, 100);
        touch(mapArea, MotionEvent.ACTION_MOVE, 200, 300);
        touch(mapArea, MotionEvent.ACTION_UP, 200, 300);
        host.advance(1000);
        assertTrue(host.waitFor(() -> shadowOf(host.app()).peekNextStartedService() != null, 3000));
        assertTrue(requested().contains("place=map"));

        // the user leaves the app: the map's camera timer ends with its screen
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertFalse(timers.isEmpty());
        host.back();
        for (Thread timer : timers) {
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void nearestListsTheObjectsAroundTheFixByGroup() throws Exception {
        // a new process: the location client an earlier test's app left in Storage listens to that app's LocationManager
        java.lang.reflect.Field instance = Storage.class.getDeclaredField("instance"), client = Storage.class.getDeclaredField("locationClient");
        instance.setAccessible(true);
        client.setAccessible(true);
        client.set(instance.get(null), null);
        startApp();
        ShadowLocationManager locations = shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        drawer(R.string.objects_nearest);
        assertTrue(screen().contains(main.getString(R.string.recognizing_coordinates)));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9311);
        fix.setLongitude(30.3609);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        work();
        withText(main.getWindow().getDecorView(), main.getString(R.string.all_objects_nearest)).performClick();
        work();
        String all = screen();
        assertTrue(all.contains("Квартиры") && all.contains("Невский пр., д. 85"));

        main.head.findViewById(R.id.tv_head_label).performClick(); // the group filter in the head
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Комнаты").performClick();
        work();
        String rooms = screen();
        assertTrue(rooms.contains("Садовая ул., д. 32"));
        assertFalse(rooms.contains("Невский пр., д. 85"));
    }

    @Test
    public void lookupByEmlsIdOpensTheObjectAndItsMapShowsIt() throws Exception {
        startApp();
        ((TextView) main.findViewById(R.id.et_start_emls_id)).setText("16");
        main.findViewById(R.id.b_start_find).performClick();
        work();
        Intent card = shadowOf(main).peekNextStartedActivity();
        assertEquals(RealtyViewActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(Set.of("flats/16"), ids(card.getParcelableArrayExtra("ids")));

        Activity view = host.follow(main);
        work();
        view.findViewById(R.id.b_realty_view_map).performClick();
        MapViewActivity mapView = (MapViewActivity) host.follow(view);
        work();
        ExtensionMapFragment mapFragment = (ExtensionMapFragment) mapView.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, mapFragment.getExtendedMap().getMarkers().size());
        assertEquals(59.94, mapFragment.getExtendedMap().getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(30.348, mapFragment.getExtendedMap().getMarkers().get(0).getPosition().longitude, 1e-6);
    }
}
