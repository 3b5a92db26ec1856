package com.welrovex.terminal.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.welrovex.terminal.R;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.holder.User;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.GlobalExceptionHandler;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Приложие_ЕМЛС - главный класс всего приложения.
 * 
 * <p>В данном классе в первую очередь происходит вся инициализация:
 * <li>Обновление реестра данных
 * <li>Инициализация глобального перехвата необработанных ошибок
 * <li>Инициализация файловой системы
 * <li>Инициализация класса локации
 * <li>Инициализация полезных интерфейсов-синглтонов:
 * <li>{@link DatabaseInvoker}
 * </p>
 *
 */
public class EMLSApp extends Application {
	/** Имя файла настроек с общими (не пользовательскими) данными */
	public static final String PREFERENCES_GLOBAL = "global";
	/** Имя файла настроек с данными текущего пользователя */
	public static final String PREFERENCES_USER = "user";
	/** Имя широковещательного канала приложения*/
	public static final String BROADCAST_CHANNEL = "EMLS_broadcast";
	/** Версия приложения (versionName) */
	private static String appVersion;
	/** Код версии приложения (versionCode) */
	private static int appCode;
	/** Платформа компиляции приложения продукция*/
	public static final String PLATFORM_PRODUCTION = "production";
	/** Платформа компиляции приложения тестирование*/
	public static final String PLATFORM_TEST = "test";
	/** Платформа компиляции приложения разработка*/
	public static final String PLATFORM_DEVELOP = "develop";	
	/** Задаваемая платформу приложения */
	public static final String CURRENT_PLATFORM = PLATFORM_PRODUCTION;
	/** Контекст приложения */
	private static Context appContext;
	 /**Сервис, по которому проверяются есть ли подключение к сети или нет */
	private static ConnectivityManager cm;
	/**Сервис GCM */
	private GoogleCloudMessaging gcm;
	/**Текущая версия */
	private int currentVersion = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		Easy.start();
		init();
		Easy.finish("Application initialisation: ");
	}
	
	/**
	 * Проводит всю инициализацию.<br/>
	 * <p>
	 * 1. Инициализация доступа к глобальным настройкам
	 * 2. Настройка обработки глобальных ошибок
	 * 3. Обновление реестра
	 * 4. Инициализация файловой системы
	 * 5. Обновление данных о текущей версии приложения
	 * 6. Обновление данных об идентификаторе устройства
	 * 7. Загрузка настроек пользователя
	 * </p>
	 */
	private void init() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_GLOBAL, MODE_PRIVATE);
		// <- Настройка обработки глобальных ошибок
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(preferences));
		// <- Сохранение ссылки на контекст приложения
		appContext = this;
		// <- Обновление реестра
        Registry.setMutable(getFilesDir());	// Нужно для возможности записи в реестр		
        Registry.initialize(getResources().openRawResource(R.raw.platforms));
		Registry.switchPlatform(CURRENT_PLATFORM);
		Easy.ERROR_LOG_ON = Registry.optB("error_log");
		Easy.DEBUG_LOG_ON = Registry.optB("debug_log");
		Easy.INFO_LOG_ON = Registry.optB("info_log");
		Easy.ASSERTS = Registry.optB("asserts");
		Easy.METRICA = Registry.optB("metrica");
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// <- Обновление данных о текущей версии приложения
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
			appCode = pInfo.versionCode;
		} 
		catch(Exception e){
			Easy.logE(e);
		}
		
		// <- Обновление данных об идентификаторе устройства
		String uid = preferences.getString("emls_uid", null);
		if(uid == null) {
			uid = Utils.generateMd5(System.nanoTime() + "salt");
			preferences.edit().putString("emls_uid", uid).commit();
		}
		Storage.setUid(uid);  
		// <- Обновление пользовательских настроек
		Storage.setUserPreferences(getSharedPreferences(PREFERENCES_USER, MODE_PRIVATE));
		// <- Инициализация базы данных. Нужно для гарантии, что БД и таблица существуют
		DatabaseInvoker.instance().initialize();
		// <- Обновление локации
		Storage.locationClient().actualizeLocation();
		// <- Инициализация класса для запросов, для выставление ключей по умолчанию (публичных)
		EMLSRequest.setKeys(null, Registry.get("public_key")); 
		checkForUncaughtError(preferences);
		clearCache();
		removeNoMediaFile();
		registerInGCM(preferences);
		initStreets(preferences);
		
		// Инициализация аналитических сервисов
		YandexMetrica.initialize(this, Registry.get("metrica_key"));
        FlurryAgent.init(this, Registry.get("flurry_key"));
	}
	
	/** Удаляет файл .nomedia из корня внешнего хранилища.
	 *  @warning Метод использует Java-функуции для работы с SD, пользуйтесь, если точно надо.
	 */
	private void removeNoMediaFile() {
		try {
			File photoDirectory = Environment.getExternalStorageDirectory();
			File noMedia = new File(photoDirectory, ".nomedia"); 
			if(noMedia.delete()) {
				Easy.logD("file removed");
			};
		}
		catch(Throwable e) {
			// Если что-то случилось ничего не страшно
		}
	}
	
	/**
	 * Проверяет наличие отчёта о необработанной ошибке и если наличие присутствует
	 * отправляет отчёт на сервер и удаляет его из префсов.
	 * 
	 * @param preferences префсы
	 */
	private void checkForUncaughtError(SharedPreferences preferences) {
		if(preferences.contains("uncaught_class")) {
			String stackTrace = preferences.getString("uncaught_stack_trace", "");
			Utils.reportError(preferences.getString("uncaught_class", ""), 
					preferences.getString("uncaught_message", ""),
					stackTrace);
			preferences.edit().putString("last_error", stackTrace).commit();
			preferences.edit().
				remove("uncaught_class").
				remove("uncaught_message").
				remove("uncaught_stack_trace").
				commit();
		}		
	}

	/**
	 * Инициализирует таблицу улиц в БД из raw-ресурса street_codes 
	 * (в первый запуск)
	 * @param preferences Общие префы EMLSApp
	 */
	private void initStreets(final SharedPreferences preferences) {
		if(!preferences.getBoolean("streets_is_init", false)) {
			DatabaseInvoker.addTask(new DatabaseTask<Boolean>(){

				@Override
				protected Boolean run(DBAdapter db) {
					try {
						db.initializeStreetsFromRaw(getResources().openRawResource(R.raw.street_codes));
						preferences.edit().putBoolean("streets_is_init", true).commit();
						return true;
					}
					catch(IOException e) {
						Easy.logE("Проблемы с инициализацией таблицы улиц");
						return false;
					}
				}				
			},
			"Инициализация улиц");
		}
	}
	
	/**
	 * Проверяет наличие новых улиц (с последней сессии) и добавляет их в базу данных.
	 */
	public void updateStreets(final SharedPreferences preferences) {
		long lastUpdate = preferences.getLong("streets_last_update", 1399285888L);
		EMLSRequest request = new EMLSRequest("v1.1/base/list/street/");
		request.addParams("update", lastUpdate);
		request.execute(new RequestExecutor.Callback() {			
			@Override
			public void handle(boolean success) {
				if(!success) {
					if(getSelfRequest().getCode() == 304) { // Нет новых улиц
						Easy.logD("Новых улиц нет");
						preferences.edit().putLong("streets_last_update", System.currentTimeMillis() / 1000).commit();
					}
				}
				else {
					final String[] streets = getSelfRequest().getResponse().split("\n");
					Easy.logD("Есть новые улицы,", streets.length, "штук");
					DatabaseInvoker.addTask(new DatabaseTask<Object>() {

						@Override
						protected Object run(DBAdapter db) {						
							if(db.updateStreets(streets)) {
								preferences.edit().putLong("streets_last_update", System.currentTimeMillis() / 1000).commit();
							}	
							return null;
						}						
					}, "Обновление улиц");
				}				
			}
		});
		
	}
	
	@Override
	public void onTerminate() {
		appContext = null;
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ElGreco.clear();
		Storage.clearCache();
		Easy.logI("Application low memory");
	}
	
	/**
	 * Деавторизация пользователя, вызывающая сброс данных о пользователе.
	 * <p>
	 * 1. Отменяет все запросы и заменяет текущего пользователя пустым<br>
	 * 2. Удаляет все данные из файла с пользовательскими настройками<br>
	 * 3. Обнуляет текущий баланс и значение last_opened<br>
	 * </p>
	 */
	public void deauthorize() {		
		// Программный сброс пользовательских данных
		RequestExecutor.cancelAll();
		Storage.setUser(new User());
		EMLSRequest.setKeys(null, Storage.user().publicKey);
		Storage.getUserPreferences().edit().clear().commit();
		Storage.balance(0f);
		Storage.put("last_opened", null);
		
        broadcast(BroadcastConstants.DEAUTHORIZED);
	}
	
	/**
	 * Отправляет широковещательное сообщение команды всем окнам, подключённым к классу {@link BroadcastReceiver}
	 */
	public static void broadcast(char command) {
		broadcast(command, null);
	}
	
	/**
	 * Отправляет широковещательное сообщение команды всем окнам, подключённым к классу {@link BroadcastReceiver}
	 * 
	 * @param command идентификатор команды
	 * @param data дополнительные данные {@linkplain Bundle}, передаваемые вместе с командой
	 */
	public static void broadcast(char command, Bundle data) {
		Context context = EMLSApp.getAppContext();
		if(context != null) {
			Intent msg = new Intent(EMLSApp.BROADCAST_CHANNEL);
			if(data != null) {
				msg.putExtras(data);
			}
			msg.putExtra("command", command);
			context.sendBroadcast(msg);
		}
	}
	
	/**
	 * Производит процедуру переавторизации.
	 */
	public static void reAuthorize() {
		if(appContext != null) {
			((EMLSApp) appContext).deauthorize();
			broadcast(BroadcastConstants.FINISH);
		}
	}
	
	/**
	 * Проверка есть ли подключение к сети или нет
	 * @return есть подключение или нет 
	 */
	public static boolean isOnline() {
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Возвращает имя версии приложения (versionName).
	 * @return версия вида "XX.YY"
	 */
	public static String getVersion() {
		return appVersion;
	}
	
	/**
	 * Возвращает код версии приложения (versionCode).
	 * @return код версии в виде целого числа
	 */
	public static int getVersionCode() {
		return appCode;
	}
	
	/**
	 * Возвращает дату компиляции приложения 
	 * @return дата в виде String
	 */
	public static String getBuildVersion() {
		try {
			@SuppressWarnings("resource")
			Scanner in = new Scanner(appContext.getAssets().open("build_version/build.txt"));
			
			return in.nextLine();
		} catch (Exception e) {
			Easy.logE(e);
		}
		
		return "unknown";
	}
	
	/**
	 * Указывает на то, является ли текущая сеть мобильной.
	 * @return true при мобильной сети, а также при отсутствии активного подключения
	 */
	public static boolean isMobileNetwork() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected() || info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Предоставляет контекст работающего приложения.
	 * @return контекст
	 */
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * Удаляет устаревшие файлы из файлового кэша приложения.<br/>
	 * Если попытка не удалась, записывает данные в лог.
	 */
	@SuppressWarnings("unused")
	public void clearCache() {
		new Thread(new Runnable(){
			int filesRemoved;
			@Override
			public void run() {
				try {
					File directory = getCacheDir();
					if(directory != null) {
						clearOldFiles(directory);
					}
				} catch (Exception e) {
					Easy.logE("Не удалось очистить файловый кэш");
				}
				Easy.logD("Файловый кэш очищен. Удалено", filesRemoved, "файлов");
			}			
			
			private void clearOldFiles(File dir) {
				if(dir != null) {
					if(dir.isDirectory()) {
						String[] files = dir.list();
						for(String s : files) {
							clearOldFiles(new File(dir, s));
						}
					}
					else if(dir.lastModified() < System.currentTimeMillis() - Registry.optL("clear_cache_date", 0) 
							&& dir.delete()) {
						filesRemoved++;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Регистрация на сервере Google Cloud Messaging
	 * @param preferences 
	 */
	public void registerInGCM(final SharedPreferences preferences)
	{
		//Проверка включены ли пуш уведомления
		if(preferences.getBoolean("push_general", true) && 
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) 
		{
			boolean toEMLS = preferences.getBoolean("gcm_to_emls", false);
			boolean userToEMLS = preferences.getBoolean("gcm_user_to_emls", false);
			boolean userSent;
			User user;
			if(userToEMLS && preferences.getBoolean("gcm_firm_to_emls", false))
			{
				userSent = true;
				user = null;
			}
			else
			{
				userSent = false;
				user = new User();
				user.initFromPreferences(Storage.getUserPreferences());
			}			
			String regid = obtainStoredGCMId(preferences);
			//если не изменилось их версии и gcm id и отправлены на сервер
			if (regid.length() != 0 && toEMLS && (userSent || !user.isAuthorised() || user.agency__id == null))
			{
				Storage.put("gcm_id", regid);
				Easy.logD("GCM id имеется");
			} 
			else if(regid.length() == 0)
			{
				new AsyncTask<Void, Void, Void>() {

	                @Override
	                protected Void doInBackground(Void... params)
	                {
	                	String registrationId = "";
	                    try 
	                    {
	                        if (gcm == null)
	                        {
	                            gcm = GoogleCloudMessaging.getInstance(EMLSApp.this);
	                        }
	                        registrationId = gcm.register("YOUR_GCM_SENDER_ID");
	                        Easy.logD("GCM зарегистрирован");

	                        sendGCMToEMLS(preferences, registrationId, user);
	                        Storage.put("gcm_id", registrationId);

	                        // Сохраняем регистрационный id и номер версии сборки
	                        preferences.edit().putString("gcm_id", registrationId)
	                        	.putInt("gcm_reg_version", appCode)
	                        	.putString("gcm_reg_platform", CURRENT_PLATFORM).commit();
	                        
	                    } 
	                    catch (IOException e) 
	                    {
	                    	Easy.logE(e);	                    	
	                    }
	                    return null;
	                }
	            }.execute();
			}
			else 
			{
				sendGCMToEMLS(preferences, regid, user);
			}
			
		}
		else 
		{
			Easy.logE("Google play services not available");
		}
	}
	
	/**
	 * Удаление связи пользователь->устройство
	 */
	public void unregisterInGCM()
	{
		final SharedPreferences preferences = getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
		EMLSRequest request = new EMLSRequest("v1.1/base/tokendelete/", "POST");
		request.addPostParams("uid", getAccountUid());
		request.addPostParams("token", obtainStoredGCMId(preferences));
		request.execute(RequestExecutor.Callback.empty());
		
		if (gcm == null)
        {
            gcm = GoogleCloudMessaging.getInstance(this);
        }
		try {
			gcm.unregister();
		} 
		catch (IOException e) {
			Easy.logE(e);
		}
		preferences.edit().putString("gcm_id", "").putBoolean("gcm_to_emls", false).
							putBoolean("gcm_user_to_emls", false).commit();
		
		
	}
	
	/**
	 * Отсылка данных на сервер
	 * @param preferences общие префы
	 * @param registrationId регистрационный id GCM
	 * @param user пользователь или null
	 */
	private void sendGCMToEMLS(final SharedPreferences preferences, String registrationId, User user)
	{
		EMLSRequest request = new EMLSRequest("v1.1/base/token/", "POST");
		request.addParams("version", EMLSApp.getVersionCode());
        request.addPostParams("uid", getAccountUid());
        //GCM ID
        request.addPostParams("token", registrationId);
        

        final boolean authorised = user != null && user.isAuthorised() && user.agency__id != null;
        if(authorised)
        {
	        //ID пользователя
	        request.addPostParams("id_user", user.id);
	        //ID фирмы
	        request.addPostParams("id_firm", user.agency__id);
        }
        request.execute(new RequestExecutor.Callback() 
        {
            @Override
            public void handle(boolean success) 
            {
                if(success) 
                {
                	SharedPreferences.Editor editor = preferences.edit();
                	editor.putBoolean("gcm_to_emls", true);
                	if(authorised)
                		editor.putBoolean("gcm_user_to_emls", true).putBoolean("gcm_firm_to_emls", true);
                    editor.commit();
                }
            }
        });
	}
	
	/**
	 * Функция получения uid
	 * @return uid пользователя 
	 */
	private String getAccountUid()
	{
		String uid  = null;
		
	    Account[] accounts = AccountManager.get(getAppContext()).getAccountsByType("com.google");
	    boolean partial = false;
	    if(accounts.length > 0)
	    	uid = accounts[0].name;
	    
	    if(uid == null)
        {
    		partial = true;
    		uid = System.currentTimeMillis() + "salt";
        }
	    uid = Utils.generateMd5(uid + "salt2");
	    if(partial)
	    	uid = "t_" + uid;
	    else
	    	uid = "p_" + uid;
	    
	    return uid;
	}
	
	
	/**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if there is no existing
     *         registration id.
     */
    private String obtainStoredGCMId(SharedPreferences preferences) 
    {
        String registrationId = preferences.getString("gcm_id", "");
        if (registrationId.length() == 0) 
        {
            Easy.logI("Registration not found.");
            return "";
        }
        // Если с момента регистрации изменился код версии приложения
        // или платформа, то сохранённый id использовать нельзя.
        int registeredVersion = preferences.getInt("gcm_reg_version", Integer.MIN_VALUE);
        try 
        {
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        currentVersion = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Easy.logE(e);
        }
        String platform = preferences.getString("gcm_reg_platform", "");
        if (registeredVersion != currentVersion || !platform.equals(CURRENT_PLATFORM)) 
        {
            Easy.logI("App version changed.");
            return "";
        }
        return registrationId;
    }
}
