/*
 * Lists the editions available for the ad named by the "ID" extra and sends a tapped edition on to
 * PublishFormActivity. The list comes from a cache, or else from the "v1.1/ad/edition" request,
 * and parseEditions groups it into categories. An edition without a date goes straight to the
 * form, subject to a balance check. A dated edition first fetches its publication dates and shows
 * them in a dialog, where each date either starts a new publication or edits one already in the
 * edition's history. While that fetch runs, the list is locked behind an overlay; cancel() unlocks
 * it, and Back cancels the fetch instead of leaving. A form result asking for an update reloads
 * the list and asks ContentService to refresh the balance.
 */
package com.welrovex.terminal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.holder.Ad;
import com.welrovex.terminal.holder.Edition;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.EditionsAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditionsActivity extends EMLSActivity
{
    /**
     * Request code given to the form, so onActivityResult only reacts to results coming back from
     * it.
     */
    private static final int ACTIVITY_CODE = 3565;

    private TextView   balance_TV;
    private ListView   editions_LV;
    private View       block_FL;
    private EMLSRequest    requestPublications;
    private EditionsAdapter adapter;

    /**
     * True only while the publication-date request for a dated edition is running. onBackPressed
     * reads it to choose between cancelling that request and leaving the screen.
     */
    private boolean loading;

    @Override
    protected void init()
    {
        setContentView(R.layout.activity_editions);

        block_FL = findViewById(R.id.fl_editions_block);
        editions_LV = (ListView) findViewById(R.id.lv_editions_list);
        balance_TV = (TextView) findViewById(R.id.tv_editions_balance);
        ImageButton cancelLoading_IB = (ImageButton) findViewById(R.id.ib_editions_cancel);

        String id = getIntent().getStringExtra("ID");

        // The footer is added as not selectable, so a tap on it never reaches the item click
        // listener.
        editions_LV.addFooterView(Utils.getEmptyView(this, (int) getResources().getDimension(R.dimen.m_default)), null, false);

        cancelLoading_IB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });

        // A non-empty cached list for this ID is shown without any request. A missing or empty
        // cache triggers loadEditions() instead.
        List<Edition> result = Storage.getCache("editions_" + id);

        if(result != null && result.size() > 0)
        {
            adapter = new EditionsAdapter(result);
            editions_LV.setAdapter(adapter);
            editions_LV.invalidate();
        }
        else
        {
            loadEditions();
        }

        editions_LV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final Edition edition = (Edition) adapter.getItem(position);
                // The launch extras carry ID, type and operation; the edition's own fields are
                // added to them here, so the form and the publication request both receive the
                // full set.
                final Bundle bundle = getIntent().getExtras();
                bundle.putString("edition", edition.id);
                bundle.putString("subtype", edition.subtype__id);
                bundle.putString("module", edition.modul__id);
                bundle.putString("name", edition.name);
                if("1".equals(edition.day))
                {
                    bundle.putString("payforallday", "1");
                }

                // Undated editions skip the date dialog. If the edition already has history, its
                // first history ad is opened for editing with no balance check; otherwise the
                // balance must cover the price.
                if(edition.with__date == null)
                {
                    if(!edition.historyValues.isEmpty())
                    {
                        bundle.putString("IDad", edition.historyValues.get(0).id_ad);
                        goToForm(bundle);
                    }
                    else
                    {
                        if(noMany(edition))
                        {
                            showToast(R.string.no_money);
                        }
                        else
                        {
                            goToForm(bundle);
                        }
                    }
                }
                else
                {
                    // Disabling the list and showing the overlay stops a second request from
                    // starting while this one runs. cancel() reverses both and clears the loading
                    // flag.
                    editions_LV.setEnabled(false);
                    block_FL.setVisibility(View.VISIBLE);
                    loading = true;
                    requestPublications = new EMLSSignedRequest("v1.1/ad/publication");
                    // Only the listed keys are copied from the bundle into the request parameters.
                    Utils.addParamsToRequest(requestPublications, bundle, "ID", "type", "operation", "edition", "subtype", "module");
                    head.startLoading();
                    requestPublications.execute(new RequestExecutor.Callback()
                    {
                        @Override
                        public void handle(boolean success)
                        {
                            // Called first on both outcomes, so the list is unlocked and the
                            // spinner stopped before any message or dialog appears.
                            EditionsActivity.this.cancel();
                            if(!success)
                            {
                                showMessage(R.string.not_load_publications);
                            }
                            else
                            {
                                // Builds the dialog subtitle. For example, subtype "A" with no
                                // module gives "A ", while both null give "", which hides the
                                // subtitle line in the dialog.
                                String subName = (edition.subtype__name == null? "" : edition.subtype__name + " ")
                                        + (edition.modul__name == null? "" : edition.modul__name);

                                createSpecialDialogFromJson(requestPublications.getJsonArray(), edition.historyValues,
                                        edition.name, subName, new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // The balance is checked only for a new publication
                                                    // date; the listener below for already published
                                                    // dates goes to the form without this check.
                                                    if(noMany(edition))
                                                    {
                                                        showToast(R.string.no_money);
                                                    }
                                                    else
                                                    {
                                                        // The tag is the publication id set when the button
                                                        // was built. pub_date receives the button's label,
                                                        // which is the reformatted date, or the raw date
                                                        // string if it failed to parse.
                                                        bundle.putString("publication[]", String.valueOf(v.getTag()));
                                                        bundle.putString("pub_date", ((Button) v).getText().toString());
                                                        goToForm(bundle);
                                                    }
                                                }
                                            }, new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // Here the tag is the matching history Ad, so the
                                                    // form receives that ad's id and edition id.
                                                    // pub_date gets the label, which includes the
                                                    // lowercase edit suffix.
                                                    Ad ad = (Ad) v.getTag();
                                                    bundle.putString("publication[]", ad.editionId);
                                                    bundle.putString("pub_date", ((Button) v).getText().toString());
                                                    bundle.putString("IDad", ad.id_ad);
                                                    goToForm(bundle);
                                                }
                                            }
                                );
                            }
                        }
                    });
                }
            }
        });

        // The same balance label is rewritten after each list load and on every balance broadcast.
        balance_TV.setText("Баланс: " + Storage.balanceString() + " руб");
        balance_TV.setTypeface((Typeface) Storage.get("myriadPro"));

        head.showUpdateButton(true);
        head.setUpdateClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadEditions();
            }
        });
    }

    private void goToForm(Bundle bundle)
    {
        goTo(PublishFormActivity.class, bundle, ACTIVITY_CODE);
    }

    /**
     * Reloads the list with the ID, type and operation extras and tries to keep the current scroll
     * position.
     */
    private void loadEditions()
    {
        head.startLoading();

        // Records the first visible row and its pixel offset before the list is cleared, so
        // setSelectionFromTop can restore them once the new adapter is set. An empty list gives an
        // offset of 0.
        final int pos = editions_LV.getFirstVisiblePosition();
        View v = editions_LV.getChildAt(0);
        final int top = (v == null)? 0 : v.getTop();

        final EMLSRequest request = new EMLSSignedRequest("v1.1/ad/edition");
        request.addParams("ID", getIntent().getStringExtra("ID"));
        request.addParams("type", getIntent().getStringExtra("type"));
        request.addParams("operation", getIntent().getStringExtra("operation"));
        if(adapter != null)
        {
            // Clearing the old items means a failed reload leaves an empty list rather than stale
            // editions.
            adapter.clear();
        }
        request.execute(new RequestExecutor.Callback()
        {
            @Override
            public void handle(boolean success)
            {
                head.finishLoading();
                // Refreshed whether or not the request succeeded.
                balance_TV.setText("Баланс: " + Storage.balanceString() + " руб");
                if(!success)
                {
                    showToast("Не удалось загрузить список издательств");
                }
                else
                {
                    // A new adapter replaces the old one. The parsed list already contains the
                    // category divider rows.
                    adapter = new EditionsAdapter(parseEditions(request.getJson()));
                    editions_LV.setAdapter(adapter);
                    editions_LV.invalidate();
                    editions_LV.setSelectionFromTop(pos, top);
                }
            }
        });
    }

    /**
     * Ends the publication-date loading state by clearing the flag, hiding the overlay, enabling
     * the list and stopping the header spinner. The request is cancelled only if one was ever
     * created. The request callback and onBackPressed both call this.
     */
    private void cancel()
    {
        loading = false;
        block_FL.setVisibility(View.GONE);
        editions_LV.setEnabled(true);
        head.finishLoading();
        if(requestPublications != null)
        {
            requestPublications.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the form's NEED_TO_UPDATE_EDITIONS result reloads the list and asks ContentService
        // to update the balance. Any other result leaves the screen unchanged.
        if(requestCode == ACTIVITY_CODE && resultCode == PublishFormActivity.NEED_TO_UPDATE_EDITIONS)
        {
            loadEditions();
            Intent service = new Intent(this, ContentService.class);
            service.putExtra("action", ContentService.ACTION_UPDATE_BALANCE);
            startService(service);

            Easy.logD("Editions reloaded");
        }
    }

    @Override
    protected void handleCommand(char mode, Intent data)
    {
        switch(mode)
        {
            case BroadcastConstants.BALANCE_UPDATED:
                // balance_TV is null until init has run, so a broadcast arriving earlier is
                // ignored.
                if(balance_TV != null)
                {
                    balance_TV.setText("Баланс: " + Storage.balanceString() + " руб");
                }
                break;
        }
    }

    /**
     * Fills the dialog with one button per publication in the array. Dates already found in
     * publishedDates are labelled for editing and use publishedListener; all other dates use
     * simpleListener. The dialog is shown only if at least one button was added.
     */
    private void createSpecialDialogFromJson(JSONArray array, List<Ad> publishedDates, String name, String subName,
                                             final View.OnClickListener simpleListener, final View.OnClickListener publishedListener)
    {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_publication_list);

        LinearLayout base_LL = (LinearLayout) dialog.findViewById(R.id.ll_dialog_publications_base);

        ((TextView) dialog.findViewById(R.id.tv_dialog_pub_name)).setText(name);
        if(subName == null || subName.length() == 0)
        {
            dialog.findViewById(R.id.tv_dialog_pub_subname).setVisibility(View.GONE);
        }
        else
        {
            ((TextView) dialog.findViewById(R.id.tv_dialog_pub_subname)).setText(subName);
        }

        boolean flag = false;

        // The loop has no bound. It stops at the first index where optJSONObject returns null,
        // which is either past the end or an element that is not an object.
        for(int i = 0; ; i++)
        {
            JSONObject obj = array.optJSONObject(i);
            if(obj == null)
            {
                break;
            }
            // Entries without a "publication" object are logged and skipped, and they do not count
            // toward flag.
            obj = obj.optJSONObject("publication");
            if(obj == null)
            {
                Easy.logE("Error parse publication JSON");
                continue;
            }

            Button btn = (Button) getLayoutInflater().inflate(R.layout.view_button, null);

            // Both wrappers close the dialog before passing the click on, so the form opens with
            // the dialog already gone.
            View.OnClickListener simpleClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    simpleListener.onClick(v);
                }
            };

            View.OnClickListener publishedClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    publishedListener.onClick(v);
                }
            };

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.h_standard_element));
            int side = (int) getResources().getDimension(R.dimen.m_default);
            params.setMargins(side, side, side, 0);
            btn.setLayoutParams(params);
            btn.setPadding(side, 0, side, 0);

            // The raw "dd/MM/yyyy" date is shown as day plus month name using Utils.RU_SYMBOLS. If
            // parsing fails, the raw string is shown unchanged.
            String pub_date = obj.optString("date");
            String formattedDate = pub_date;
            try
            {
                Date date = new SimpleDateFormat("dd/MM/yyyy").parse(pub_date);
                formattedDate = new SimpleDateFormat("dd MMMM", Utils.RU_SYMBOLS).format(date);
            }
            catch (ParseException ignored){}

            // A probe for contains and indexOf, so the match depends on Ad.equals. It is built
            // from the raw date string, not the formatted one.
            Ad tempAd = new Ad(pub_date);
            if(publishedDates.contains(tempAd))
            {
                btn.setText(formattedDate + " (" + getString(R.string.edit).toLowerCase() + ")");
                // If several history ads match, indexOf returns the first one.
                btn.setTag(publishedDates.get(publishedDates.indexOf(tempAd)));
                btn.setOnClickListener(publishedClick);
            }
            else
            {
                btn.setText(formattedDate);
                btn.setTag(obj.optString("id"));
                btn.setOnClickListener(simpleClick);
            }
            base_LL.addView(btn);

            flag = true;
        }

        // Nothing is shown if the activity is already finishing, because the response can arrive
        // after the screen was closed.
        if(!isFinishing())
        {
            if(!flag)
            {
                showMessage(R.string.publication_not_available);
            }
            else
            {
                dialog.show();
            }
        }
    }

    /**
     * Turns a response object keyed "0", "1", … into a sorted list of editions. A divider row
     * carrying the category title is inserted before each category.
     */
    public static List<Edition> parseEditions(JSONObject json)
    {
        List<Edition> editions = new ArrayList<>();
        // j counts the entries still to be found, and each key that is present decrements it, so
        // gaps in the numbering are skipped. Example: for length 3 with keys "0", "2" and "3", i=0
        // gives j=2, i=1 is missing, i=2 gives j=1, and i=3 gives j=0, which ends the loop.
        for (int i = 0, j = json.length(); j > 0; i++)
        {
            JSONObject obj = json.optJSONObject(i + "");
            if (obj == null)
            {
                continue;
            }
            else
            {
                j--;
            }
            // An entry without an "edition" object still counts toward j but adds nothing to the
            // list.
            obj = obj.optJSONObject("edition");
            if (obj != null)
            {
                Edition edition = new Edition();
                edition.initFromJSON(obj);
                edition.determineType();
                // history is a JSON array string. Only rows whose state is "active" or "stop"
                // become historyValues, each tagged with this edition's id, which the date dialog
                // sends as publication[]. If the string is not valid JSON, no rows are added.
                if(edition.history != null)
                {
                    try
                    {
                        JSONArray history = new JSONArray(edition.history);
                        for(int k = 0; k < history.length(); k++)
                        {
                            JSONObject editionRowWrapper = history.optJSONObject(k);
                            if(editionRowWrapper != null)
                            {
                                JSONObject row = editionRowWrapper.optJSONObject("row");
                                if(row != null && ("active".equals(row.optString("state")) || "stop".equals(row.optString("state"))))
                                {
                                    Ad ad = new Ad();
                                    ad.initFromJSON(row);
                                    ad.editionId = edition.id;
                                    edition.historyValues.add(ad);
                                }
                            }
                        }
                    }
                    catch (JSONException ignored)
                    {

                    }
                }
                editions.add(edition);
            }
        }
        // Sorting uses Edition's natural ordering. The divider pass below adds one header per run
        // of equal cat values, so one header per category depends on this ordering keeping each
        // category together.
        Collections.sort(editions);
        // Starting at DIVIDER gives the first edition a header, unless its cat equals DIVIDER. A
        // cat value not handled by the switch gets a divider with a null name.
        byte lastCat = Edition.DIVIDER;

        // insert a titled divider before the first edition of each category
        for (int i = 0; i < editions.size(); i++)
        {
            Edition edition = editions.get(i);
            if (edition.cat != lastCat)
            {
                Edition divider = new Edition();
                divider.cat = Edition.DIVIDER;
                switch (edition.cat)
                {
                    case Edition.AGENCY_ADD:
                        divider.name = EMLSApp.getAppContext().getString(R.string.agency_add);
                        break;
                    case Edition.INTERNET_ADD:
                        divider.name = EMLSApp.getAppContext().getString(R.string.internet_add);
                        break;
                    case Edition.PRINTED_ADD:
                        divider.name = EMLSApp.getAppContext().getString(R.string.printer_add);
                        break;
                }
                // Inserting at i moves the edition to i+1, and the extra i++ steps past it.
                // Example: [A1, A2, B1] becomes [dA, A1, A2, B1] with i moving to A2; B1 then
                // differs, giving [dA, A1, A2, dB, B1].
                editions.add(i, divider);
                lastCat = edition.cat;
                i++;
            }
        }

        return editions;
    }

    @Override
    public void onBackPressed()
    {
        // While the publication dates are loading, Back only cancels; a second Back leaves the
        // screen.
        boolean wasLoading = loading;
        cancel();
        if(!wasLoading)
        {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when both the price and the balance are known and the balance is below the
     * parsed price. For example, a price of "150.5" with a balance of 100 gives true. A price that
     * cannot be parsed gives false, and in dev mode the exception message is shown as a toast.
     */
    private boolean noMany(Edition edition)
    {
        boolean lowBalance = false;
        if(edition.price != null && Storage.balance() != null)
        {
            try
            {
                if(Storage.balance() < Float.parseFloat(edition.price))
                    lowBalance = true;
            }
            catch (Exception e)
            {
                if(Registry.optB("dev"))
                {
                    showToast(e.getMessage());
                }
            }
        }
        return lowBalance;
    }
}
