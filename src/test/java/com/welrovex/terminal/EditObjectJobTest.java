/*
 * Tests the object add and edit form as agent ivanov, with real spinner selection switched on
 * before each test and off after it. addForm logs in, opens the add form through the drawer and
 * the limit question, and fills every required field but the house. The selectors named reg, dept,
 * dist and street take their last entry, and text fields take a phone number or 42. fields walks
 * the view tree to collect Field views, fill sets a named text field, and send taps the
 * container's last child. The tests cover a successful add, refusal with the house empty, an edit
 * from a card, and a draft kept for an unsent form.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrovex.terminal.activity.EditActivity;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.field.FieldSelector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's spinner tells its listener at once of every setSelection, even of position -1,
 * which a device ignores (the form preselects address labels before their lists load); its own
 * switch keeps the device's behaviour.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp", shadows = CopyingContextImpl.class)
public class EditObjectJobTest extends ObjectJobs {

    @Before
    public void realSpinner() {
        // Set per test and cleared in shadowSpinner, so other test classes in the same run keep
        // Robolectric's default spinner.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void agentAddsAFlatPastTheLimitQuestion() throws Exception {
        EditActivity form = addForm();
        fill(form, "house", "д. 7");
        send(form);
        assertEquals("Объект добавлен", ((TextView) dialog().findViewById(R.id.tv_yes_no_message)).getText().toString());
        // The server's active list for agent 1 must now hold the new house.
        assertTrue(((JSONObject) get("v1.1/flats/?agent=1")).toString().contains("д. 7"));
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() throws Exception {
        EditActivity form = addForm();
        send(form);
        assertEquals("Проверьте правильность заполнения поля", ShadowToast.getTextOfLatestToast());
        // The refused form sends nothing: the house text never reaches the agent's list on the
        // server.
        assertFalse(((JSONObject) get("v1.1/flats/?agent=1")).toString().contains("д. 7"));
    }

    @Test
    public void agentEditsAnObjectFromItsCard() throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity card = card("Квартиры", "Литейный пр., д. 50");
        card.findViewById(R.id.ib_realty_view_edit).performClick();
        // The card's edit button starts the form; follow(card) returns it and work() lets it load
        // before fields are set.
        EditActivity form = (EditActivity) host.follow(card);
        work();
        fill(form, "house", "д. 52");
        send(form);
        assertEquals("Объект изменён", ShadowToast.getTextOfLatestToast());
        // The headline joins street and house, so changing the house from д. 50 to д. 52 shows as
        // Литейный пр., д. 52.
        assertTrue(((JSONObject) get("v1.1/flats/?agent=1")).toString().contains("Литейный пр., д. 52"));
    }

    @Test
    public void formLeftUnsentIsKeptAsADraft() throws Exception {
        EditActivity form = addForm();
        fill(form, "house", "д. 7");
        // The filled form is left with onBackPressed, then back() returns to the main screen; the
        // draft must survive this.
        form.onBackPressed();
        host.back();
        work();
        // the form opened again and left before it has loaded keeps the draft (the stand-in
        // answers no request while the test holds it)
        drawer("Добавить объект");
        click(dialog().getWindow().getDecorView(), "Квартира");
        synchronized (host.server) {
            host.follow(main).onBackPressed();
        }
        host.back();
        work();
        // Opening the add form a third time must show the house value from the draft.
        assertTrue(screen(openAddForm()).contains("д. 7"));
    }

    /** The add form with its required fields filled but the house. */
    private EditActivity addForm() throws Exception {
        startApp();
        login("ivanov", "agent123");
        EditActivity form = openAddForm();
        for (Field field : fields(form.getWindow().getDecorView(), new ArrayList<>()))
            if (field instanceof FieldSelector && field.getName().matches("reg|dept|dist|street")) {
                Spinner spinner = (Spinner) field.findViewById(R.id.sp);
                // Each selector takes its last entry, and work() settles that selection before the
                // next field is set.
                spinner.setSelection(spinner.getCount() - 1);
                work();
            } else if (field instanceof FieldEditText && !field.getName().equals("house")) {
                ((FieldEditText) field).setValue(field.getName().equals("phone") ? "+79001234567" : "42");
            }
        return form;
    }

    /** The drawer's add dialog, flats, and Yes to the limit question (ivanov has 8 active objects, limit 5). */
    private EditActivity openAddForm() throws Exception {
        drawer("Добавить объект");
        click(dialog().getWindow().getDecorView(), "Квартира");
        // The limit question opens over the started form, so the form is taken first and the
        // question answered after work().
        EditActivity form = (EditActivity) host.follow(main);
        work();
        assertTrue(((TextView) dialog().findViewById(R.id.tv_yes_no_message)).getText().toString().contains("Лимит объектов"));
        dialog().findViewById(R.id.b_yes_no_yes).performClick();
        work();
        return form;
    }

    /** The send button, the container's last child. */
    private void send(Activity form) {
        ViewGroup container = (ViewGroup) form.findViewById(R.id.ll_add_container);
        container.getChildAt(container.getChildCount() - 1).performClick();
        work();
    }

    private void fill(Activity form, String name, String value) {
        for (Field field : fields(form.getWindow().getDecorView(), new ArrayList<>()))
            if (field.getName().equals(name))
                ((FieldEditText) field).setValue(value);
    }

    private static List<Field> fields(View root, List<Field> found) {
        // The walk stops at a Field, so fields nested inside another Field are not collected;
        // found is filled in place and returned.
        if (root instanceof Field)
            found.add((Field) root);
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                fields(((ViewGroup) root).getChildAt(i), found);
        return found;
    }
}
