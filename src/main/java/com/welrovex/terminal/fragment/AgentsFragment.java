/*
 * Shows a list of agents framed by a header and a footer text row, and opens the phone dialer when
 * a row with a phone number is tapped. onCreateView must run before loadAgents, because it sets
 * parent, the list and both text rows that loadAgents uses. loadAgents asks the server for the
 * agent list, puts the response's leading and trailing texts into the header and footer, and
 * replaces the list adapter with one built from the returned items. When the list is empty or the
 * request fails, it shows a toast instead.
 */
package com.welrovex.terminal.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.Agent;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.view.AgentsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentsFragment extends Fragment {

    /**
     * Host activity, set in onCreateView; used for the loading indicator in its head and for
     * toasts.
     */
    private EMLSActivity parent;
    private TextView header_TV;
    private TextView footer_TV;
    private ListView list_LV;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_agents, null);
        parent = (EMLSActivity) getActivity();

        list_LV = (ListView) fragmentLayout.findViewById(R.id.lv_agents);
        list_LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Agent agent = (Agent) list_LV.getAdapter().getItem(i);
                // header and footer rows carry no agent
                if (agent != null && agent.phone != null) {
                    // Keeps only digits and plus signs, so "+7 (900) 123-45-67" becomes
                    // "+79001234567" before it is put into a tel: URI.
                    String phone = agent.phone.replaceAll("[^\\d+]", "");
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Easy.logE("Phone click exception (phone:", agent.phone + ")", e.toString());
                    }
                }
            }
        });

        // The same layout is inflated twice because one view instance cannot be both the header
        // and the footer.
        header_TV = (TextView) inflater.inflate(R.layout.view_tv_agents_header_footer, null);
        footer_TV = (TextView) inflater.inflate(R.layout.view_tv_agents_header_footer, null);
        Typeface label_typeface = (Typeface) Storage.get("myriadPro");
        header_TV.setTypeface(label_typeface);
        footer_TV.setTypeface(label_typeface);
        // Header and footer are added here, before loadAgents calls setAdapter, which older
        // Android versions require.
        list_LV.addHeaderView(header_TV);
        list_LV.addFooterView(footer_TV);

        return fragmentLayout;
    }

    public void loadAgents() {
        parent.head.startLoading();
        EMLSRequest request = new EMLSRequest("v1.1/base/agent/");
        request.execute(new RequestExecutor.Callback() {
            @Override
            public void handle(boolean result) {
                parent.head.finishLoading();
                if (result) {
                    JSONObject json = getSelfRequest().getJson();
                    // optString gives "" for a missing field, so a response without "error" counts
                    // as a failure.
                    if ("0".equals(json.optString("error"))) {
                        header_TV.setText(json.optString("text_before"));
                        footer_TV.setText(json.optString("text_after"));

                        JSONArray agentsArray = json.optJSONArray("items");
                        if (agentsArray != null) {

                            // An empty array leaves any earlier adapter in place and shows the
                            // empty-list toast rather than the generic one.
                            if (agentsArray.length() == 0) {
                                parent.showToast("Список агентов пуст");
                                return;
                            }

                            List<Agent> agents = new ArrayList<Agent>(agentsArray.length());
                            for (int i = 0; i < agentsArray.length(); i++) {
                                Agent agent = new Agent();
                                agent.initFromJSON(agentsArray.optJSONObject(i));
                                agents.add(agent);
                            }
                            list_LV.setAdapter(new AgentsAdapter(agents));
                            return;
                        }
                    }
                }
                // Reached when the request fails, the error field is not "0", or "items" is absent
                // or not an array.
                parent.showToast("Не удалось загрузить список агентов");
            }
        });
    }

}
