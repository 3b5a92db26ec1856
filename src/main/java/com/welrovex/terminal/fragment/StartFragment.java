/*
 * Builds the start screen. onCreateView inflates the layout, applies one typeface to every text
 * view, tags the section links and wires the handlers for the object of the day, the agent of the
 * day and the EMLS-id search. It then fills in stored values and calls loadNews. loadNews fetches
 * the start data and reveals the agent and object panels, storing the phone and object that their
 * click handlers read. Callers push figures in through setAmount, invalidateBalance, clearInfo and
 * enableUserInfo; each of them tolerates being called before the views exist, and setAmount keeps
 * its value so onCreateView can apply it later.
 */
package com.welrovex.terminal.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Storage;

import org.json.JSONObject;

public class StartFragment extends Fragment {
    private EMLSActivity parent;
    private TextView balance_TV, objects_TV;
    private LinearLayout userInfo_LL;
    private TextView agentName_TV, agentPhone_TV;
    private ImageView agentPhoto_IV;
    private ViewGroup agentOfDay_VG;
    private TextView objectAddress_TV, objectPrice_TV;
    /**
     * Stays null until loadNews shows an object; the panel's click handler does nothing while it
     * is null.
     */
    private RealtyObject objectOfDay;
    private ViewGroup objectOfDay_VG;
    private ImageView objectPhoto_IV;
    private FieldsDescriptor objectType;
    private EditText emlsID_ET;
    /**
     * Set from the agent_of_day reply and rewritten to digits and '+' on the first dial click;
     * null means no agent was loaded.
     */
    private String agentPhone;
    /**
     * Last value given to setAmount, kept so a call made before the view exists is applied when
     * onCreateView runs.
     */
    private String amount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the returned group is both the fragment's
        // root and the place every view below is looked up from.
        ViewGroup base_V = (ViewGroup) inflater.inflate(R.layout.fragment_start_2, null);
        parent = (EMLSActivity) getActivity();

        // The typeface is read from shared Storage under "myriadPro" and cast as is; it is applied
        // before any handler is set.
        Typeface myriadPro = (Typeface) Storage.get("myriadPro");

        ViewGroup base_VG = (ViewGroup) base_V.findViewById(R.id.rl_start_base);
        setTypefaceToAll(base_VG, myriadPro);
        setPartLinksTags(base_VG);

        balance_TV = (TextView) base_V.findViewById(R.id.tv_start_balance);
        objects_TV = (TextView) base_V.findViewById(R.id.tv_start_objects);
        userInfo_LL = (LinearLayout) base_V.findViewById(R.id.ll_start_user_info);
        agentName_TV = (TextView) base_V.findViewById(R.id.tv_start_agent_name);
        agentPhone_TV = (TextView) base_V.findViewById(R.id.tv_start_agent_phone);
        agentPhoto_IV = (ImageView) base_V.findViewById(R.id.iv_start_agent_photo);
        agentOfDay_VG = (ViewGroup) base_V.findViewById(R.id.ll_start_agent_of_day);
        objectAddress_TV = (TextView) base_V.findViewById(R.id.tv_start_object_address);
        objectPrice_TV = (TextView) base_V.findViewById(R.id.tv_start_object_price);
        objectPhoto_IV = (ImageView) base_V.findViewById(R.id.iv_start_object_photo);
        objectOfDay_VG = (ViewGroup) base_V.findViewById(R.id.ll_start_object_of_day);
        emlsID_ET = (EditText) base_V.findViewById(R.id.et_start_emls_id);

        // Built from the raw category_descriptor_named resource with ":" and false as arguments;
        // loadNews uses it to turn an object's base into the text that starts the address line.
        objectType = new FieldsDescriptor(parent.getResources().openRawResource(R.raw.category_descriptor_named), ":", false);

