/*
 * Tests moving a flat object to the archive and back through its card, logged in as agent ivanov
 * via helpers inherited from ObjectJobs. The first test removes the object, checks that it leaves
 * the active list and appears in the archive list, then restores it past the object limit through
 * the confirm dialog and checks the server's active list. The second test checks that a card
 * opened from the archive swaps its restore button for the action buttons when the session is
 * re-authorized. Each step that starts background work is followed by work() before anything is
 * asserted.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.welrovex.terminal.app.EMLSApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp", shadows = CopyingContextImpl.class)
public class ArchiveJobTest extends ObjectJobs {

    @Test
    public void objectGoesToTheArchiveAndComesBackAfterTheConfirmStep() throws Exception {
        startApp();
        login("ivanov", "agent123"); // 8 active objects, limit 5
        Activity card = card("Квартиры", "Литейный пр., д. 50");
        card.findViewById(R.id.ib_realty_view_remove).performClick();
        // Removal needs Yes in the yes/no dialog; work() then lets the request and its toast
        // complete before the toast text is read.
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        assertEquals("Объект перемещён в архив", ShadowToast.getTextOfLatestToast());
        host.back();
        work();
        assertFalse(screen(main).contains("Литейный пр., д. 50"));
        main.findViewById(R.id.b_main_show_archive).performClick();
        work();
        // The archive list is read only after the host advances 300 ms, and every later archive
        // switch waits the same way before the screen is checked.
        host.advance(300);
        assertTrue(screen(main).contains("Литейный пр., д. 50"));

        card = card("Литейный пр., д. 50");
        card.findViewById(R.id.b_realty_view_take_back_archive).performClick();
        work();
        // With 8 active objects and a limit of 5, restoring asks first, and the question must say
        // the object goes over the limit.
        assertTrue(((TextView) dialog().findViewById(R.id.tv_yes_no_message)).getText().toString().contains("сверх лимита"));
        dialog().findViewById(R.id.b_yes_no_yes).performClick(); // over the limit: restore anyway
        work();
        assertEquals("Объект восстановлен", ShadowToast.getTextOfLatestToast());
        host.back();
        work();
        // The server's active list for agent 1 is read directly, so the restore is proven on the
        // server and not only on screen.
        assertTrue(((JSONObject) get("v1.1/flats/?agent=1")).toString().contains("Литейный пр., д. 50"));
        assertFalse(screen(main).contains("Литейный пр., д. 50")); // the archive list, reloaded
        // The same button switches back to the active list, where the restored object must now
        // appear.
        main.findViewById(R.id.b_main_show_archive).performClick();
        work();
        host.advance(300);
        assertTrue(screen(main).contains("Литейный пр., д. 50"));
    }

    @Test
    public void archivedCardDropsItsRestoreButtonWhenTheSessionEnds() throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity card = card("Квартиры", "Литейный пр., д. 50");
        card.findViewById(R.id.ib_realty_view_remove).performClick();
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        host.back();
        main.findViewById(R.id.b_main_show_archive).performClick();
        work();
        host.advance(300);
        card = card("Литейный пр., д. 50"); // the user's archived object, over the cabinet's archive
        assertTrue(card.findViewById(R.id.b_realty_view_take_back_archive).isShown());
        // Archived and owned by the user, the card shows only the restore button and hides the row
        // of action buttons.
        assertFalse(card.findViewById(R.id.ll_realti_view_action_buttons).isShown());

        EMLSApp.reAuthorize(); // the session ends while the card is open: the object is no longer the user's
        work();
        // Once work() has run the re-authorization, the card shows the ordinary action buttons in
        // place of the restore button.
        assertFalse(card.findViewById(R.id.b_realty_view_take_back_archive).isShown());
        assertTrue(card.findViewById(R.id.ll_realti_view_action_buttons).isShown());
        host.back();
        assertEquals(main.getString(R.string.start), main.head.getLabel()); // the main screen under the card left the cabinet
    }
}
