package com.welrovex.terminal.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.holder.Cartage;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.SearchHistoryAdapter;

import java.util.List;

public class SearchHistoryFragment extends Fragment {
	private EMLSActivity parent;
	private ListView items_LV;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = (EMLSActivity) getActivity();
		
		View base_V = inflater.inflate(R.layout.fragment_search_history, null);
		items_LV = (ListView) base_V.findViewById(R.id.lv_search_history_list);
		items_LV.addHeaderView(Utils.getEmptyView(parent, 0));
		items_LV.addFooterView(Utils.getEmptyView(parent, 0));
		items_LV.setEmptyView(base_V.findViewById(R.id.rl_search_history_empty));
		items_LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Easy.metricaEvent("button-saved-request");
				SearchHistoryAdapter.SearchItem item = (SearchHistoryAdapter.SearchItem) adapterView.getAdapter().getItem(i);
				Bundle parcel = new Bundle(3);
				parcel.putString("category", item.queryCat);
				parcel.putString("request_params", item.queryParams);
				parcel.putString("serialized_query", item.query);
				parcel.putBoolean("save", false);
				EMLSApp.broadcast(BroadcastConstants.UPDATE_SEARCH, parcel);
			}
		});
		return base_V;
	}
	
	public void update() {
		parent.head.startLoading();
		
		DatabaseInvoker.addTask(new DatabaseTask<List<Cartage>>(parent, DatabaseTask.PRIORITY_HIGH) {
			@Override
			protected List<Cartage> run(DBAdapter db) {
				return db.getSearchHistory();
			}
			
			@Override
			protected void processResult(List<Cartage> result) {
				parent.head.finishLoading();
				if (result != null) {
					Easy.logD("Сохранённых запросов", result.size());
					SearchHistoryAdapter adapter = new SearchHistoryAdapter(result);
					items_LV.setItemsCanFocus(true);
					items_LV.setAdapter(adapter);
				}
			}
		}, "Загрузка истории поиска");
	}
}
