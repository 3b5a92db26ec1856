/*
 * Robolectric tests of the object card and of the screens reached from it or beside it, on a fixed
 * 360 by 780 dp screen. A test starts the app, then opens a card through openCard (search, a tap
 * on a row) or opens a drawer screen. It then checks the screen text, the intents started, the
 * clipboard, realty.db through DBAdapter, and the requests the test server recorded. Time moves
 * only by hand. work steps the host 20 ms at a time while services still run, then allows 300 ms
 * more, and until polls a condition in 50 ms steps. page picks the page in view, because the
 * card's pager also keeps neighbouring pages as children.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.activity.AdActivity;
import com.welrovex.terminal.activity.ClaimActivity;
import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.activity.MapViewActivity;
import com.welrovex.terminal.activity.PhotoGalleryActivity;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.holder.RealtyObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The object card and what a user reaches from it or beside it: photos, favourites, complaint, recent searches, agents. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class ObjectCardJobTest extends AgentJobs {

    /** Runs the started services and lets the app settle, a frame at a time. */
    @Override
    void work() {
        // The loop ends only after a pass in which runServices reports none, so a service started
        // by another service's result is drained too.
        do {
            host.advance(20);
        } while (host.runServices() > 0);
        // Without these 300 ms the card's delayed layout has not run, and its views are not yet on
        // screen.
        host.advance(300); // the card's delayed drawing
    }

    /** Lets frames and services run until the screen shows what the test waits for; bounded. */
    private void until(BooleanSupplier shown) {
        // The wait is bounded at 200 steps of 50 ms, which is 10 seconds of host time. It returns
        // quietly on a timeout and leaves the failure to the assertion that follows it.
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            host.advance(50);
            host.runServices();
        }
    }

    /** Searches flats and taps the result at the position; the list is by price, so 3 is Невский пр., д. 85 with two photos. */
    private RealtyViewActivity openCard(int position) throws Exception {
        drawer(R.string.search);
        main.findViewById(R.id.b_search_find).performClick();
        work();
        ListView list = (ListView) main.findViewById(R.id.lv_objects_objects);
        ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0).performClick();
        // The tap on the row starts the card from main, and follow hands back that newly started
        // activity.
        final RealtyViewActivity card = (RealtyViewActivity) host.follow(main);
        // The card fills in only after its data arrives. The price heading proves the full info is
        // drawn, and work then lets the delayed drawing finish.
        until(() -> screen(card).contains("ЦЕНА"));
        work();
        return card;
    }

    /** The page the card's pager shows. */
    private static View page(RealtyViewActivity card) {
        // A child whose left edge equals the scroll offset is the page in view. A mid-scroll
        // position matches no child and gives null.
        ViewPager pager = (ViewPager) card.findViewById(R.id.vp_realty_view);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        return null;
    }

    @Test
    public void cardShowsFullInfoPhotosInTheGalleryAndSwipesToTheNextObject() throws Exception {
        startApp();
        RealtyViewActivity card = openCard(3);
        // Once the search and the full info are done, no service should still be running.
        assertEquals(0, host.servicesRunning()); // the search and the full info, once done, stop the service
        String shown = screen(card);
        assertTrue(shown, shown.contains("Невский пр., д. 85") && shown.contains("АДРЕС") && shown.contains("1/2"));

        // The inner photo pager reuses the outer pager's id, so the lookup starts from the page
        // and not from the activity, which would find the outer one first.
        ViewPager photos = (ViewPager) page(card).findViewById(R.id.vp_realty_view);
        assertEquals(2, photos.getAdapter().getCount());
        photos.getChildAt(0).performClick();
        // the robolectric network is mobile: the app asks before a large image
        ShadowDialog.getLatestDialog().findViewById(R.id.b_yes_no_yes).performClick();
        Activity gallery = host.follow(card);
        until(() -> screen(gallery).contains(" из 2)"));
        assertTrue(gallery instanceof PhotoGalleryActivity);
        assertTrue(screen(gallery), screen(gallery).contains("Фотографии (1 из 2)"));
        ViewPager pages = (ViewPager) gallery.findViewById(R.id.vp_gallery);
        until(() -> ((android.widget.ImageView) pages.getChildAt(0)).getDrawable() != null); // ElGreco loads off the main thread
        assertNotNull(((android.widget.ImageView) pages.getChildAt(0)).getDrawable());
        // Moving to index 1 should retitle the gallery as the second of two photos.
        pages.setCurrentItem(1);
        work();
        assertTrue(screen(gallery), screen(gallery).contains("Фотографии (2 из 2)"));
        host.back();
        work();
        assertEquals(1, photos.getCurrentItem()); // the gallery's index came back by broadcast

        // The next button advances the card's outer pager from object 3 to object 4.
        page(card).findViewById(R.id.ib_realti_view_next).performClick();
        work();
        // the host draws nothing, so the pager's smooth scroll never ends: the selected page is what moved
        assertEquals(4, ((ViewPager) card.findViewById(R.id.vp_realty_view)).getCurrentItem());
    }

    @Test
    public void cardDialsSharesShowsTheMapAndOpensTheBanner() throws Exception {
        startApp();
        RealtyViewActivity card = openCard(3);
        View page = page(card);

        page.findViewById(R.id.b_realty_view_call).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        // The call button starts a dial intent carrying the agent's number.
        assertEquals("tel:+78125550101", dial.getDataString());

        page.findViewById(R.id.ib_realty_view_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying the share link yields the server's base URL followed by the object's path, which
        // uses object id 1.
        assertEquals(host.server.url() + "o/flats/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.b_realty_view_map).performClick();
        Intent map = shadowOf(card).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        // The 1e-9 delta allows for double rounding, and a missing extra would give the default 0
        // and fail.
        assertEquals(59.9311, map.getDoubleExtra("lat", 0), 1e-9);

        page.findViewById(R.id.iv_realty_view_banner).performClick();
        work();
        Activity ad = host.follow(card);
        work();
        assertTrue(ad instanceof AdActivity);
        // received("banner") lists the requests the server logged on that path, and exactly one
        // means the counter is pinged once.
        assertEquals(1, host.server.received("banner").size()); // the counter ping
        ad.findViewById(R.id.b_ad_call).performClick();
        assertTrue(shadowOf(ad).getNextStartedActivity().getDataString().startsWith("tel:+7"));
    }

    @Test
    public void complaintWithAnEmptyFieldIsNotSentAndAFilledOneReachesClaimHost() throws Exception {
        startApp();
        RealtyViewActivity card = openCard(3);
        page(card).findViewById(R.id.b_realty_view_claim).performClick();
        ClaimActivity claim = (ClaimActivity) host.follow(card);
        work();

        // Sending with no fields filled must send nothing and keep the complaint screen open.
        claim.findViewById(R.id.b_claim_send).performClick();
        work();
        assertTrue(host.server.received("claim").isEmpty());
        assertFalse(claim.isFinishing());

        // Children of ll_claim_base are the claim's fields in order, and the value typed into
        // child 4 is the one that must arrive as the text parameter.
        ViewGroup fields = (ViewGroup) claim.findViewById(R.id.ll_claim_base);
        ((EditText) fields.getChildAt(0).findViewById(R.id.et_field)).setText("Олег");
        ((EditText) fields.getChildAt(4).findViewById(R.id.et_field)).setText("Объект уже продан");
        claim.findViewById(R.id.b_claim_send).performClick();
        work();
        List<Map<String, String>> sent = host.server.received("claim");
        assertEquals(1, sent.size());
        // idobject matches the object id seen in the card's share link.
        assertEquals("1", sent.get(0).get("idobject"));
        assertEquals("Объект уже продан", sent.get(0).get("text"));
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast());
        assertTrue(claim.isFinishing());
    }

    @Test
    public void favouriteFromTheCardIsListedKeptInRealtyDbAndRemoved() throws Exception {
        startApp();
        RealtyViewActivity card = openCard(3);
        page(card).findViewById(R.id.cb_realty_view_favorite).performClick();
        work();
        // what a restart reads: realty.db alone, with the short and the full data
        List<RealtyObject> stored = favourites();
        // One tap on the checkbox stores the object with both its short and its full JSON.
        assertEquals(1, stored.size());
        assertEquals("Светлая квартира в центре, окна во двор.", stored.get(0).sourceFull.getString("comment"));
        assertEquals("Невский пр., д. 85", stored.get(0).sourceShort.getString("headline"));

        host.back();
        work();
        drawer(R.string.favorites);
        assertTrue(screen(main), screen(main).contains("Невский пр., д. 85"));

        // The reopened card shows the object as a favourite, so a second tap on the checkbox
        // removes it.
        card = openCard(3);
        page(card).findViewById(R.id.cb_realty_view_favorite).performClick();
        work();
        assertTrue(favourites().isEmpty());
    }

    /** The favourites as realty.db holds them. */
    private List<RealtyObject> favourites() {
        // The database is closed in finally, so each read releases realty.db even if the query
        // throws.
        DBAdapter db = new DBAdapter(main);
        db.open();
        try {
            return db.getFavoriteObjects();
        } finally {
            db.close();
        }
    }

    @Test
    public void removedFavouritesCheckDropsAnObjectTheServerNoLongerShows() throws Exception {
        startApp();
        RealtyViewActivity card = openCard(1); // Приморская, object 3 of petrova
        page(card).findViewById(R.id.cb_realty_view_favorite).performClick();
        work();
        assertEquals(1, favourites().size());

        // the owner moves it to her archive
        String salt = "0123456789";
        // The password is MD5-hashed after the salt is prepended. A positive BigInteger formatted
        // with %032x keeps any leading zeros, so the result is always 32 hex digits.
        String digest = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((salt + "agent456").getBytes(StandardCharsets.UTF_8))));
        // The test logs in as petrova directly over HTTP, outside the app, and takes the session
        // key from the auth object of the reply's first element.
        String key = new JSONArray(call("POST", "v1.1/auth/", null, "login=petrova&salt=" + salt + "&password=" + digest))
                .getJSONObject(0).getJSONObject("auth").getString("key");
        // The key travels in the Authorization header, and the DELETE moves object 3, the
        // favourite just stored, out of the list the server shows.
        call("DELETE", "v1.1/flats?ID=3&archiveType=27", key, null);

        // the next start of the main screen asks the server
        host.back();
        work();
        // Relaunching goes through the splash screen, whose start of the main screen makes the
        // favourites check run.
        Activity splash = host.launch();
        work();
        // The extra second lets the splash move on to the main screen.
        host.advance(1000);
        // Android shows the new screen before its looper takes the server's answer; the host idles
        // between the lifecycle steps, so the answer waits until the screen is up
        synchronized (host.server) {
            main = (MainActivity) host.follow(splash);
        }
        work();
        until(() -> favourites().isEmpty()); // the database worker may start late on a loaded machine
        assertTrue(favourites().isEmpty());
    }

    /**
     * A raw request sent from the test, not through the app. The key goes in as the Authorization
     * header and the body as UTF-8 form data. HttpURLConnection throws from getInputStream on an
     * error status, so a refused call fails the test.
     */
    private String call(String method, String path, String key, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (key != null)
            connection.setRequestProperty("Authorization", key);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void recentSearchIsRenamedStarredAndRunAgain() throws Exception {
        startApp();
        drawer(R.string.search);
        main.findViewById(R.id.b_search_find).performClick();
        work();
        drawer(R.string.recent_searches);
        ListView list = (ListView) main.findViewById(R.id.lv_search_history_list);
        // Row 1 of the history is bound here and reused below, so the clicks act on the same view
        // the assertions read.
        View row = list.getAdapter().getView(1, null, list);

        // A tap on the name opens the rename dialog, and OK saves the typed name.
        row.findViewById(R.id.tv_search_history_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_edit_name_name)).setText("Квартиры до 10 млн");
        rename.findViewById(R.id.b_message_ok).performClick();
        row.findViewById(R.id.cb_search_history_favorite).performClick();
        list.getAdapter().getView(1, row, list); // a scroll rebinds the row before the database task runs
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.cb_search_history_favorite)).isChecked());
        work();

        // Opening the screen again reloads the rows, so the name and the star are checked as
        // stored rather than as shown.
        drawer(R.string.recent_searches); // read again from realty.db
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Квартиры до 10 млн", ((TextView) row.findViewById(R.id.tv_search_history_name)).getText().toString().trim());
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.cb_search_history_favorite)).isChecked());
        // The number shows how many results the saved search found, 12 here.
        assertEquals("12", ((TextView) row.findViewById(R.id.tv_search_history_number)).getText().toString());

        list.performItemClick(row, 1, 0);
        work();
        // Running the search again shows the first 10 of its 12 results.
        assertTrue(screen(main), screen(main).contains("Показано 10 из 12"));
    }

    @Test
    public void agentsAreListedAndATapDials() throws Exception {
        startApp();
        drawer(R.string.agents);
        ListView list = (ListView) main.findViewById(R.id.lv_agents);
        assertTrue(screen(main), screen(main).contains("Иванов"));
        // A tap on row 1 of the agents list starts a dial intent to that agent's phone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals("tel:+78125550101", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
