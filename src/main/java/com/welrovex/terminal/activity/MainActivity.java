package com.welrovex.terminal.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.fragment.AgentsFragment;
import com.welrovex.terminal.fragment.BalanceFragment;
import com.welrovex.terminal.fragment.ExtensionMapFragment;
import com.welrovex.terminal.fragment.ObjectsFragment;
import com.welrovex.terminal.fragment.SearchFragment;
import com.welrovex.terminal.fragment.SearchHistoryFragment;
import com.welrovex.terminal.fragment.StartFragment;
import com.welrovex.terminal.holder.Cartage;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.ListHolder;
import com.welrovex.terminal.holder.RealtyClass;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.Authorizer;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.Head;
import com.welrovex.terminal.view.MineSideBarAdapter;
import com.welrovex.terminal.view.ProportionalImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends EMLSActivity
{
	//----- constants ------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final String SAVED_JSON_PREFIX = "realty_";
	private static final String SAVED_OBJECTS = "objects_list";
	private static final long UPDATE_BALANCE_INTERVAL = 1000 * 60 * 3;

	//----- fields ---------------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean backToResult;
	private FieldsDescriptor descriptor;
	private List<RealtyClass> realtyClasses;
	private String lastSerializedQuery;
	private String realtyClass;
	private boolean handlingLocationUpdates;
	private boolean objectsFiltered;
	private boolean archiveShowing;
	private boolean isStopped;
	private long lastBalanceUpdate;

	//----- listeners and executors ----------------------------------------------------------------------------------------------------------------------------------------------

	private ObjectsFragment.OnLoadMoreListener loadMore = new ObjectsFragment.OnLoadMoreListener()
	{
		@Override
		public void onLoadMore(ListHolder list)
		{
			if (list.loadMoreUrl != null && list.objects != null && !list.objects.isEmpty())
			{
				String url = RequestExecutor.buildUrl(list.loadMoreUrl)
						.addParams("page", list.getNextPageNumber())
						.addParams("ios", 1).toString();

				head.startLoading();

				Intent service = new Intent(MainActivity.this, ContentService.class);
				service.putExtra("url", url);
				service.putExtra("part", "load_more");
				service.putExtra("category", list.objects.get(0).id.getBase());
				service.putExtra("signed", Storage.user().isOwnObject(list.objects.get(0)));
				service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
				service.putExtra("archive", list.loadMoreUrl.contains("archive"));
				startService(service);
				list.lazyLoading = true;
			}
		}
	};

	//----- windows --------------------------------------------------------------------------------------------------------------------------------------------------------------

	private MapButtonClickListener mapClick;
	private Map<String, ListHolder> lists;
	private Map<String, ListHolder> listsArchive;
	private ListHolder.ListHolderFactory listFactoryActive;
	private ListHolder.ListHolderFactory listFactoryArchive;
	private ListHolder favoriteObjects;
	private ListHolder searchingObjects;
	private ListHolder nearestObjects;
	private ListHolder mapObjects;
	private ListHolder emlsIdResult;
	//some fragments
	private ObjectsFragment objectsFragment;
	private SearchHistoryFragment historyFragment;
	private ExtensionMapFragment mapFragment;
	private SearchFragment searchFragment;
	private BalanceFragment balanceFragment;
	private StartFragment startFragment;
	private AgentsFragment agentsFragment;
	private Fragment currentFragment;

	//----- views ----------------------------------------------------------------------------------------------------------------------------------------------------------------

	//search toolbar
	private View searchToolbar_V;
	private TextView searchInfo_TV;
	private TextView searchType_TV;
	private FieldsDescriptor searchInfoDescriptor;
	//archive toolbar
	private View archiveToolbar_V;
	private Button showArchive_B;
	private TextView archiveCount_TV;
	//sideBar stuff
	private ListView sideMenu_LV;
	private DrawerLayout side_DL;
	//map button on head
	private ImageButton mapOrList_B;
	//window manager
	private WindowManager windowManager;

	//----- overrides ------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void init()
	{
		setContentView(R.layout.activity_main);
		isMainActivity = true;

		searchToolbar_V = findViewById(R.id.ll_main_search_toolbar);

		archiveToolbar_V = findViewById(R.id.rl_main_archive_toolbar);
		showArchive_B = (Button) findViewById(R.id.b_main_show_archive);

		searchInfo_TV = (TextView) findViewById(R.id.tv_main_request_info);
		searchType_TV = (TextView) findViewById(R.id.tv_mine_request_type);
		archiveCount_TV = (TextView) findViewById(R.id.tv_main_archive_count);

		windowManager = new WindowManager();
		sideMenu_LV = (ListView) findViewById(R.id.lv_drawer);
		side_DL = (DrawerLayout) findViewById(R.id.dl_main);

		searchToolbar_V.setVisibility(View.GONE);
		archiveToolbar_V.setVisibility(View.GONE);
		findViewById(R.id.b_main_edit_question).setOnClickListener(editSearchClick);
		//map button
		mapClick = new MapButtonClickListener();

		mapOrList_B = head.addRightButton(getResources().getDrawable(R.drawable.ic_action_map_white), this);
		mapOrList_B.setOnClickListener(mapClick);

		//init lists factories and certain lists
		ListHolder.ListHolderFactory listHolderFactory = new ListHolder.ListHolderFactory();
		listHolderFactory.addState("empty", getResources().getDrawable(R.drawable.tumbleweed), getString(R.string.empty_list));
		listHolderFactory.addState("loading", getResources().getDrawable(R.drawable.connecting_2), getString(R.string.information_loading));
		favoriteObjects = listHolderFactory.newHolder();
		emlsIdResult = listHolderFactory.newHolder();
		searchingObjects = listHolderFactory.newHolder();
		searchingObjects.listener = loadMore;
		mapObjects = listHolderFactory.newHolder();
		nearestObjects = listHolderFactory.newHolder();
		nearestObjects.addState("gps", getResources().getDrawable(R.drawable.gps), getString(R.string.recognizing_coordinates));
		nearestObjects.spanned = true;

		objectsFragment = new ObjectsFragment();
		searchFragment = new SearchFragment();
		historyFragment = new SearchHistoryFragment();
		mapFragment = new ExtensionMapFragment();
		balanceFragment = new BalanceFragment();
		startFragment = new StartFragment();
		agentsFragment = new AgentsFragment();

		initSigned();
		initSideBar();
		addNearestDropdownFiltration();

		head.setLeftButtonClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (side_DL.isDrawerOpen(sideMenu_LV))
					side_DL.closeDrawer(sideMenu_LV);
				else
					side_DL.openDrawer(sideMenu_LV);
			}
		});
		head.setUpdateClick(new View.OnClickListener()
		{
			long lastUpdate;
			@Override
			public void onClick(View view)
			{
				long now = System.currentTimeMillis();
				switch (windowManager.getCurrentCode())
				{
					case R.string.balance:
						loadCategories();
						if (System.currentTimeMillis() - lastBalanceUpdate < UPDATE_BALANCE_INTERVAL)
						{
							head.startLoading();
							head.finishLoading();
						}
						else
							updateBalance();
						break;
					case R.string.objects_nearest:
						if (now - lastUpdate > 10000)
						{
							loadNearest();
							lastUpdate = now;
						}
						else
						{
							head.startLoading();
							head.finishLoading();
						}
						break;
					case R.string.cabinet:
						load(realtyClass, false);
						break;
				}

			}
		});

		showArchive_B.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!archiveShowing)
				{
					load(realtyClass, true);
				}
				else
				{
					windowManager.switchWindow(R.string.cabinet);
				}
			}
		});

		searchToolbar_V.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.fl_main_content, startFragment);
					transaction.add(R.id.fl_main_content, objectsFragment);
					transaction.add(R.id.fl_main_content, searchFragment);
					transaction.add(R.id.fl_main_content, historyFragment);
					transaction.add(R.id.fl_main_content, mapFragment);
					transaction.add(R.id.fl_main_content, balanceFragment);
					transaction.add(R.id.fl_main_content, agentsFragment);
					transaction.hide(objectsFragment);
					transaction.hide(searchFragment);
					transaction.hide(historyFragment);
					transaction.hide(mapFragment);
					transaction.hide(balanceFragment);
					transaction.hide(agentsFragment);

					try
					{
						transaction.commit();
						currentFragment = startFragment;
						windowManager.switchWindow(R.string.start);
					}
					catch (IllegalStateException e)
					{
						Easy.logE(e);
					}
				}
			}
		});

		checkFavorites();

		searchInfo_TV.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				((EMLSApp) getApplication()).updateStreets(getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, MODE_PRIVATE));
				DatabaseInvoker.instance().clearDB();
			}
		}, 5 * 1000);
	}

	private void checkFavorites()
	{
		final EMLSRequest checkFavorites = new EMLSRequest("v1.1/base/deleted/", "POST");
		Map<String, String> params = new HashMap<>();
		for (Id id : Storage.getConcurrentFavorites())
		{
			String existing = params.get(id.getBase());
			if (existing == null)
				params.put(id.getBase(), id.getId());
			else
				params.put(id.getBase(), existing + "," + id.getId());
		}
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			checkFavorites.addPostParams(entry.getKey(), entry.getValue());
		}
		checkFavorites.execute(new RequestExecutor.Callback()
		{
			@Override
			public void handle(boolean success)
			{
				if (success)
				{
					JSONObject response = getSelfRequest().getJson(); // {amount: x, items: {base:[id, id]}}
					if (response.optInt("amount", 0) == 0)
					{
						Easy.logI("Ни один из избранных объектов не удалён");
					}
					else
					{
						Easy.logI("Удалено избранных объектов:", response.optString("amount"));
						response = response.optJSONObject("items");
						if (response == null)
							Easy.logE("Broken response removed");
						else
						{
							Iterator<String> iterator = response.keys();
							while (iterator.hasNext())
							{
								String category = iterator.next();
								JSONArray ids = response.optJSONArray(category);
								if (ids != null)
								{
									for (int i = 0; i < ids.length(); i++)
									{
										Intent intent = new Intent(MainActivity.this, ContentService.class);
										intent.putExtra("action", ContentService.ACTION_REMOVE_FAVORITE);
										intent.putExtra("id", new Id(ids.optString(i), category));
										startService(intent);
									}
								}
							}
							loadFavorites();
						}
					}
				}
			}
		});
	}

	private void changeFragment(Fragment newFragment)
	{
		if (newFragment != currentFragment)
		{
			getSupportFragmentManager().beginTransaction()
					.hide(currentFragment)
					.show(newFragment)
					.commitAllowingStateLoss(); // a logout broadcast may switch the window while a card covers this screen
			currentFragment = newFragment;
		}
	}

	private void initSigned()
	{
		lists = new HashMap<String, ListHolder>();
		listsArchive = new HashMap<String, ListHolder>();
		realtyClasses = new ArrayList<RealtyClass>();
		descriptor = new FieldsDescriptor(getResources().openRawResource(R.raw.category_descriptor), ":", false);

		if (!Storage.user().isAuthorised())
		{
			Authorizer authorizer = new Authorizer(this);
			boolean result = authorizer.setSavedUser();
			if (!result)
				return;
			else
				Easy.logI("Авторизованный пользователь");
		}

		listFactoryActive = new ListHolder.ListHolderFactory();
		listFactoryArchive = new ListHolder.ListHolderFactory();
		listFactoryActive.addState("empty", getResources().getDrawable(R.drawable.tumbleweed), getString(R.string.empty_list_authorised));
		listFactoryArchive.addState("empty", getResources().getDrawable(R.drawable.tumbleweed), getString(R.string.empty_list_authorised_archive));
		listFactoryActive.addState("loading", getResources().getDrawable(R.drawable.connecting_2), getString(R.string.information_loading));
		listFactoryArchive.addState("loading", getResources().getDrawable(R.drawable.connecting_2), getString(R.string.information_loading));
		listFactoryActive.filtering = true;
		listFactoryArchive.filtering = true;
		for (String category : descriptor.keySet())
		{
			List<RealtyObject> objects = new ArrayList<RealtyObject>();
			JSONObject saved = getSavedJson(SAVED_JSON_PREFIX + category);
			ListHolder list = listFactoryActive.newHolder(objects, 0);
			if (saved != null)
			{
				objects.addAll(Utils.parseJsonToRealtyObjects(saved.optJSONArray("items")));
				Storage.objects().put(objects);
				list.total = saved.optInt("allcount", 0);
				list.loadMoreUrl = "v1.1/" + category + "/?agent=" + Storage.user().id;
				list.listener = loadMore;
			}
			lists.put(category, list);
		}
		loadCategories();
		setObjectsCategories(getSavedJson(SAVED_OBJECTS));
		performPreLoading();
		updateBalance();
	}

	private void loadCategories()
	{
		final EMLSRequest request = new EMLSSignedRequest("v1.1/stat/agent/" + Storage.user().id);
		request.execute(new RequestExecutor.Callback()
		{
			@Override
			public void handle(boolean success)
			{
				if (success)
				{
					try
					{
						JSONObject response = request.getJsonArray().getJSONObject(0).getJSONObject("stat_agent");
						if (startFragment != null)
							startFragment.setAmount(response.getString("amount-active"));
						if (compareAndSetJson(SAVED_OBJECTS, response))
							Easy.logD("Список категорий совпадает с закэшированным");
						else
						{
							setObjectsCategories(response);
							initSideBar();
						}
					}
					catch (JSONException e)
					{
						Easy.logE(e);
					}
				}
			}
		});
	}

	//stores json in user preferences, returns true if the stored value was already the same
	protected final boolean compareAndSetJson(String preferenceName, JSONObject json)
	{
		if (Storage.getUserPreferences().getString(preferenceName, "").equals(json.toString()))
			return true;
		Storage.getUserPreferences().edit().putString(preferenceName, json.toString()).commit();
		return false;
	}

	@Override
	protected void handleCommand(char command, Intent intent)
	{
		switch (command)
		{
			case BroadcastConstants.UPDATE_SEARCH:
				objectsFiltered = false;
				newSearchIntent(intent);
				break;
			case BroadcastConstants.OBJECTS_LOADED:
				updateList(intent);
				break;
			case BroadcastConstants.AUTHORIZED:
				initSigned();
				initSideBar();
				loadCategories();
				updateBalance();
				if (!isStopped)
					windowManager.switchWindow(R.string.balance);
				startFragment.enableUserInfo(true);
				break;
			case BroadcastConstants.DEAUTHORIZED:
				if (windowManager.getCurrentCode() == R.string.balance || windowManager.getCurrentCode() == R.string.cabinet || currentFragment == balanceFragment)
					windowManager.switchWindow(R.string.start);
				startFragment.clearInfo();
				startFragment.enableUserInfo(false);
				initSideBar();
				break;
			case BroadcastConstants.BALANCE_UPDATED:
				invalidateBalance(intent);
				break;
			case BroadcastConstants.LOCATION_UPDATED:
				if (handlingLocationUpdates)
				{
					handlingLocationUpdates = false;
					Location location = Storage.locationClient().getActualLocation();
					if (location == null)
					{
						showToast(getString(R.string.no_coordinates));
						head.finishLoading();
					}
					else
						loadFromLocation(location);
				}
				searchFragment.notifyLocationIsAvailable();
				break;
			case BroadcastConstants.CLICK_TO_PART:
				int windowCode = intent.getIntExtra("code", R.string.start);
				if (windowCode == R.string.cabinet)
				{
					if (Storage.user().isAuthorised())
					{
						side_DL.openDrawer(sideMenu_LV);
						sideMenu_LV.postDelayed(new Runnable()
						{
							@Override
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							public void run()
							{
								try
								{
									sideMenu_LV.smoothScrollToPositionFromTop(7, 0);
								}
								catch (NoSuchMethodError ignore)
								{

								}
							}
						}, 500);
					}
					else
					{
						Authorizer authorizer = new Authorizer(this);
						authorizer.authorize();
					}
				}
				else
				{
					windowManager.switchWindow(windowCode);
				}
				break;
			case BroadcastConstants.UPDATE_COUNTS:
				initSideBar();
				break;
		}
	}

	//----- logic ----------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Loads the agent's active objects of every category in background
	 */
	private void performPreLoading()
	{
		Intent service = new Intent(MainActivity.this, ContentService.class);
		service.putExtra("part", "signed");
		service.putExtra("preloading", true);
		service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
		for (String category : descriptor.keySet())
		{
			service.putExtra("url", EMLSRequest.buildUrl("v1.1/" + category + "/").addParams("agent", Storage.user().id).toString());
			service.putExtra("category", category);
			startService(service);
		}
	}

	private void load(String currentClass, boolean archive)
	{
		Intent service = new Intent(MainActivity.this, ContentService.class);
		RequestExecutor.URLBuilder url = EMLSRequest.buildUrl("v1.1/" + currentClass + "/").addParams("agent", Storage.user().id);
		if (archive)
			url.addParams("archive", 1);
		service.putExtra("url", url.toString());
		service.putExtra("category", currentClass);
		service.putExtra("part", "signed");
		service.putExtra("preloading", false);
		service.putExtra("archive", archive);
		service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
		startService(service);
		Easy.logD("Загрузка категории " + currentClass, (archive ? "архивные" : ""));
		head.startLoading();
	}

	private void setList(String category, Id[] ids, int allCount, boolean archive)
	{
		List<RealtyObject> objects = Storage.objects().get(ids);
		Storage.user().addOwnObjects(objects);
		if (archive)
			Storage.user().addArchiveObjects(objects);
		else //active objects must not stay marked as archive ones
		{
			for (RealtyObject object : objects)
			{
				if (Storage.user().isArchiveObject(object))
				{
					Easy.fail("Object not removed from archive " + object.id);
					Storage.user().removeArchiveObject(object);
				}
			}
		}
		ListHolder list;
		if (archive)
			list = listsArchive.get(category);
		else
			list = lists.get(category);
		if (list == null)
		{
			if (archive)
			{
				list = listFactoryArchive.newHolder(objects, 0);
				listsArchive.put(category, list);
			}
			else
			{
				list = listFactoryActive.newHolder(objects, 0);
				lists.put(category, list);
			}
		}
		else
			list.objects.addAll(objects);
		list.clearState();
		list.total = allCount;
		list.loadMoreUrl = "v1.1/" + category + "/?agent=" + Storage.user().id + (archive ? "&archive=1" : "");
		list.listener = loadMore;
	}

	protected void updateBalance()
	{
		head.startLoading();
		Intent service = new Intent(MainActivity.this, ContentService.class);
		service.putExtra("action", ContentService.ACTION_UPDATE_BALANCE);
		startService(service);
	}

	private void initSideBar()
	{
		//menu descriptor
		List<MineSideBarAdapter.AdapterCat> items = new ArrayList<MineSideBarAdapter.AdapterCat>(10);
		items.add(new MineSideBarAdapter.AdapterCat("Недвижимость"));
		items.add(new MineSideBarAdapter.AdapterCat(R.string.search, R.drawable._state_side_search));
		items.add(new MineSideBarAdapter.AdapterCat(R.string.map_watch, R.drawable._state_side_map));
		items.add(new MineSideBarAdapter.AdapterCat(R.string.objects_nearest, R.drawable._state_side_nearest));

		final MineSideBarAdapter.AdapterCat favoritesCat = new MineSideBarAdapter.AdapterCat(R.string.favorites, R.drawable._state_side_favorite);
		final MineSideBarAdapter.AdapterCat recentCat = new MineSideBarAdapter.AdapterCat(R.string.recent_searches, R.drawable._state_side_recent);
		DatabaseInvoker.addTask(new DatabaseTask<Cartage>(this)
		{
			@Override
			protected Cartage run(DBAdapter db)
			{
				return db.getSavedCount();
			}

			@Override
			protected void processResult(Cartage result)
			{
				if (!"0".equals(result.getString(0)))
					favoritesCat.archive = result.getString(0);
				if (!"0".equals(result.getString(1)))
					recentCat.archive = result.getString(1);
				((MineSideBarAdapter) sideMenu_LV.getAdapter()).notifyDataSetChanged();
			}
		}, "Sidebar statistic update");
		items.add(favoritesCat);
		items.add(recentCat);
		items.add(new MineSideBarAdapter.AdapterCat(R.string.agents, R.drawable._state_side_agents));
		//this cat + items like it sets category to fragment and if we want to go in that category we should first enable category and then switch fragment
		MineSideBarAdapter.AdapterCat cabinetCat = new MineSideBarAdapter.AdapterCat(getString(R.string.cabinet), R.string.cabinet);
		items.add(cabinetCat);

		if (Storage.user().isAuthorised())
		{
			items.add(new MineSideBarAdapter.AdapterCat(R.string.balance, R.drawable._state_side_balance));
			items.add(new MineSideBarAdapter.AdapterCat(R.string.add_object, R.drawable._state_side_add));
			for (RealtyClass item : realtyClasses)
			{
				MineSideBarAdapter.AdapterCat cat = new MineSideBarAdapter.AdapterCat(item.description, cabinetCat, item.category);
				cat.count = item.count;
				cat.archive = item.archive;
				items.add(cat);
			}
			items.add(new MineSideBarAdapter.AdapterCat("Выход", R.drawable._state_side_cabinet, new Runnable()
			{
				@Override
				public void run()
				{
					EMLSApp.reAuthorize();
					initSideBar();
					windowManager.switchWindow(R.string.start);

					//clear balance of the previous user
					balanceFragment.clearBalance();
				}
			}));
		}
		else
		{
			items.add(new MineSideBarAdapter.AdapterCat("Вход", R.drawable._state_side_cabinet, new Runnable()
			{
				@Override
				public void run()
				{
					Authorizer authorizer = new Authorizer(MainActivity.this);
					authorizer.authorize();
				}
			}));
		}

		items.add(new MineSideBarAdapter.AdapterCat("Информация"));

		if (Registry.optB("lottery"))
			items.add(new MineSideBarAdapter.AdapterCat(R.string.lottery, R.drawable._state_side_lottery));

		items.add(new MineSideBarAdapter.AdapterCat(R.string.feedback, R.drawable._state_side_feedback));
		items.add(new MineSideBarAdapter.AdapterCat(R.string.options, R.drawable._state_side_options));
		if (Registry.optB("settings_available"))
			items.add(new MineSideBarAdapter.AdapterCat(R.string.settings, R.drawable._state_side_options));

		sideMenu_LV.setAdapter(new MineSideBarAdapter(items));
		sideMenu_LV.setOnItemClickListener(windowManager);
		side_DL.setDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
			}
		});
	}

	private void setObjectsCategories(JSONObject response)
	{
		if (response != null)
		{
			realtyClasses.clear();
			for (String cur : descriptor.keySet())
			{
				if (!response.has(cur + "-active"))
				{
					Easy.logE("Stats agent not contained category", cur);
					continue;
				}
				RealtyClass item = new RealtyClass();
				item.count = response.optString(cur + "-active");
				item.archive = response.optString(cur + "-archive");
				if ("0".equals(item.count) && "0".equals(item.archive))
					continue; // categories without objects are not shown
				realtyClasses.add(item);
				item.category = cur;
				item.description = descriptor.getDescription(cur);
				if (cur.contains("archive"))
					item.archive = response.optString(cur);
			}
			if (startFragment != null && response.has("amount-active"))
				startFragment.setAmount(response.optString("amount-active"));
		}
	}

	private void addNearestDropdownFiltration()
	{
		head.setOnDropdownItemClickListener(new Head.OnDropdownItemClickListener()
		{
			@Override
			public void onItemClick(String label)
			{
				nearestObjects.clearFilter();
				if (!getString(R.string.objects_nearest).equals(label))
				{
					List<Id> idsList = new LinkedList<Id>();
					for (RealtyObject object : nearestObjects.objects)
					{
						if (label.equals(object.groupName))
							idsList.add(object.id);
					}
					nearestObjects.filter(idsList);
				}
				objectsFragment.invalidate(true);
				objectsFiltered = false;
			}
		});
	}

	private void loadNearest()
	{
		Location location = Storage.locationClient().getActualLocation();
		handlingLocationUpdates = location == null;
		if (!handlingLocationUpdates)
			loadFromLocation(location);
		else
		{
			nearestObjects.setState("gps");
			objectsFragment.invalidateListInfo();
			Storage.locationClient().actualizeLocation();

			checkLocationProviders();
		}
	}

	private void checkLocationProviders()
	{
		final SharedPreferences preferences = EMLSApp.getAppContext().getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, MODE_PRIVATE);
		if (!preferences.getBoolean("show_location_dialog", false))
		{
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null)
			{
				Easy.logE("Location manager is null");
			}
			else
			{
				boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				String message;
				if (!gps && !net)
				{
					message = "Для определения местоположения включите службы геопозиционирования";
				}
				else if (!gps)
				{
					message = "Для более точного определения вашего местоположения включите GPS";
				}
				else if (!net)
				{
					message = "Для более точного позиционирования включите определение местоположения по беспроводным сетям";
				}
				else
					return; // ok

				final Dialog dialog = new Dialog(this);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentView(R.layout.dialog_location_provider);
				final CheckBox notShowAgain = (CheckBox) dialog.findViewById(R.id.cb_location_show_again);
				dialog.findViewById(R.id.tv_location_show_again).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						notShowAgain.setChecked(!notShowAgain.isChecked());
					}
				});
				((TextView) dialog.findViewById(R.id.tv_location_message)).setText(message);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{
						if (notShowAgain.isChecked())
							preferences.edit().putBoolean("show_location_dialog", true).commit();
					}
				});
				dialog.findViewById(R.id.b_location_on).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
				dialog.findViewById(R.id.b_location_cancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	private void loadFavorites()
	{
		head.startLoading();
		favoriteObjects.setState("loading");
		DatabaseInvoker.addTask(new DatabaseTask<List<RealtyObject>>(this)
		{
			@Override
			protected List<RealtyObject> run(DBAdapter db)
			{
				return db.getFavoriteObjects();
			}

			@Override
			protected void processResult(List<RealtyObject> result)
			{
				head.finishLoading();
				favoriteObjects.clearState();
				favoriteObjects.objects.clear();
				if (result != null)
				{
					favoriteObjects.objects.addAll(result);
					Storage.objects().put(result);
				}
				if (objectsFragment != null)
				{
					objectsFragment.invalidate();
					mapFragment.invalidateMarkers();
				}
			}
		}, "Загрузка избранного");
	}

	/**
	 * {@link ObjectsFragment}
	 */
	private void updateList(final Intent intent)
	{
		head.finishLoading();
		String part = intent.getStringExtra("part");
		if (!intent.getBooleanExtra("result", false))
		{

			if ("search".equals(part) || "load_more".equals(part))
				searchingObjects.clearState();
			else if ("nearest".equals(part))
				nearestObjects.clearState();
			else if ("signed".equals(part))
			{
				try
				{
					lists.get(intent.getStringExtra("category")).clearState();
				}
				catch (NullPointerException e)
				{
					Easy.logE(e);
				}
			}

			if (intent.hasExtra("error"))
			{
				if ("search".equals(part) && intent.getIntExtra("error_code", -1) == 13)
				{
					showMessage(intent.getStringExtra("error"), editSearchClick);
				}
				else if ("map".equals(part))
				{
					mapObjects.total = intent.getIntExtra("all_count_map", 0);
				}
				else
				{
					showMessage(intent.getStringExtra("error"));
				}
			}
			else if (!intent.getBooleanExtra("preloading", false))
			{
				showToast("Загрузка не удалась");
			}
			if (objectsFragment != null)
				objectsFragment.invalidate();
			if (!"map".equals(part))
				return;
		}

		String url = intent.getStringExtra("url");
		//got answer from server
		if ("search".equals(part) || "map".equals(part))
		{
			searchingObjects.clearState();
			Parcelable[] ids = intent.getParcelableArrayExtra("ids");
			searchingObjects.objects.addAll(Storage.objects().get(Arrays.copyOf(ids, ids.length, Id[].class)));
			searchingObjects.total = intent.getIntExtra("all_count", 0);
			searchingObjects.loadMoreUrl = url;

			ids = intent.getParcelableArrayExtra("for_map");
			if (ids != null)
			{
				mapObjects.objects.clear();
				mapObjects.objects.addAll(Storage.objects().get(Arrays.copyOf(ids, ids.length, Id[].class)));
				mapObjects.total = searchingObjects.total;
			}
			updateResultLabel();
		}
		else if ("load_more".equals(part))
		{
			boolean signed = intent.getBooleanExtra("signed", false);
			ListHolder list;
			if (signed)
			{
				if (intent.getBooleanExtra("archive", false))
					list = listsArchive.get(intent.getStringExtra("category"));
				else
					list = lists.get(intent.getStringExtra("category"));
			}
			else
			{
				list = searchingObjects;
				Easy.metricaEvent("search-result-next");
			}
			list.lazyLoading = false;
			Parcelable[] ids = intent.getParcelableArrayExtra("ids");
			list.objects.addAll(Storage.objects().get(Arrays.copyOf(ids, ids.length, Id[].class)));
			list.total = intent.getIntExtra("all_count", 0);
			if (signed)
				Storage.user().addOwnObjects(list.objects);
			else
				updateResultLabel();
		}
		else if ("nearest".equals(part))
		{
			head.finishLoading();
			nearestObjects.clearState();
			objectsFragment.invalidateListInfo();
			JSONObject object;
			try
			{
				object = new JSONObject(intent.getStringExtra("json"));
			}
			catch (JSONException ignore)
			{
				object = new JSONObject();
			}

			nearestObjects.objects.clear();
			Parcelable[] payed = intent.getParcelableArrayExtra("payed");
			addItems(Arrays.copyOf(payed, payed.length, Id[].class));

			if (object.has("banner"))
			{
				RealtyObject bannerObject = new RealtyObject();
				bannerObject.setCustomView(createBannerFromSource(object.optJSONObject("banner")));
				nearestObjects.objects.add(bannerObject);
			}

			RealtyObject other = new RealtyObject();
			FrameLayout otherContainer_V = (FrameLayout) getLayoutInflater().inflate(R.layout.view_button_in_list, null);
			Button other_B = (Button) otherContainer_V.getChildAt(0);
			other_B.setText(R.string.all_objects_nearest);
			other_B.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Easy.metricaEvent("near-all");
					nearestObjects.objects.clear();
					Parcelable[] ids = intent.getParcelableArrayExtra("ids");
					addItems(Arrays.copyOf(ids, ids.length, Id[].class));
					objectsFragment.invalidate(true);
					mapFragment.invalidateMarkers();
				}
			});
			other.setCustomView(otherContainer_V);
			nearestObjects.objects.add(other);
		}
		else if ("signed".equals(part))
		{
			boolean preloading = intent.getBooleanExtra("preloading", false);
			if (!preloading)
				head.finishLoading();
			String category = intent.getStringExtra("category");
			boolean archive = intent.getBooleanExtra("archive", false);
			Easy.logD("Загружена категория ", category, "Предзагрузка:", (preloading ? "да" : "нет"),
					"Архивные:", (archive ? "да" : "нет"));
			boolean countEdited = intent.getBooleanExtra("count_edited", false);
			//category counts have changed, reload them
			if (countEdited)
				loadCategories();

			ListHolder holder;
			if (archive)
				holder = listsArchive.get(category);
			else
				holder = lists.get(category);

			if (holder != null)
				holder.objects.clear();
			try
			{
				JSONObject object = new JSONObject(intent.getStringExtra("json"));
				if (!archive && compareAndSetJson(SAVED_JSON_PREFIX + category, object))
					Easy.logD("Объекты " + category + " совпадают с закэшированными");

				Parcelable[] ids = intent.getParcelableArrayExtra("ids");
				setList(category, Arrays.copyOf(ids, ids.length, Id[].class), intent.getIntExtra("all_count", 0), archive);
				if (archive)
				{
					objectsFragment.setNewList(listsArchive.get(realtyClass));
					archiveShowing = true;
					showArchive_B.setText(R.string.show_active);
				}
			}
			catch (JSONException e)
			{
				Easy.logE(e);
			}
		}
		else if ("emls_id".equals(part))
		{
			Parcelable[] ids = intent.getParcelableArrayExtra("ids");
			Id[] newIds = Arrays.copyOf(ids, ids.length, Id[].class);
			List<RealtyObject> objects = Storage.objects().get(newIds);
			if (objects.size() == 1)
			{
				Bundle options = new Bundle(2);
				options.putParcelableArray("ids", newIds);
				options.putInt("index", 0);
				goTo(RealtyViewActivity.class, options);
			}
			else
			{
				emlsIdResult.objects.clear();
				emlsIdResult.objects.addAll(objects);
				windowManager.switchWindow(R.string.search_emls_id);
			}
		}

		if (objectsFragment != null)
		{
			objectsFragment.invalidate();
			mapOrList_B.post(new Runnable()
			{
				@Override
				public void run()
				{
					mapFragment.invalidateMarkers();
				}
			});
		}
		else
			Easy.logE("objectWindow is null");
	}

	private void invalidateBalance(Intent intent)
	{
		head.finishLoading();
		sideMenu_LV.post(new Runnable()
		{
			@Override
			public void run()
			{
				((MineSideBarAdapter) sideMenu_LV.getAdapter()).notifyDataSetChanged();
				balanceFragment.invalidateBalance();
				startFragment.invalidateBalance();
			}
		});

		if (intent.getBooleanExtra("error", false))
			showToast(R.string.fail_to_update_balance);
		else if (intent.hasExtra("payments"))
		{
			try
			{
				JSONArray paymentsArray = new JSONArray(intent.getStringExtra("payments"));
				if (balanceFragment != null && !isFinishing())
				{
					balanceFragment.setNewPayments(paymentsArray);
				}
				lastBalanceUpdate = System.currentTimeMillis();
			}
			catch (JSONException e)
			{
				Easy.logE(e);
			}
		}
	}

	private void newSearchIntent(Intent intent)
	{
		windowManager.switchWindow(R.string.search_result);
		searchingObjects.objects.clear();

		String serializedQuery = intent.getStringExtra("serialized_query");

		Intent service = new Intent(MainActivity.this, ContentService.class);
		service.putExtras(intent.getExtras());
		String url = RequestExecutor.buildUrl("v1.1/" + intent.getStringExtra("category") + "/" + intent.getStringExtra("request_params")).toString();
		service.putExtra("url", url);
		service.putExtra("part", "search");
		service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
		service.putExtra("save", intent.getBooleanExtra("save", true) && !serializedQuery.equals(lastSerializedQuery));
		startService(service);

		head.startLoading();
		//map objects for new search query
		mapObjects.clearState();
		mapObjects.objects.clear();
		mapObjects.total = 0;
		mapFragment.invalidateMarkers(); // just to clear

		if (searchInfoDescriptor == null)
			searchInfoDescriptor = new FieldsDescriptor(getResources().openRawResource(R.raw.category_descriptor_depended), ":", false);
		String[] queryLines = serializedQuery.split("\n"); // first line is the deal type, second one is the category
		searchType_TV.setText("...");
		try
		{
			Easy.assertTrue("rent".equals(queryLines[0]) || "sale".equals(queryLines[0]));
			searchType_TV.setText(queryLines[0].equals("rent") ? "Аренда" : "Продажа");
			searchType_TV.append(" ");
			searchType_TV.append(searchInfoDescriptor.getDescription(queryLines[1]));
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Easy.logE(e);
		}

		searchingObjects.setState("loading");
		objectsFragment.invalidateListInfo();

		lastSerializedQuery = serializedQuery;
		searchInfo_TV.setText("...");
	}

	private void loadFromLocation(Location location)
	{
		head.startLoading();
		nearestObjects.setState("loading");
		objectsFragment.invalidateListInfo();

		if (Registry.optB("dev"))
			showToast("Геолокация определена");
		//request to server
		Easy.logD("Location: lat:", location.getLatitude(), "lon:", location.getLongitude());

		String url = RequestExecutor.buildUrl("v1.1/base/near/")
				.addParams("lat", location.getLatitude())
				.addParams("lon", location.getLongitude()).toString();
		Intent service = new Intent(MainActivity.this, ContentService.class);
		service.putExtra("url", url);
		service.putExtra("part", "nearest");
		service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
		service.putExtra("algorithm", 'n');
		startService(service);
	}

	//show amount of objects found in search request
	private void updateResultLabel()
	{
		int count = searchingObjects.objects.size();
		if (count < searchingObjects.total)
			searchInfo_TV.setText("Показано " + count + " из " + searchingObjects.total);
		else
			searchInfo_TV.setText("Показано " + count);
	}

	/**
	 * Adds objects to list adapter and invalidate screen <b>outside</b> function
	 * so you could add objects to list without instantly updating the screen
	 *
	 * @param ids ids to add to list
	 */
	private void addItems(Id[] ids)
	{
		List<RealtyObject> objects = Storage.objects().get(ids);
		nearestObjects.objects.addAll(objects);
		Set<String> groups =
				new LinkedHashSet<String>();
		groups.add(getString(R.string.objects_nearest));
		for (RealtyObject object : objects)
		{
			groups.add(object.groupName);
		}
		head.clearDropdownItems();
		for (String label : groups)
		{
			head.addLabelDropdownItem(label);
		}
	}

	private ImageView createBannerFromSource(JSONObject object)
	{
		ProportionalImageView ad_IV = new ProportionalImageView(this);
		ad_IV.setProportion(object.optDouble("coefficient_android", 0));
		int padding = (int) getResources().getDimension(R.dimen.m_default);
		ad_IV.setPadding(0, 0, padding, 0);

		final String message = object.optString("text", "");
		ad_IV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!"".equals(message))
					showMessage(message);
			}
		});
		ElGreco.withContainer().setCallback(new ElGreco.Callback()
		{
			@Override
			public void onImageSets(final Bitmap bitmap, final ImageView target, String url)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						target.setImageBitmap(bitmap);
						objectsFragment.invalidate();
					}
				});
			}
		}).obtain(object.optString("url_android"), ad_IV);
		return ad_IV;
	}

	@Override
	public void onBackPressed()
	{
		if (side_DL != null && side_DL.isDrawerOpen(sideMenu_LV))
		{
			side_DL.closeDrawer(sideMenu_LV);
		}
		else if (backToResult)
		{
			windowManager.switchWindow(R.string.objects);
			backToResult = false;
		}
		else if (windowManager.getCurrentCode() == R.string.map)
		{
			windowManager.switchWindow(R.string.objects);
		}
		else if (objectsFiltered)
		{
			objectsFiltered = false;
			windowManager.switchWindow(R.string.map);
			objectsFragment.getList().clearFilter();
			objectsFragment.invalidate();
			updateResultLabel();
		}
		else
		{
			if (windowManager.getCurrentCode() != R.string.start)
				windowManager.switchWindow(R.string.start);
			else
				super.onBackPressed();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isStopped = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isStopped = true;
	}

	private View.OnClickListener editSearchClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			searchInfo_TV.setText("");
			windowManager.switchWindow(R.string.search);
			searchFragment.newQuery(lastSerializedQuery);
			backToResult = true;
		}
	};

	private class MapButtonClickListener implements View.OnClickListener
	{
		private Drawable map, list;

		private MapButtonClickListener()
		{
			map = getResources().getDrawable(R.drawable.ic_action_map_white);
			list = getResources().getDrawable(R.drawable.ic_action_view_as_list);
		}

		public void fragmentChanged()
		{
			mapOrList_B.setImageDrawable(currentFragment == mapFragment ? list : map);
		}

		@Override
		public void onClick(View view)
		{
			boolean isMap = currentFragment == mapFragment;
			if (isMap)
			{
				windowManager.switchWindow(R.string.objects);
			}
			else
			{
				if (mapFragment.checkMapStatusAndShowMessageIfNotAvailable())
				{
					ListHolder currentList = objectsFragment.getList();
					if (currentList != null && currentList.objects != null)
					{
						windowManager.switchWindow(R.string.map);
						if (currentList != nearestObjects)
						{
							//gets all data without filter
							currentList.clearFilter();
						}
						updateResultLabel();
						//it moves camera to current observing list, in search case = search result list
						mapFragment.moveCameraToObserve();
					}
				}
			}
			fragmentChanged();
		}
	}

	/**
	 * Switches windows of the main activity and handles side menu clicks
	 */
	private class WindowManager implements AdapterView.OnItemClickListener
	{
		private int lastCode = R.string.start;
		Dialog dialog;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Adapter adapter = parent.getAdapter();
			MineSideBarAdapter.AdapterCat item = (MineSideBarAdapter.AdapterCat) adapter.getItem(position);
			if (item.isCat())
				return;
			if (item.cat == null)
			{
				if (item.action == null)
					switchWindow(item.code);
				else
					item.action.run();
			}
			else
			{
				realtyClass = item.category;
				switchWindow(item.cat.code);
			}
			side_DL.post(new Runnable()
			{
				@Override
				public void run()
				{
					side_DL.closeDrawer(sideMenu_LV);
				}
			});
		}

		public void switchWindow(int code)
		{
			lastCode = code;
			boolean updateHeadLabel = true;
			boolean showMapButton = false;
			boolean showDropdown = false;
			boolean showSearchToolbar = false;
			boolean showArchiveToolbar = false;
			boolean showUpdateButton = false;
			boolean mapCycle = false;
			boolean removeListeners = false;

			switch (code)
			{
				case R.string.balance:
					changeFragment(balanceFragment);
					showUpdateButton = true;
					break;
				case R.string.objects:
					changeFragment(objectsFragment);
					updateHeadLabel = false;
					showSearchToolbar = objectsFragment.getList() == searchingObjects;
					boolean nearest = objectsFragment.getList() == nearestObjects;
					head.setDropdownMenuEnabled(nearest);
					head.showUpdateButton(nearest);
					break;
				case R.string.favorites:
					Easy.metricaEvent("favorite");
					changeFragment(objectsFragment);
					loadFavorites();
					objectsFragment.setNewList(favoriteObjects);
					showMapButton = true;
					mapFragment.setMarkersList(favoriteObjects);
					removeListeners = true;
					break;
				case R.string.search:
					changeFragment(searchFragment);
					Storage.locationClient().actualizeLocation();
					break;
				case R.string.cabinet:
					Easy.metricaEvent("cabinet-object-list");

					changeFragment(objectsFragment);
					showArchiveToolbar = true;
					objectsFragment.setNewList(lists.get(realtyClass));
					archiveShowing = false;
					showArchive_B.setText(R.string.show_archive);
					showUpdateButton = true;
					removeListeners = true;
					break;
				case R.string.search_result:
					Easy.metricaEvent("search-result");

					changeFragment(objectsFragment);
					objectsFragment.setNewList(searchingObjects);
					showSearchToolbar = true;
					showMapButton = true;
					mapFragment.setMarkersList(mapObjects);
					removeListeners = true;
					break;
				case R.string.search_emls_id:
					changeFragment(objectsFragment);
					objectsFragment.setNewList(emlsIdResult);
					break;
				case R.string.recent_searches:
					changeFragment(historyFragment);
					historyFragment.update();
					break;
				case R.string.objects_nearest:
					Easy.metricaEvent("near");

					changeFragment(objectsFragment);
					objectsFragment.setNewList(nearestObjects);
					loadNearest();
					showMapButton = true;
					showDropdown = true;
					mapFragment.setMarkersList(nearestObjects);
					removeListeners = true;
					showUpdateButton = true;
					break;
				case R.string.map_watch:
					changeFragment(mapFragment);
					mapFragment.startLoad();

					mapCycle = true;
					mapObjects.objects.clear();
					showMapButton = true;
					mapFragment.setMarkersList(mapObjects);
					objectsFragment.setNewList(mapObjects);
					break;
				case R.string.map:
					changeFragment(mapFragment);
					mapCycle = true;
					updateHeadLabel = false;
					head.setDropdownMenuEnabled(false);
					head.showUpdateButton(false);
					break;
				case R.string.start:
					changeFragment(startFragment);
					break;
				case R.string.agents:
					changeFragment(agentsFragment);
					agentsFragment.loadAgents();
					break;
				case R.string.feedback:
					Easy.metricaEvent("feedback");
					goTo(SupportActivity.class);
					updateHeadLabel = false;
					break;
				case R.string.lottery:
					goTo(LotteryActivity.class);
					updateHeadLabel = false;
					break;
				case R.string.add_object:
					addObject();
					updateHeadLabel = false;
					break;
				case R.string.options:
					goTo(OptionsActivity.class);
					updateHeadLabel = false;
					break;
				case R.string.settings:
					goTo(SettingsActivity.class);
					updateHeadLabel = false;
					break;
				default:
					Easy.fail("Unknown window label code");
					break;
			}

			if (updateHeadLabel)
			{
				if (objectsFiltered)
				{
					objectsFragment.getList().clearFilter();
					objectsFiltered = false;
				}

				head.setLabel(code == R.string.cabinet ? descriptor.getDescription(realtyClass) : getString(code));
				mapOrList_B.setVisibility(showMapButton ? View.VISIBLE : View.GONE);
				head.setDropdownMenuEnabled(showDropdown);
				head.showUpdateButton(showUpdateButton);
			}
			if (showMapButton)
			{
				mapFragment.invalidateMarkers();
			}
			if (removeListeners)
			{
				mapFragment.stopLoad();
			}
			mapClick.fragmentChanged();
			mapFragment.enableLocation(mapCycle);
			searchToolbar_V.setVisibility(showSearchToolbar ? View.VISIBLE : View.GONE);
			archiveToolbar_V.setVisibility(showArchiveToolbar ? View.VISIBLE : View.GONE);
			updateResultLabel();
			backToResult = false;
		}

		public int getCurrentCode()
		{
			return lastCode;
		}

		private void addObject()
		{
			if (dialog == null)
			{
				dialog = new Dialog(MainActivity.this);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentView(R.layout.dialog_add_object);
				ViewGroup parent_VG = (ViewGroup) dialog.findViewById(R.id.ll_add_object_base);
				Typeface myriadPro = Storage.get("myriadPro");
				for (int i = 0; i < parent_VG.getChildCount(); i++)
				{
					View child = parent_VG.getChildAt(i);
					if (child instanceof Button)
					{
						child.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								String type = String.valueOf(v.getTag());
								Bundle bundle = new Bundle(2);
								bundle.putString("type", type);
								bundle.putBoolean("edit", false);
								goTo(EditActivity.class, bundle);
								dialog.dismiss();
							}
						});
					}
					else if (child instanceof TextView)
					{
						((TextView) child).setTypeface(myriadPro);
					}
				}
			}
			dialog.show();
		}
	}
}
