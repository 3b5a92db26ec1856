/*
 * Shows the account balance, purse number, time of the last update and a tappable list of
 * payments, and offers a dialog of payment methods. The payments list is the adapter's backing
 * list, so setNewPayments and clearBalance change it in place and then call notifyDataSetChanged.
 * A separate map holds each payment's comment, keyed by the same Attribute object that sits in the
 * list. setNewPayments also saves the update time in user preferences, and onCreateView reads it
 * back from there. The views are assigned only in onCreateView, which is why the public methods
 * check balance_TV for null.
 */
package com.welrovex.terminal.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.PayAssistActivity;
import com.welrovex.terminal.activity.PayMobileActivity;
import com.welrovex.terminal.holder.Attribute;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.TextPairAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends Fragment {

    private EMLSActivity parent;
    private LinearLayout base_LL;
    private TextView balance_TV;
    private TextView purseNumber_TV;
    private TextView updateTime_TV;
    private List<Attribute> payments;
    /**
     * Looked up with the exact Attribute instance taken from the adapter on tap.
     */
    private Map<Attribute, String> paymentsComments;
    private TextPairAdapter paymentsAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base_LL = (LinearLayout) inflater.inflate(R.layout.fragment_balance, null);
        balance_TV = (TextView) base_LL.findViewById(R.id.tv_main);
        updateTime_TV = (TextView) base_LL.findViewById(R.id.tv_main_update_time);
        ListView payments_LV = (ListView) base_LL.findViewById(R.id.lv_main_payments);
        Button pay_B = (Button) base_LL.findViewById(R.id.b_balance_pay);
        purseNumber_TV = (TextView) base_LL.findViewById(R.id.tv_main_purse_number);

        parent = (EMLSActivity) getActivity();
        // Blank spacer of height m_default below the payments; it is the footer that the click
        // handler skips.
        payments_LV.addFooterView(Utils.getEmptyView(getActivity(), (int) getResources().getDimension(R.dimen.m_default)));

        Typeface balance_typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Thin.ttf");
        balance_TV.setTypeface(balance_typeface);
        // Without a stored balance the text from the layout stays until invalidateBalance runs.
        if (Storage.balance() != null) balance_TV.setText(Storage.balanceString());

        Typeface label_typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyriadPro-Regular.otf");
        purseNumber_TV.setText(getString(R.string.purse_number) + " " + Storage.user().id);
        purseNumber_TV.setTypeface(label_typeface);
        TextView purseLabel_TV = (TextView) base_LL.findViewById(R.id.tv_balance_label1);
        purseLabel_TV.setTypeface(label_typeface);

        pay_B.setOnClickListener(pay);

        // 30 is only the starting capacity; both collections grow as needed.
        payments = new ArrayList<Attribute>(30);
        paymentsComments = new HashMap<Attribute, String>(30);
        paymentsAdapter = new TextPairAdapter(payments, R.layout.item_payment);
        payments_LV.setAdapter(paymentsAdapter);
        payments_LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a footer follows the items, so a tap on the footer gives a position past
                // the payments list and shows nothing.
                if (i >= payments.size()) return;
                Attribute payment = (Attribute) paymentsAdapter.getItem(i);
                parent.showMessage(payment.getName() + "   " + payment.getValue() + "\n" + paymentsComments.get(payment));
            }
        });

        // Shows "неизвестно" when no update has been saved yet.
        updateTime_TV.setText("Последнее обновление: " + Storage.getUserPreferences().getString("last_update", "неизвестно"));

        return base_LL;
    }

    /**
     * Needs onCreateView to have run first. Each element must hold an "item" object with string
     * "time" and "sum"; otherwise a JSONException stops the loop, keeping the entries added so far
     * and skipping notifyDataSetChanged.
     */
    public void setNewPayments(JSONArray payments) throws JSONException {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String dateStr = dateFormat.format(date);
        // commit writes synchronously, so the next onCreateView shows this time even after the
        // fragment is recreated.
        Storage.getUserPreferences().edit().putString("last_update", dateStr).commit();

        invalidateBalance(); // обновить баланс на экране
        updateTime_TV.setText("Последнее обновление: " + dateStr);

        // The parameter shadows the field, so this.payments is needed to reach the adapter's list.
        this.payments.clear();
        paymentsComments.clear();
        if (payments != null) {
            for (int i = 0; i < payments.length(); i++) {
                JSONObject paymentJSON = payments.getJSONObject(i).getJSONObject("item");
                // The decimal point becomes a comma, so "150.50" is shown as "150,50".
                Attribute payment = new Attribute(paymentJSON.getString("time"), paymentJSON.getString("sum").replace('.', ','));
                this.payments.add(payment);
                paymentsComments.put(payment, paymentJSON.optString("comment"));
            }
        } else {
            // A null array leaves the list empty, and it is still refreshed below.
            Easy.logE("Нет проводок!");
        }
        paymentsAdapter.notifyDataSetChanged();
        purseNumber_TV.setText(getString(R.string.purse_number) + " " + Storage.user().id);
    }

    /**
     * Does nothing until onCreateView has assigned balance_TV.
     */
    public void invalidateBalance() {
        if (balance_TV != null) {
            balance_TV.setText(Storage.balanceString());
        }
    }

    public void clearBalance() {
        // balance_TV and the other views are all set in onCreateView, so this one check covers
        // them.
        if (balance_TV != null) {
            balance_TV.setText("...");
            purseNumber_TV.setText("0");
            updateTime_TV.setText("");
            payments.clear();
            if (paymentsAdapter != null) paymentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built once for the fragment; each tap creates and shows a new dialog.
     */
    private final View.OnClickListener pay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Dialog dialog = new Dialog(view.getContext());
            dialog.setCanceledOnTouchOutside(true);
            // requestFeature has to run before setContentView; Android throws if a window feature
            // is requested after the content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.dialog_paylist);

            Button mobile_B = (Button) dialog.findViewById(R.id.b_paylist_mobile);
            Button qiwi_B = (Button) dialog.findViewById(R.id.b_paylist_qiwi);
            Button assist_B = (Button) dialog.findViewById(R.id.b_paylist_assist);

            mobile_B.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.goTo(PayMobileActivity.class);
                    // Called right after the activity starts so that these enter and exit
                    // animations replace the default ones.
                    parent.overridePendingTransition(R.anim.start_pay_activities, R.anim.finish_balance_activity);
                    dialog.dismiss();
                }
            });
            qiwi_B.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle extras = new Bundle(1);
                    // This button opens the same PayMobileActivity as the mobile button, but
                    // passes 's' under "type"; the mobile button passes no extras.
                    extras.putChar("type", 's');
                    parent.goTo(PayMobileActivity.class, extras);
                    parent.overridePendingTransition(R.anim.start_pay_activities, R.anim.finish_balance_activity);
                    dialog.dismiss();
                }
            });
            assist_B.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.goTo(PayAssistActivity.class);
                    parent.overridePendingTransition(R.anim.start_pay_activities, R.anim.finish_balance_activity);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };
}
