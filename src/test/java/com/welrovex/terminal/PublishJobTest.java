/*
 * Robolectric tests of advertising an agent's flat from its card. editions opens the card's
 * advertise list and stores it, form taps an edition by name and follows the form it starts, and
 * send presses that form's send button. The first test publishes, edits and removes an ad on the
 * free edition. After each step it passes the form's result back with returned, so the list shows
 * the current ad count. The second test checks that the blank footer opens nothing and that paid
 * editions are refused at a zero balance. It also checks that an empty required text keeps the
 * form from sending.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.holder.Edition;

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
public class PublishJobTest extends ObjectJobs {
    /**
     * Set by editions() and read by form and tapFooter, so a test must call editions first.
     */
    private Activity editions;

    /** The editions of the object with that address, from the advertise button of its card. */
    private void editions(String headline) throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity card = card("Квартиры", headline);
        card.findViewById(R.id.b_realty_view_adver).performClick();
        editions = host.follow(card);
        work();
    }

    private Activity form(String edition) throws Exception {
        ListView list = (ListView) editions.findViewById(R.id.lv_editions_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Edition && edition.equals(((Edition) list.getItemAtPosition(i)).name))
                tapItem(list, list.getItemAtPosition(i));
        Activity form = host.follow(editions);
        work();
        return form;
    }

    private void send(Activity form) {
        form.findViewById(R.id.b_publish_form_send).performClick();
        work();
    }

    /** A finger's tap on the list's footer, the blank space below its last row. */
    private void tapFooter() {
        ListView list = (ListView) editions.findViewById(R.id.lv_editions_list);
        // The footer is a list row too, so the last child is the footer only when the last adapter
        // position is visible, which the next line asserts.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the footer's centre make a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 200 ms let any click the list posts after the tap run before the checks.
        host.advance(200);
        work();
    }

    private static FieldEditText text(Activity form) {
        // Child 3 of the form's element list is the ad text field used by both tests.
        return (FieldEditText) ((ViewGroup) form.findViewById(R.id.ll_publish_form_elements)).getChildAt(3);
    }

    @Test
    public void adIsPublishedEditedAndRemovedFromTheObjectCard() throws Exception {
        editions("Невский пр., д. 85");
        Activity form = form("Сайт агентства");
        assertTrue(screen(form).contains("Светлая квартира в центре, окна во двор."));
        assertTrue(screen(form).contains("Стоимость: ")); // the reply's alert under the fields
        ((ViewGroup) form.findViewById(R.id.ll_field_photo)).getChildAt(0).performClick(); // the main photo
        send(form);
        // The publish reply is shown as a message, and the form's result only reaches the list
        // through returned.
        assertEquals(form.getString(R.string.ad_published), message());
        returned(form, editions);
        // The edition row now counts one ad and offers to edit it.
        assertTrue(screen(editions).contains("Подано объявлений: 1\n" + form.getString(R.string.edit)));

        form = form("Сайт агентства");
        assertTrue(screen(form).contains("Редактирование: Сайт агентства"));
        // The edited text must come back when the same edition is opened again.
        text(form).setValue("Продаётся светлая квартира.");
        send(form);
        assertEquals(form.getString(R.string.ad_edited), message());
        returned(form, editions);
        form = form("Сайт агентства");
        assertTrue(screen(form).contains("Продаётся светлая квартира."));

        form.findViewById(R.id.ib_publish_form_remove).performClick();
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        assertEquals(form.getString(R.string.ad_removed), message());
        returned(form, editions);
        // With the ad removed, the edit label is gone from the list.
        assertFalse(screen(editions).contains(form.getString(R.string.edit)));
    }

    @Test
    public void paidEditionsRefusedWhileTheBalanceIsShortAndAnEmptyRequiredFieldIsNotSent() throws Exception {
        editions("Невский пр., д. 85");
        // The balance is zero, so every edition with a price must be refused.
        assertTrue(screen(editions).contains("Баланс: 0,0 руб"));
        tapFooter(); // the blank space under the last edition
        assertNull(shadowOf(editions).getNextStartedActivity());
        // This online edition is refused straight away with the no-money toast, and nothing
        // starts.
        form("Портал объявлений"); // 150 a day, internet
        assertEquals(editions.getString(R.string.no_money), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editions).getNextStartedActivity());
        ShadowToast.reset();
        // A printed edition first asks for a date, and the refusal comes only once a date is
        // chosen.
        form("Газета «Из рук в руки»"); // 400, printed: a date first
        ViewGroup dates = (ViewGroup) dialog().findViewById(R.id.ll_dialog_publications_base);
        // The last child of the date list is picked.
        dates.getChildAt(dates.getChildCount() - 1).performClick();
        assertEquals(editions.getString(R.string.no_money), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editions).getNextStartedActivity());

        Activity form = form("Сайт агентства"); // free
        ((ViewGroup) form.findViewById(R.id.ll_field_photo)).getChildAt(0).performClick();
        // Clearing the required text field is meant to stop sending.
        text(form).setValue("");
        send(form);
        // The toast shows the field's own error message, no dialog opens and the form stays open.
        assertEquals(text(form).errorMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertFalse(form.isFinishing());
        // The free edition's row still counts zero ads.
        assertTrue(screen(editions).contains("Сайт агентства\n0\n"));
    }
}
