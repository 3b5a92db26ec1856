/*
 * Runs background requests and database tasks for realty objects in response to start commands,
 * choosing the work from the integer "action" extra. onStartCommand raises a shared task counter
 * under a lock, makes sure the Registry, request keys and log switches are set up, then dispatches
 * to a perform method. Each path ends in complete(), which lowers the counter and stops the
 * service once it drops below one. Results reach the rest of the app as broadcasts such as
 * OBJECTS_LOADED, OBJECTS_UPDATED, UPDATE_COUNTS and BALANCE_UPDATED. Saving a favourite first
 * fetches any missing short or full source data, then writes the object through a queued database
 * task.
 */
package com.welrovex.terminal.util;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.RequestExecutor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentService extends Service {

	/**
	 * Values of the "action" extra read by onStartCommand; any other value, including the default
	 * 0 when the extra is absent, is logged and completed at once.
	 */
	public static final int ACTION_ADD_FAVORITE = 1;
	public static final int ACTION_REMOVE_FAVORITE = 2;
	public static final int ACTION_LOAD_OBJECTS = 3;
	public static final int ACTION_LOAD_FULL_INFO = 4;
	public static final int ACTION_UPDATE_BALANCE = 5;

	/**
	 * Lock guarding tasks, the count of started work items not yet completed; each increment and
	 * the decrement in complete() happen inside it.
	 */
	private final Object semaphore = new Object();
	private Integer tasks = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; callers start the service with an intent instead.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// Counted before dispatch so the complete() at the end of the chosen path balances it;
		// when that brings the counter back to zero the service stops.
		synchronized (semaphore) {
			tasks++;
		}

		Easy.logD("Service get a command");

		// When the Registry has not been loaded yet, it is filled from the raw platforms resource,
		// the production platform is chosen, and the public key and log and assert switches are
		// copied from it.
		if (!Registry.initialised()) {
			Easy.logD("Реестр не был инициализирован.");
			boolean result = Registry.initialize(getResources()
					.openRawResource(R.raw.platforms));
			// A failed load is only logged; the steps below still run against whatever the
			// Registry holds.
			if (!result) {
				Easy.logE("Registry not initialised in service");
			}
			Registry.switchPlatform("production");
			// No session key is set here; signed requests take the stored user's key while it is
			// null.
			EMLSRequest.setKeys(null, Registry.get("public_key"));

			Easy.ERROR_LOG_ON = Registry.optB("error_log");
			Easy.DEBUG_LOG_ON = Registry.optB("debug_log");
			Easy.INFO_LOG_ON = Registry.optB("info_log");
			Easy.ASSERTS = Registry.optB("asserts");
		}

		switch (intent.getIntExtra("action", 0)) {
		case ACTION_ADD_FAVORITE:
			Easy.logD("Команда добавить в избранное");
			performStoreFavorite(intent);
			break;
		case ACTION_REMOVE_FAVORITE:
			Easy.logD("Команда удалить из избранного");
			performRemoveFavorite(intent);
			break;
		case ACTION_LOAD_OBJECTS:
			Easy.logD("Команда загрузить объекты");
			performLoadObjects(intent);
			break;
		case ACTION_LOAD_FULL_INFO:
			Easy.logD("Команда загрузить полную информацию");
			performLoadFullInfo(intent.getParcelableExtra("id"));
			break;
		case ACTION_UPDATE_BALANCE:
			Easy.logD("Команда обновить баланс");
			performUpdateBalance();
			break;
		default:
			Easy.logE("ContentService: Unknown command");
			complete();
			break;
		}

		// START_NOT_STICKY means the system does not restart the service after killing its
		// process.
		return START_NOT_STICKY;
	}

	/**
	 * Archive objects use a signed request with archive=1, others an unsigned one with the mobile
	 * key header. On success the object is filled from the JSON, missing sources are requested,
	 * OBJECTS_UPDATED is broadcast with the id under "ids", and a favourite is saved again. Any
	 * failure broadcasts OBJECTS_UPDATED with "error_id" instead.
	 */
	private void performLoadFullInfo(final Id id) {
		final RealtyObject object = Storage.objects().get(id);
		EMLSRequest request = null;
		if (Storage.user().isArchiveObject(object)) {
			request = new EMLSSignedRequest("v1.1/base/fullinfo/");
			request.addParams("archive", 1);
		} else {
			request = new EMLSRequest("v1.1/base/fullinfo/");
			request.addHeaders("Key-Mobile", Registry.get("public_key"));
		}
		request.addParams("id_str", object.id.getBase());
		request.addParams("id_int", object.id.getId());
		// Advertising is requested only for objects that do not block ads and are not the user's
		// own.
		if (!object.blockAd && !Storage.user().isOwnObject(object)) {
			request.addParams("show_adv", 1);
		}
		request.execute(new RequestExecutor.Callback() {

			@Override
			public void handle(boolean result) {
				if (result) {
					JSONObject json = getSelfRequest().getJson();
					// A missing error field reads as -1 and counts as failure; only an explicit 0
					// is success.
					if (json.optInt("error", -1) == 0) {
						Easy.logD("Полная информация загружена для объекта", id);
						object.initialiseFull(json);
						checkAndLoadObjectSources(object, null);
						Bundle bundle = new Bundle();
						Id[] ids = new Id[]{id};
						bundle.putParcelableArray("ids", ids);
						EMLSApp.broadcast(BroadcastConstants.OBJECTS_UPDATED, bundle);
						// For a favourite, complete() is called by the database task queued
						// through checkAndStoreFavorite rather than here.
						if (Storage.favorites().contains(object.id)) {
							checkAndStoreFavorite(object);
						} else {
							complete();
						}
						// Returning skips the shared failure branch below.
						return;
					}
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("error_id", id);
				EMLSApp.broadcast(BroadcastConstants.OBJECTS_UPDATED, bundle);
				Easy.logE("Failed to get full info for object #", object.id);
				complete();
			}
		});
	}

	/**
	 * Records a metrics event and saves the object named by the "id" extra as a favourite;
	 * complete() for this command is called by the database task at the end of
	 * checkAndStoreFavorite.
	 */
	private void performStoreFavorite(final Intent intent) {
		Easy.metricaEvent("button-favorite");
		final RealtyObject object = Storage.objects().get(
				intent.getParcelableExtra("id"));

		checkAndStoreFavorite(object);
	}

	/**
	 * Удалить объект из избранного.
	 * <p>
	 * Задача ставится на выполнение:<br>
	 * Снимает отметку избранного в БД, удаляет id из Storage.favorites(),
	 * посылает событие обновления БД.
	 * 
	 * @param intent
	 *            содержит Id удаляемого обекта
	 * 
	 */
	private void performRemoveFavorite(final Intent intent) {
		// The id is read inside the task and complete() is its last step, so the service stays
		// counted as busy until the database work has run.
		DatabaseInvoker.addTask(new DatabaseTask() {

			@Override
			protected Object run(DBAdapter adapter) {
				Id id = intent.getParcelableExtra("id");

				adapter.setNotFavorite(id);
				Storage.favorites().remove(id);
				EMLSApp.broadcast(BroadcastConstants.UPDATE_COUNTS);
				complete();
				return null;
			}
		}, "Удаление избранного");
	}

	/**
	 * Loads a list from the URL in the "url" extra, signing the request when the URL contains
	 * "archive". The callback adds result and error fields, the compiled list, map items and the
	 * raw JSON to the intent's own extras and broadcasts them as OBJECTS_LOADED, and saves again
	 * any favourites the compiler reports as needing an update.
	 */
	private void performLoadObjects(final Intent intent) {
		String url = intent.getStringExtra("url");

		EMLSRequest request = null;
		if (url.contains("archive")) {
			request = new EMLSSignedRequest(url);
		} else {
			request = new EMLSRequest(url);
		}
		// 'd' is used when the intent has no algorithm extra; the character is passed to
		// ObjectsCompiler.
		final char algorithm = intent.getCharExtra("algorithm", 'd');

		request.addParams("ios", 1);

		request.execute(new RequestExecutor.Callback() {

			@Override
			public void handle(boolean result) {

				Bundle bundle = intent.getExtras();

				JSONObject json = getSelfRequest().getJson();
				// An error of 0 or no error field means success. For example, a completed request
				// whose JSON has error 5 yields result false and error_code 5.
				boolean error = json.optInt("error", 0) != 0;
				if (error) {
					bundle.putString("error", json.optString("error-message", ""));
					bundle.putInt("error_code", json.optInt("error", -1));
				}
				bundle.putBoolean("result", result && !error);

				if (result) {
					ObjectsCompiler compiler = new ObjectsCompiler(algorithm);

					compiler.compile(bundle, getSelfRequest().getJson());

					try {
						// A missing items_for_map array throws, is logged, and leaves for_map
						// unset while the rest of the bundle is still broadcast.
						JSONArray array = json.getJSONArray("items_for_map");

						Id[] ids = new Id[array.length()];
						bundle.putInt("all_count_map",
								json.optInt("items_for_map_amount", 0));
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							if (!jsonObject.has("latitude")
									|| !jsonObject.has("longitude")) {
								// Items without coordinates are only logged and are still
								// initialised.
								Easy.logE("Item for map without coordinates!");
							}
							RealtyObject object = Storage.objects()
									.optNoRemoveStrong(
											new Id(jsonObject
													.getString("id"),
													jsonObject
															.getString("id_base_str")));
							object.initialiseMap(jsonObject);

							String image_url = jsonObject.optString("image_url", "");
							// The image is added only when the object has no photo yet, so objects
							// that already have photos keep them unchanged.
							if (!"".equals(image_url) && !object.hasPhoto()) {
								object.photos.add(image_url);
							}

							ids[i] = object.id;
						}
						Easy.logD("объекты для карты инициализированы");
						bundle.putParcelableArray("for_map", ids);
					} catch (JSONException e) {
						Easy.logE(e);
					}

					List<RealtyObject> needUpdate = compiler.getNeedUpdate();

					if (!needUpdate.isEmpty()) {
						RealtyObject object;
						Easy.logD("Нуждаются в перерисовке", needUpdate.size(),
								"объектов");
						Id[] ids = new Id[needUpdate.size()];
						for (int i = 0; i < needUpdate.size(); i++) {
							object = needUpdate.get(i);
							ids[i] = object.id;
							// Each favourite saved again adds one to the service counter because
							// its database task will call complete(); without it the counter would
							// reach zero while those saves are still queued.
							if (Storage.favorites().contains(object.id)) {
								synchronized (semaphore) {
									tasks++;
								}
								checkAndStoreFavorite(object);
							}
						}

						Bundle bnd = new Bundle(1);
						bnd.putParcelableArray("ids", ids);

						EMLSApp.broadcast(BroadcastConstants.OBJECTS_UPDATED, bnd);

					}
				}
				// The raw JSON is added on every path, including a failed request.
				bundle.putString("json", json.toString());
				EMLSApp.broadcast(BroadcastConstants.OBJECTS_LOADED, bundle);
				// Balances the increment made in onStartCommand.
				complete();
			}
		});
	}

	/**
	 * On failure the last balance saved in user preferences, or 0 when there is none, goes into
	 * Storage and the bundle carries error=true. On success the balance is stored in Storage and
	 * preferences, and the agent's items array is added as "payments".
	 */
	private void performUpdateBalance() {
		final EMLSRequest request = new EMLSSignedRequest("v1.1/billing/balance");
		request.setUrlEncoding("Cp1251");
		request.execute(new RequestExecutor.Callback() {

			@Override
			public void handle(boolean completed) {
				Bundle bundle = new Bundle();
				final SharedPreferences preferences = Storage.getUserPreferences();
				if (!completed) {
					bundle.putBoolean("error", true);
					Storage.balance((float) preferences.getFloat("balance", 0f));
				} else {
					boolean balanceSet = false;
					try {
						float balance = (float) request.getJsonArray()
								.getJSONObject(0).getJSONObject("agent")
								.getDouble("balance");

						Storage.balance(balance);

						if (preferences != null) {
							preferences.edit()
									.putFloat("balance", balance)
									.commit();
						}
						// Once the balance is set, a later failure to read items is logged without
						// marking the whole update as an error.
						balanceSet = true;

						bundle.putString("payments",
								request.getJsonArray()
										.getJSONObject(0)
										.getJSONObject("agent")
										.getJSONArray("items").toString());
					} catch (JSONException e) {
						// Ошибка только если баланс не удалось получить
						if (!balanceSet) {
							bundle.putBoolean("error", true);
						}
						// Each parse failure is logged and reported with the request URL, params
						// and raw response.
						Easy.logE("updateBalance: " + e.toString());
						Utils.reportError(getSelfRequest().getUrl(),
								getSelfRequest().getParams(),
								getSelfRequest().getResponse());
					}
				}
				EMLSApp.broadcast(BroadcastConstants.BALANCE_UPDATED, bundle);
				complete();
			}
		});
	}

	@Override
	public void onDestroy() {
		Easy.logD("Service stopped");
		super.onDestroy();
	}

	/**
	 * Requests the short listing and the full description when sourceShort or sourceFull is null,
	 * then runs whenDone once every started request has called back. A local counter, separate
	 * from the service counter, rises for each request and falls in each callback, and whenDone
	 * runs when it reaches zero.
	 */
	private void checkAndLoadObjectSources(final RealtyObject object,
			final Runnable whenDone) {

		new Runnable() {
			// Shadows the service field of the same name; it counts only the requests started by
			// this call.
			int tasks = 0;

			@Override
			public void run() {
				if (object.sourceShort == null) {
					tasks++;
					Easy.logD(
							"Краткой информации нет, выполняю запрос");
					EMLSRequest request = new EMLSRequest("v1.1/"
							+ object.id.getBase() + "/");
					request.addParams("id[]", object.id.getId());
					request.addParams("ios", 1);
					request.execute(new RequestExecutor.Callback() {

						@Override
						public void handle(boolean result) {
							try {
								// A parse failure is only logged; the counter falls either way so
								// whenDone still runs.
								object.initialiseShort(getSelfRequest()
										.getJson().getJSONArray("items")
										.getJSONObject(0));
							} catch (JSONException e) {
								Easy.logE("Failed to get short info for object #", object.id);
							}
							tasks--;
							if (tasks == 0 && whenDone != null) {
								whenDone.run();
							}
						}
					});
				}

				if (object.sourceFull == null) {
					tasks++;
					Easy.logD(
							"Полной информации нет, выполняю запрос");
					EMLSRequest request = new EMLSRequest("v1.1/base/fullinfo/");
					request.addParams("id_int", object.id.getId());
					request.addParams("id_str", object.id.getBase());
					request.addHeaders("Key-Mobile", Registry.get("public_key"));
					request.execute(new RequestExecutor.Callback() {

						@Override
						public void handle(boolean result) {
							if (result) {
								Easy.logD(
										"Запрос выполнен успешно");
								JSONObject json = getSelfRequest().getJson();
								// Here a missing error field counts as failure, since the default
								// is 1.
								if (json.optInt("error", 1) == 0) {
									object.initialiseFull(json);
								}
							} else {
								Easy.logE("Failed to get full info for object #", object.id);
							}
							tasks--;
							if (tasks == 0 && whenDone != null) {
								whenDone.run();
							}
						}
					});
				}

				// Runs whenDone directly when neither source was missing and no request was
				// started.
				if (tasks == 0 && whenDone != null) {
					whenDone.run();
				}
			}
		}.run();
	}

	/**
	 * Догрузить недостающую краткую и полную информацию об объекте и сохранить
	 * его в БД как избранный.
	 * <p>
	 * В Storage.favorites() отправится Id сохраненного объекта, после чего
	 * посылается событие обновления БД.
	 * <p>
	 * {@link ContentService#checkAndLoadObjectSources(RealtyObject, Runnable)}
	 * 
	 * @param object
	 *            сохраняемый объект
	 */
	private void checkAndStoreFavorite(final RealtyObject object) {
		checkAndLoadObjectSources(object, new Runnable() {

			@Override
			public void run() {
				Easy.logD("Приступаю к сохранению избранного.");
				// Insert, favourite flag, Storage update and broadcast run in one queued database
				// task, which ends with the complete() that balances either the command's count or
				// the extra count added in performLoadObjects.
				DatabaseInvoker.addTask(new DatabaseTask() {

					@Override
					protected Object run(DBAdapter adapter) {
						adapter.insertOrUpdateObject(object);
						adapter.setFavorite(object.id);
						Storage.favorites().add(object.id);
						EMLSApp.broadcast(BroadcastConstants.UPDATE_COUNTS);
						complete();
						return null;
					}
				}, "Сохранение избранного");
			}
		});
	}

	/**
	 * Декремент счетчика задач сервиса.
	 * <p>
	 * В случае, если значение счетчика становится меньше единицы, производится
	 * команда на завершение сервиса.
	 */
	private void complete() {
		Easy.logD("Complete");
		synchronized (semaphore) {
			tasks--;
			// For example, one command moves the counter from 0 to 1 and its complete() takes it
			// back to 0, so stopSelf runs.
			if (tasks < 1) {
				Easy.logD("Задач больше нет");
				this.stopSelf();
			}
		}
	}

}
