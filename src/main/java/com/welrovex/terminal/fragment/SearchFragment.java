package com.welrovex.terminal.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldClusteredSelector;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.holder.SearchParams;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchFragment extends Fragment {
	private EMLSActivity parent;

	private LinearLayout layouts_LL;
	private ScrollView container_SV;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor prefEditor;
	
	private SearchParams paramsContainer;
	
	private FieldSelector dial;
	private FieldClusteredSelector type;
	
	private Button find_B;
	
	private String lastQuery;
	
	private int cols;
	private boolean configurationChanged;
	
	/** Ждать определения местоположения пользователя? */
	private final AtomicBoolean waitingLocationState = new AtomicBoolean();
	/** Если источник местоположения находится в отключённом состоянии более продолжительное время
	    задача отменит обработку */
	private TimerTask cancelSearch;
	/** Один таймер на все нажатия: у каждого нового таймера свой поток */
	private Timer cancelTimer;
	
	private boolean initialised;
	
	private Dialog waitDialog;
	
	/** Обработчик нажатия на кнопку "Найти" */
	private View.OnClickListener find = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final RequestExecutor.URLBuilder builder = RequestExecutor.buildUrl("v1.1/" + type.getValue() + '/');
			if ("rent".equals(dial.getValue())) {
				String cat = type.getValue();
				if ("flats".equals(cat)) {
					builder.addParams("type", "2");
				} else if ("rooms".equals(cat)) {
					builder.addParams("type", "1");
				} else if ("country".equals(cat)) {
					builder.addParams("type", "5");
				}
			}
			
			for (final Field field : paramsContainer.getActualList()) {
				if (field == null) {
					continue;
				}
				if (! field.check()) {
					// поле не прошло проверку: ожидается определение местоположения
					
					if (waitDialog == null) {
						waitDialog = new Dialog(parent);
						waitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						waitDialog.setContentView(R.layout.dialog_wait);
						((TextView) waitDialog.findViewById(R.id.tv_wait_dialog_message)).setText(R.string.location_updating);
						
						waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								waitingLocationState.set(false);
							}
						});
					}
					waitDialog.show();
					
					waitingLocationState.set(true);
					Storage.locationClient().actualizeLocation();
					cancelSearch = new TimerTask() {
						@Override public void run() {
							Easy.logD("задача сработала");
							// проверка и сброс флага за один шаг: поиск по найденному местоположению и отказ не идут вместе
							if (waitingLocationState.compareAndSet(true, false)) {
								parent.runOnUiThread(new Runnable() {
									@Override public void run() {
										if (waitDialog.isShowing()) {
											waitDialog.dismiss();
										}
										parent.showMessage("Не удалось определить местоположение. "
												+ "Используйте поиск по адресу или выполните запрос позже.");
										container_SV.smoothScrollTo(0, field.getTop());
									}
								});
							} else {
								Easy.logE("Задача вовремя не отменена");
							}
						}
					};
					if (cancelTimer == null) cancelTimer = new Timer();
					cancelTimer.schedule(cancelSearch, Registry.optI("nearest_try_time", 10000));
					return;
				}
				builder.addParams(field.getAllValues());
			}
			
			Bundle parcel = new Bundle();
			parcel.putString("category", paramsContainer.getCategory());
			parcel.putString("request_params", builder.getParams());
			parcel.putString("serialized_query", paramsContainer.serializeAll());
			EMLSApp.broadcast(BroadcastConstants.UPDATE_SEARCH, parcel);
			Easy.logI((Object[]) builder.getParams().split("&"));
			Easy.metricaEvent("button-search");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = (EMLSActivity) getActivity();
		View base_V = inflater.inflate(R.layout.fragment_search, null);
		
		layouts_LL = (LinearLayout) base_V.findViewById(R.id.ll_search_layouts);
		container_SV = (ScrollView) base_V.findViewById(R.id.sv_search_base);
		
		find_B = (Button) base_V.findViewById(R.id.b_search_find);
		find_B.setOnClickListener(find);
		
		preferences = parent.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
		prefEditor = preferences.edit();
		
		parent.head.startLoading();
		
		layouts_LL.post(new Runnable() {
			@Override public void run() {
				initForm();
				parent.head.finishLoading();
			}
		});
		
		return base_V;
	}
	
	public void newQuery(String query) {
		if (query != null && !query.equals(lastQuery)) {
			lastQuery = query;
			initForm();
			container_SV.scrollTo(0, 0);
		}
	}
	
	public void notifyLocationIsAvailable() {
		if (waitingLocationState.compareAndSet(true, false)) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			if (cancelSearch != null) {
				cancelSearch.cancel();
			}
			find.onClick(find_B);
		}
	}
	
	private void initForm() {
		cols = parent.getResources().getInteger(R.integer.search_cols);
		
		if (paramsContainer == null) {
			paramsContainer = new SearchParams(parent);
		}
		
		if (dial == null) {
			final String storedType = preferences.getString("search_dial_type", null);
			
			Map<String, String> dialType = new LinkedHashMap<>(2);
			dialType.put("Продажа", "sale");
			dialType.put("Аренда", "rent");
			dial = new FieldSelector(parent, "Сделка", "Тип сделки", dialType, "Продажа");
			
			LinearLayout layout = new LinearLayout(parent);
			layout.setTag("container");
			layouts_LL.addView(layout);
			
			layout.addView(dial);
			
			dial.post(new Runnable() {
				@Override
				public void run() {
					dial.setOnSelectedListener(new FieldSelector.OnSelectedListener() {
						@Override
						public void itemSelected(FieldSelector caller, String value) {
							String typeValue = type.getValue();
							type.setCluster(value);
							type.setSelectionByValue(typeValue);
						}
					});
					if (storedType != null) {
						dial.setSelectionByValue(storedType);
					}
				}
			});
		}
		
		if (type == null) {
			final String storedType = preferences.getString("search_object_type", null);
			
			FieldsDescriptor categorySale = new FieldsDescriptor(parent.getResources().openRawResource(R.raw.category_descriptor), ":", true);
			categorySale.remove("Жилая аренда"); // для продажи не нужно
			
			Map<String, String> categoryRent = new LinkedHashMap<>(categorySale);
			categoryRent.remove("Новостройки"); // для аренды не нужно
			
			type = new FieldClusteredSelector(parent, "Тип", "Тип недвижимости", null, "Квартиры");
			type.addCluster("sale", categorySale);
			type.addCluster("rent", categoryRent);
			type.setCluster("sale"); // кластер по умолчанию
			
			type.setOnSelectedListener(new FieldSelector.OnSelectedListener() {
				@Override public void itemSelected(FieldSelector caller, String value) {
					prefEditor
							.putString("search_dial_type", dial.getValue())
							.putString("search_object_type", type.getValue());
					
					paramsContainer.setCategory(dial.getValue(), value);
					
					int i;
					for (i = 0; i < layouts_LL.getChildCount(); i++) {
						View child = layouts_LL.getChildAt(i);
						if (child instanceof ViewGroup) {
							((ViewGroup) child).removeAllViews();
						}
					}
					layouts_LL.removeAllViews();
					
					final LinearLayout[] layouts = new LinearLayout[cols];
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.weight = 1.0f / cols;
					LinearLayout.LayoutParams d_params = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
					int margin = (int) parent.getResources().getDimension(R.dimen.m_default);
					d_params.setMargins(0, margin, 0, margin);
					
					for (i = 0; i < cols; i++) {
						layouts[i] = new LinearLayout(parent);
						layouts[i].setLayoutParams(layoutParams);
						layouts[i].setOrientation(LinearLayout.VERTICAL);
						
						if (i > 0) {
							ImageView divider = new ImageView(parent);
							divider.setLayoutParams(d_params);
							divider.setBackgroundColor(parent.getResources().getColor(R.color.line_color));
							layouts_LL.addView(divider);
						}
						
						layouts_LL.addView(layouts[i]);
					}
					
					// добавляются селекторы, разделитель и поля формы
					
					layouts[0].addView(dial);
					layouts[0].addView(type);
					layouts[0].addView(Utils.createDividerLine(parent));
					
					int childrenCount = (paramsContainer.getActualList().size() + 3) / cols;
					Easy.logD("Всего", paramsContainer.getActualList().size(), "В столбце", childrenCount);
					
					int j = 0;
					for (Field field : paramsContainer.getActualList()) {
						if (field == null) { // разделитель
							if (cols > 0 && j < cols - 1) {
								// поля продолжат добавляться в следующую колонку
								j ++;
								continue;
							}
							layouts[j].addView(Utils.createDividerLine(parent));
						} else {
							layouts[j].addView(field);
						}
					}
					
					container_SV.post(new Runnable() {
						@Override public void run() {
							container_SV.scrollTo(0, 0);
						}
					});
				}
			});
			
			LinearLayout layout = (LinearLayout) layouts_LL.findViewWithTag("container");
			layout.addView(type);
			if (storedType != null) {
				type.post(new Runnable() {
					@Override public void run() {
						type.setSelectionByValue(storedType);
					}
				});
			}
			
			initialised = true;
			Easy.logD(getClass().getSimpleName(), "initialised");
		}

		if (lastQuery != null) {
			paramsContainer.deserialize(lastQuery);

			String dvalue = paramsContainer.getDialType();
			String tvalue = paramsContainer.getObjectType();

			if (configurationChanged || !(dvalue + tvalue).equals(dial.getValue() + type.getValue())) {
				configurationChanged = false;
				dial.setSelectionByValue(dvalue);
				type.setSelectionByValue(tvalue);
			}
		}
	}
	
	@Override
	public void onPause() {
		if (initialised) {
			prefEditor.commit();
		}
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		cols = parent.getResources().getInteger(R.integer.search_cols);
		if (type != null) {
			type.touch();
		}
	}
	
}
