/*
 * Tests topping up an agent's balance from the main screen, logged in as ivanov. topUp taps the
 * balance's top-up button, picks a method in the dialog and returns the payment activity that main
 * started; balance() reads the agent's balance from the server, not from the screen. The mobile
 * test checks that nothing is credited until the server marks the payment paid and the user logs
 * in again. The QIWI and Assist test checks that each opens a page under the server's pay/ path
 * with the sum written to two decimals, and the last test checks that bad phone input is refused
 * without reaching the server.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welrovex.terminal.activity.PayAssistActivity;
import com.welrovex.terminal.activity.PayMobileActivity;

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
public class BalanceJobTest extends AgentJobs {

    /** Taps "top up" on the balance, then the method's button in the dialog; returns the payment screen. */
    private Activity topUp(int method) throws Exception {
        main.findViewById(R.id.b_balance_pay).performClick();
        dialog().findViewById(method).performClick();
        // follow(main) gives the activity the main screen started; work() lets it load before the
        // caller fills its fields.
        Activity pay = host.follow(main);
        work();
        return pay;
    }

    private void fill(Activity pay, int field, String text) {
        ((EditText) pay.findViewById(field)).setText(text);
    }

    private double balance() throws Exception {
        // The balance sits in the agent object of the server's wrapped reply, so this value is
        // independent of what the screen shows.
        return getWrapped("v1.1/billing/balance", "agent").getDouble("balance");
    }

    @Test
    public void mobileTopUpCreditsNothingUntilPaidThenShowsInTheBalance() throws Exception {
        startApp();
        login("ivanov", "agent123");
        // The balance is printed with a comma as decimal separator, on a line of its own in the
        // screen text.
        assertTrue(screen(main).contains("\n0,0\n"));
        assertEquals(0, host.servicesRunning()); // the balance update, once done, stops the service
        Activity pay = topUp(R.id.b_paylist_mobile);
        assertTrue(pay instanceof PayMobileActivity);
        fill(pay, R.id.et_paymobile_number, "9211234567");
        fill(pay, R.id.et_paymobile_sum, "500");
        pay.findViewById(R.id.b_paymobile_pay).performClick();
        work();
        assertEquals(main.getString(R.string.success_pay), message());
        // A successful mobile payment shows the success message and finishes the payment screen;
        // back() then returns to the main screen.
        assertTrue(pay.isFinishing());
        host.back();
        // The server still reports 0 because the payment has not been marked paid.
        assertEquals(0, balance(), 0);

        // The test expects markPaid to report 500 for ivanov, the sum of the single mobile top-up
        // made above.
        assertEquals(500, host.server.markPaid("ivanov"), 0);
        // Logging out and in again is what brings the new balance onto the screen here, with the
        // balance view as the head label.
        drawer("Выход");
        login("ivanov", "agent123");
        assertEquals(main.getString(R.string.balance), main.head.getLabel());
        String screen = screen(main);
        // The same 500 is shown as 500,0 in the balance and as 500,00 in the payments history.
        assertTrue(screen, screen.contains("\n500,0\n"));
        assertTrue(screen, screen.contains(main.getString(R.string.payments_history) + "\n") && screen.contains("\n500,00\n"));

        ListView payments = (ListView) main.findViewById(R.id.lv_main_payments);
        int footer = payments.getCount() - 1; // the empty row below the last payment
        payments.performItemClick(payments.getAdapter().getView(footer, null, payments), footer, 0);
        // Tapping the empty footer row must open no dialog.
        assertNull(dialog());
    }

    @Test
    public void qiwiAndAssistTopUpsOpenTheirPaymentPagesAndStayUnpaid() throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity qiwi = topUp(R.id.b_paylist_qiwi);
        fill(qiwi, R.id.et_paymobile_number, "9211234567");
        fill(qiwi, R.id.et_paymobile_sum, "300");
        qiwi.findViewById(R.id.b_paymobile_pay).performClick();
        work();
        Intent page = shadowOf(qiwi).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith(host.server.url() + "pay/"));
        // The QIWI page URL carries the sum as summ=300.00, two decimals, and ends with the iframe
        // flag.
        assertTrue(page.getDataString(), page.getDataString().contains("summ=300.00&") && page.getDataString().endsWith("&iframe=true"));
        assertTrue(qiwi.isFinishing());
        host.back();

        Activity assist = topUp(R.id.b_paylist_assist);
        assertTrue(assist instanceof PayAssistActivity);
        fill(assist, R.id.et_payassist_lastname, "Иванов");
        fill(assist, R.id.et_payassist_name, "Пётр");
        fill(assist, R.id.et_payassist_email, "ivanov@example.com");
        fill(assist, R.id.et_payassist_sum, "700");
        assist.findViewById(R.id.b_payassist_pay).performClick();
        work();
        page = shadowOf(assist).getNextStartedActivity();
        assertTrue(page.getDataString(), page.getDataString().startsWith(host.server.url() + "pay/"));
        // The Assist URL carries OrderAmount=700.00 and ends with the mobile device parameter.
        assertTrue(page.getDataString(), page.getDataString().contains("OrderAmount=700.00&") && page.getDataString().endsWith("&MobileDevice=2"));
        assertFalse(page.getDataString().contains("URL_RETURN"));
        assertTrue(assist.isFinishing());
        host.back();
        // Opening either payment page credits nothing: the server balance stays 0.
        assertEquals(0, balance(), 0);
    }

    @Test
    public void topUpWithAnEmptyOrInvalidPhoneIsRefused() throws Exception {
        startApp();
        login("ivanov", "agent123");
        Activity pay = topUp(R.id.b_paylist_mobile);
        fill(pay, R.id.et_paymobile_sum, "500");
        pay.findViewById(R.id.b_paymobile_pay).performClick();
        // With the phone left empty the form is refused as incomplete, before any check of the
        // number's format.
        assertEquals(main.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        // Both numbers fail the format check, one starting with 8 where the accepted one starts
        // with 9, the other holding a letter; the toasts are reset so each pass reads its own
        // message.
        for (String phone : new String[]{"8211234567", "92112345x7"}) {
            fill(pay, R.id.et_paymobile_number, phone);
            pay.findViewById(R.id.b_paymobile_pay).performClick();
            assertEquals(phone, main.getString(R.string.format_phone_number), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        work();
        // Refused input leaves the payment screen open.
        assertFalse(pay.isFinishing());
        assertEquals(0, host.server.markPaid("ivanov"), 0); // no top-up reached the server
    }
}