        objectOfDay_VG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (objectOfDay != null) {
                    Easy.metricaEvent("button-object-day");
                    // RealtyViewActivity receives a single-element id array and index 0, so it
                    // opens on exactly this object.
                    Bundle options = new Bundle();
                    options.putInt("index", 0);
                    options.putParcelableArray("ids", new Id[]{objectOfDay.id});
                    parent.goTo(RealtyViewActivity.class, options);
                }
            }
        });
        agentOfDay_VG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agentPhone != null) {
                    // Everything except digits and '+' is dropped, so "+7 (812) 555-01-02" becomes
                    // "+78125550102" before it goes into the tel: URI.
                    agentPhone = agentPhone.replaceAll("[^\\d+]", "");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + agentPhone));
                    // A failure to start the dialer, such as when no app handles ACTION_DIAL, is
                    // logged with the phone number instead of being thrown.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Easy.logE("Phone click exception (phone:", agentPhone + ")", e.toString());
                    }
                }
            }
        });

        View.OnClickListener idClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emlsId = emlsID_ET.getText().toString();
                // An empty field starts no request; any other text is sent as the id without
                // further checks.
                if (!"".equals(emlsId)) {

                    parent.closeKeyBoard(emlsID_ET);
                    String url = RequestExecutor.buildUrl("v1.1/base/emlsid/")
                            .addParams("id", emlsId).toString();
                    // The loading indicator on the activity head starts here; the fragment itself
                    // only launches the service and does not read its reply.
                    parent.head.startLoading();
                    Intent service = new Intent(parent, ContentService.class);
                    service.putExtra("url", url);
                    // The extras name the URL, the "emls_id" part and the load-objects action that
                    // ContentService is started with.
                    service.putExtra("part", "emls_id");
                    service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
                    parent.startService(service);
                    Easy.metricaEvent("search-emls-id");
                }
            }
        };
        // The Find button and the Enter key share one listener, so both paths run the same search.
        base_V.findViewById(R.id.b_start_find).setOnClickListener(idClick);
        emlsID_ET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down event of Enter triggers a search, so one press starts one
                // request; the event is then consumed, while every other key passes through by
                // returning false.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    idClick.onClick(view);
                    return true;
                }
                return false;
            }
        });
        emlsID_ET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the soft keyboard that the id field opened.
                if (!hasFocus) parent.closeKeyBoard(emlsID_ET);
            }
        });

        // The stored amount and the balance are applied only now, once both text views are bound;
        // both methods end by calling stylizeLabels.
        setAmount(amount);
        invalidateBalance();
        if (Storage.user().isAuthorised()) enableUserInfo(true);
        stylizeLabels();
        loadNews();
        return base_V;
    }

    private void loadNews() {
        // The optional common_category preference is sent as the "common" parameter only when it
        // has been saved.
        String commonCategory = parent.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE).getString("common_category", null);

        EMLSRequest request = new EMLSRequest("v1.1/base/start/");
        if (commonCategory != null) request.addParams("common", commonCategory);
        request.execute(new RequestExecutor.Callback() {
            @Override
            public void handle(boolean success) {
                if (success) {
                    JSONObject result = getSelfRequest().getJson();
                    // A reply with no "error" key counts as success, because optString falls back
                    // to "0".
                    if (result.optString("error", "0").equals("0")) {
                        JSONObject agent = result.optJSONObject("agent_of_day");
                        if (agent != null) {
                            agentOfDay_VG.setVisibility(View.VISIBLE);
                            ElGreco.obtain(agent.optString("photo"), agentPhoto_IV);
                            // Missing name parts come back as empty strings, so the joined name
                            // can carry extra spaces.
                            agentName_TV.setText(agent.optString("name") + " "
                                    + agent.optString("second_name") + " "
                                    + agent.optString("last_name"));
                            // The phone is kept raw here; the dial handler cleans it only when the
                            // panel is clicked.
                            agentPhone = agent.optString("phone");
                            agentPhone_TV.setText(agentPhone);
                            agentOfDay_VG.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.attributes_appear));
                        }
                        JSONObject objectJson = result.optJSONObject("object_of_day");
                        if (objectJson != null) {
                            // An object already in the Storage cache under the same id is reused;
                            // otherwise a new one is filled from the short JSON.
                            RealtyObject object = Storage.objects().get(Id.create(objectJson));
                            if (object == null) {
                                object = new RealtyObject();
                                object.initialiseShort(objectJson);
                            }
                            // blockAd is set on the cached object as well as on a new one.
                            object.blockAd = true;
                            // The object is shown, remembered for the click handler and cached
                            // only when initialisation reached at least INIT_SHORT.
                            if (object.getInitState() >= RealtyObject.INIT_SHORT) {
                                objectOfDay = object;
                                objectOfDay_VG.setVisibility(View.VISIBLE);
                                // The object is put back into the cache, so a later lookup by the
                                // same id finds this instance.
                                Storage.objects().put(object);
                                if (object.hasPhoto()) ElGreco.obtain(object.photos.get(0), objectPhoto_IV);
                                objectAddress_TV.setText(objectType.getDescription(object.id.getBase())
                                        + ", " + object.attributesShort.get("_address"));
                                // The price comes straight from the reply JSON, not from the
                                // object.
                                objectPrice_TV.setText(objectJson.optString("price"));
                                objectOfDay_VG.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.attributes_appear));
                            }
                        }
                    }
                }
            }
        });
    }

    // Tags the section links with their string ids and routes clicks to the app broadcast
    private void setPartLinksTags(ViewGroup base_VG) {
        // Every tagged view shares this listener; it reads the string-resource id stored as the
        // view's tag and broadcasts it as "code" under CLICK_TO_PART.
        View.OnClickListener partClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle(1);
                bundle.putInt("code", (Integer) view.getTag());
                EMLSApp.broadcast(BroadcastConstants.CLICK_TO_PART, bundle);
            }
        };
        for (int i = 0; i < base_VG.getChildCount(); i++) {
            View v = base_VG.getChildAt(i);
            // Child groups are handled by recursion, so links nested at any depth are reached.
            if (v instanceof ViewGroup) setPartLinksTags((ViewGroup) v);
            else {
                // This scan covers all children of the current group and runs once per non-group
                // child, setting the same tags and listener each time, which leaves the result
                // unchanged.
                for (int j = 0; j < base_VG.getChildCount(); j++) {
                    View child = base_VG.getChildAt(j);
                    boolean setListener = true;
                    switch (child.getId()) {
                        case R.id.tv_start_search:
                            child.setTag(R.string.search);
                            break;
                        case R.id.tv_start_map:
                            child.setTag(R.string.map_watch);
                            break;
                        case R.id.tv_start_nearest:
                            child.setTag(R.string.objects_nearest);
                            break;
                        case R.id.tv_start_favorites:
                            child.setTag(R.string.favorites);
                            break;
                        case R.id.tv_start_cabinet:
                            child.setTag(R.string.cabinet);
                            break;
                        case R.id.tv_start_recent_searches:
                            child.setTag(R.string.recent_searches);
                            break;
                        case R.id.tv_start_agents:
                            child.setTag(R.string.agents);
                            break;
                        case R.id.tv_start_feedback:
                            child.setTag(R.string.feedback);
                            break;
                        case R.id.tv_start_options:
                            child.setTag(R.string.options);
                            break;
                        // Views with other ids get no tag and no listener, so the cast in
                        // partClick only ever meets tags set here.
                        default:
                            setListener = false;
                    }
                    if (setListener) child.setOnClickListener(partClick);
                }
            }
        }
    }

    /**
     * Recurses through nested groups; the TextView test comes first, so subclasses such as
     * EditText and Button also get the typeface.
     */
    private void setTypefaceToAll(ViewGroup mother, Typeface typeface) {
        for (int i = 0; i < mother.getChildCount(); i++) {
            View v = mother.getChildAt(i);
            if (v instanceof TextView) ((TextView) v).setTypeface(typeface);
            else if (v instanceof ViewGroup) setTypefaceToAll((ViewGroup) v, typeface);
        }
    }

    public void clearInfo() {
        // Does nothing until onCreateView has bound both text views.
        if (balance_TV == null || objects_TV == null) return;
        balance_TV.setText("");
        objects_TV.setText("");
    }

    public void invalidateBalance() {
        if (balance_TV == null) return;
        // The text is built from Storage.balanceString() followed by " руб.", then stylized so the
        // figure stands out.
        balance_TV.setText(Storage.balanceString() + " руб.");
        stylizeLabels();
    }

    public void setAmount(String amount) {
        this.amount = amount;
        if (objects_TV == null) return;
        if (amount == null) {
            objects_TV.setText("");
        } else {
            // Russian plural form chosen by the last digit
            String postfix;
            // The plural form is picked from the last character, so amount must have at least one
            // character. For example, "1" gives "1 объект", "23" gives "23 объекта" and "5" gives
            // "5 объектов"; numbers ending in 11..14, such as "11", take "объектов".
            boolean teens = amount.length() > 1 && amount.charAt(amount.length() - 2) == '1';
            // Teens map to '0' so they fall into the default case, just like 5 through 9 and 0.
            switch (teens ? '0' : amount.charAt(amount.length() - 1)) {
                case '1':
                    postfix = " объект";
                    break;
                case '2':
                case '3':
                case '4':
                    postfix = " объекта";
                    break;
                default:
                    postfix = " объектов";
                    break;
            }
            objects_TV.setText(amount + postfix);
            stylizeLabels();
        }
    }

    /**
     * Both views must already be bound. The balance span covers the text before its first comma,
     * or failing that its first space: "1 234,50 руб." enlarges "1 234" and "0 руб." enlarges "0".
     * The objects line enlarges the text before its first space, so "23 объекта" enlarges "23".
     */
    private void stylizeLabels() {
        String string = balance_TV.getText().toString();
        SpannableString bal = new SpannableString(string);
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.t_start_numbers));
        int dotPosition = string.indexOf(',');
        if (dotPosition == -1) dotPosition = string.indexOf(" ");
        // Text with neither a comma nor a space, such as the empty text left by clearInfo, gets no
        // span.
        if (dotPosition != -1) {
            bal.setSpan(span, 0, dotPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            balance_TV.setText(bal);
        }
        string = objects_TV.getText().toString();
        SpannableString objectsText = new SpannableString(string);
        AbsoluteSizeSpan objectsSpan = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.t_start_numbers));
        dotPosition = string.indexOf(" ");
        if (dotPosition != -1) {
            objectsText.setSpan(objectsSpan, 0, dotPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            objects_TV.setText(objectsText);
        }
    }

    /**
     * Does nothing before the layout exists; onCreateView shows the block only for an authorised
     * user.
     */
    public void enableUserInfo(boolean enable) {
        if (userInfo_LL != null) userInfo_LL.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
