package com.welrovex.terminal.util;

import android.content.SharedPreferences;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.holder.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Класс для хранения данных, таких как
 * кэш проекций, результаты запросов.
 * Обьекты внутренних классов являются Singleton
 */
public class Storage {
    private final static Storage instance = new Storage();
    // Кэш проекций, результаты похожих запросов, обработчик локации
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
    // Общие данные
    private final Map<String, Object> storage = new ConcurrentHashMap<String, Object>();
    // Настройки
    private SharedPreferences userPreferences;
    // Пользователь
    private User user = new User();
    // Очереди для отложенного доступа к кэшу
    private final Map<String, BlockingQueue<Object>> delayedQueues =
            new ConcurrentHashMap<String, BlockingQueue<Object>>();
     // Текущий баланс
    private Float balance = 0f;
    // Данные об объектах в рамках приложения
    private final Objects objects = new Objects();
    // Клиент геолокации
    private EMLSLocationClient locationClient;

    // ------УЧАВСТВУЮТ В ЛОТЕРЕЕ-----
        @Deprecated
    private String emlsUid;
        // Избранные объекты. Возможность проверки избранности в любом UI
    private final Set<Id> favorites = new HashSet<Id>(0);

    private Storage() {
    }

    ////////////////////////////////////////////////
    //---------------Общие данные-----------------//
    ////////////////////////////////////////////////

    /**
     * Поместить обьект в хранилище по ключу
     */
    public static void put(String key, Object data) {
        // A null value removes the key instead of storing it, because ConcurrentHashMap rejects
        // null values; put(key, null) therefore acts as a delete and has(key) becomes false.
        if (data == null) {
            instance.storage.remove(key);
        } else {
            instance.storage.put(key, data);
        }
    }

    /**
     * Проверка: существует ли объект по заданному ключу
     * @return верно, если обьект есть
     */
    public static boolean has(String key) {
        return instance.storage.containsKey(key);
    }

    /**
     * Извлечь обьект из хранилища по ключу и удалить его из хранилища
     * @return Обьект или null
     */
    public static <T> T pop(String key) {
        // Reading and then removing are two separate steps, so two threads popping the same key at
        // once may both receive the object.
        Object object = instance.storage.get(key);
        instance.storage.remove(key);
        return (T) object;
    }

    /**
     * Получить обьект из хранилища по ключу
     * @param key Ключ обьекта
     * @return Обьект
     */
    public static <T> T get(String key) {
        return (T) instance.storage.get(key);
    }

    /**
     * Получить булевое значение
     * @param key Ключ обьекта
     * @return Значение
     */
    public static boolean getBoolean(String key) {
        // A missing key reads as false; a stored value that is not a Boolean throws
        // ClassCastException here.
        Boolean bool = get(key);
        return bool != null && bool;
    }

    ////////////////////////////////////////////////
    //--------------Кэш хранилище-----------------//
    ////////////////////////////////////////////////

    /**
     * Поместить обьект в кэш по ключу
     */
    public static void putCache(String key, Object data) {
        // The value goes into the cache before any waiting queue is fed, so a getDelayed that
        // re-checks the cache after registering its queue finds it there.
        instance.cache.put(key, data);
        // Offering under the delayedQueues lock keeps a queue from being fetched here while it is
        // being replaced or removed. The fed queue is unregistered, so a later wait for the key
        // (after clearCache) does not take this value from it.
        synchronized (instance.delayedQueues) {
            BlockingQueue<Object> queue = instance.delayedQueues.get(key);
            if (queue != null) {
                queue.offer(data);
                instance.delayedQueues.remove(key);
            }
        }
    }

    /**
     * Получить обьект из кэша по ключу
     */
    public static <T> T getCache(String key) {
        return (T) instance.cache.get(key);
    }

    /**
     * Получить обьект из кэша, если возможно,
     * или в течении секунд, если он появится
     * в ходе выполнения асинхронных потоков
     */
    public static <T> T getDelayed(String key, long seconds) {
        // Fast path: an object already in the cache is returned without creating any queue.
        Object result = getCache(key);
        if (result == null) {
            BlockingQueue<Object> queue;
            // Looking up and registering under the delayedQueues lock, so two threads waiting for
            // the same key get the same queue.
            synchronized (instance.delayedQueues) {
                queue = instance.delayedQueues.get(key);
                if (queue == null) {
                    // One queue per key is shared by every thread waiting for that key.
                    queue = new LinkedBlockingQueue<Object>();
                    instance.delayedQueues.put(key, queue);
                }
            }
            try {
                // The second look covers a putCache that ran between the first check and the queue
                // registration, which would otherwise leave this thread waiting the full timeout
                // for a value that already arrived.
                result = getCache(key);
                if (result != null) { // Снова проверка для многопоточных случаев
                    instance.delayedQueues.remove(key);
                    // The value is put back into the queue so other threads already waiting on the
                    // same queue are released too.
                    queue.offer(result);
                } else {
                    // Waits at most the given number of seconds; null is returned when nothing
                    // arrives in time, and the queue then stays registered for this key.
                    result = queue.poll(seconds, TimeUnit.SECONDS);
                    if (result != null) {
                        // Each waiter takes the value and puts it back, passing it on to the next
                        // waiter on the same queue.
                        queue.offer(result);
                        instance.delayedQueues.remove(key);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted wait returns null as if the timeout had expired.
                result = null;
            }
        }
        return (T) result;
    }

    public static void clearCache() {
        // Only the cache is cleared; the general storage and the delayed queues are left intact.
        instance.cache.clear();
        Easy.logI("Storage's cache cleared");
    }

    ////////////////////////////////////////////////
    //------------------Пользователь--------------//
    ////////////////////////////////////////////////

    /**
     * Данные пользователя
     */
    public static User user() {
        return instance.user;
    }

    public static void setUser(User user) {
        instance.user = user;
    }

    /**
     * Локальный файл с настройками пользователя
     */
    public static SharedPreferences getUserPreferences() {
        return instance.userPreferences;
    }

    public static void setUserPreferences(SharedPreferences userPreferences) {
        instance.userPreferences = userPreferences;
    }

    /**
     * Сохранить текущий баланс
     */
    public static void balance(Float coins) {
        instance.balance = coins;
    }

    ///////////////////////////////////////////////////
    //--------------------Избранное------------------//
    ///////////////////////////////////////////////////

    /*
     * Получить избранные объекты
     */
    public static Set<Id> favorites() {
        return instance.favorites;
    }

    /*
     * Потокобезопасное полуение полной копии избранных объектов
     */
    public static Set<Id> getConcurrentFavorites() {
        synchronized (instance.favorites) {
            // The copy is taken under the same lock that compareAndSetFavorites uses, so it never
            // shows a half-applied update.
            return new HashSet<Id>(instance.favorites);
        }
    }

    /*
     * Потокобезопасное обновление избранных объектов.
     * Если параметр пуст, список очищается
     */
    public static void compareAndSetFavorites(Set<Id> tmp) {
        synchronized (instance.favorites) {
            // Removing what is not in tmp and then adding all of tmp leaves the set equal to tmp
            // while keeping the same set instance that favorites() hands out; an empty tmp empties
            // it.
            instance.favorites.retainAll(tmp);
            instance.favorites.addAll(tmp);
        }
    }

    ////////////////////////////////////////////////
    //---------------------Статус-----------------//
    ////////////////////////////////////////////////

    /**
     * Ссылка на сохранённый обьект баланса
     */
    public static Float balance() {
        return instance.balance;
    }

    public static String balanceString() {
        // A null balance is shown as "..."; otherwise the decimal point becomes a comma, so 12.5
        // gives "12,5".
        return instance.balance == null ? "..." : String.valueOf(instance.balance).replace('.', ',');
    }

    ////////////////////////////////////////////////
    //-------Данные объектов в рамках приложения--//
    ////////////////////////////////////////////////

    /**
     * Объекты запаршенные из ответов сервера
     */
    public static Objects objects() {
        return instance.objects;
    }

    ////////////////////////////////////////////////
    //---------------Местоположение---------------//
    ////////////////////////////////////////////////

    /**
     * Получить обьект службы локации в зависимости от доступности плей сервис на устройстве
     */
    public synchronized static EMLSLocationClient locationClient() {
        // The client is chosen once, on first call, and kept for the life of the process; the
        // synchronized method prevents two clients from being created.
        if (instance.locationClient == null) {
            // Play services available means SmartLocationClient; any other result falls back to
            // StupidLocationClient.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(EMLSApp.getAppContext()) == ConnectionResult.SUCCESS) {
                Easy.logD("Use smart location client");
                instance.locationClient = new SmartLocationClient();
            } else {
                Easy.logD("Use stupid location client");
                instance.locationClient = new StupidLocationClient();
            }
        }
        return instance.locationClient;
    }

    @Deprecated
    public static String lotteryUid() {
        return instance.emlsUid;
    }

    @Deprecated
    public static void setUid(String uid) {
        instance.emlsUid = uid;
    }

    ////////////////////////////////////////////////
    //----Реализация хранилища обьектов запросов---//
    ////////////////////////////////////////////////

    public static class Objects {
        /**
         * Each entry holds either a strong or a weak reference, so pooled objects can be garbage
         * collected once no one else holds them.
         */
        private HashMap<Id, Structure> objects = new HashMap<Id, Structure>();

        /**
         * Сохраняет новый обьект или обновляет уже известный.
         * Возвращает верно, если известный обьект изменился
         * и нуждается в перерисовке
         */
        public boolean put(RealtyObject object) {
            boolean needUpdate = false;
            // Custom objects are never pooled and always return false.
            if (!object.isCustom()) {
                // get() moves the entry to a weak reference, so the strong reference is restored
                // on the next line to keep the pooled object alive.
                RealtyObject old = get(object.id);
                if (old == null) {
                    objects.put(object.id, new Structure(object));
                } else {
                    Structure structure = objects.get(object.id);
                    structure.strongReference = old;
                    if (!old.compareSources(object)) {
                        // The pooled instance is updated in place so every existing holder of it
                        // sees the new data; the incoming object is not stored.
                        old.initialiseShort(object.sourceShort);
                        old.initialiseFull(object.sourceFull);
                        needUpdate = true;
                        Easy.logD("Объект", object.id, "нуждается в перерисовке");
                    } else {
                        Easy.logD("Объект", object.id, "обновлён, но не изменился");
                    }
                    // A null group name in the update never clears an existing group.
                    if (object.groupName != null && !object.groupName.equals(old.groupName)) {
                        Easy.logD("У объекта", object.id, "обновлена группа:", object.groupName);
                        old.groupName = object.groupName;
                    }
                }
            }
            return needUpdate;
        }

        /**
         * Отправка списка на обновление. Подкласс анализирует и добавляет
         * в пул известных обьектов. Возвращает список обьектов, которые
         * изменились и нуждаются в перерисовке
         */
        public List<RealtyObject> put(List<RealtyObject> list) {
            List<RealtyObject> needUpdate = new LinkedList<RealtyObject>();
            for (RealtyObject object : list) {
                if (put(object)) {
                    // The incoming objects are collected, not the pooled instances they updated.
                    needUpdate.add(object);
                }
            }
            return needUpdate;
        }

        /**
         * Ссылка на единственную корректную версию обьекта.
         * Ссылку нельзя сохранять. Пока существует внешняя
         * ссылка, java не даст удалить обьект из пула!!!
         */
        public RealtyObject get(Id id) {
            RealtyObject result = null;
            if (objects.containsKey(id)) {
                // Reading through Structure.get() turns a strong reference into a weak one, so
                // after the first read the object survives only while a caller still holds it.
                result = objects.get(id).get();
                if (result == null) {
                    // An entry whose object has already been collected is dropped, and null is
                    // returned.
                    objects.remove(id);
                }
            }
            return result;
        }

        /**
         * Аналогично, но вернёт Empty объект взамен null'а
         */
        public RealtyObject opt(Id id) {
            RealtyObject result = get(id);
            if (result == null) {
                // A missing id gets an empty placeholder that is put into the pool, so later
                // lookups return that same instance.
                result = new RealtyObject();
                result.id = id;
                put(result);
            }
            return result;
        }

        // Получает записанные объекты по их идам.
        // Удобно для быстрого получения группы
        public List<RealtyObject> get(Id[] keys) {
            List<RealtyObject> result;
            if (keys == null) {
                // A null key array gives an empty, unmodifiable list.
                result = Collections.emptyList();
            } else {
                result = new ArrayList<RealtyObject>(keys.length);
                for (Id id : keys) {
                    // opt() is used, so every id yields an object and the list always has
                    // keys.length entries in key order.
                    RealtyObject object = opt(id);
                    result.add(object);
                }
            }
            return result;
        }

        /**
         * Ссылка на единственную корректную версию обьекта.
         * В отличие от get() не переводит сильную ссылку в слабую,
         * а восстанавливает сильную ссылку из слабой
         */
        private RealtyObject getNoRemoveStrong(Id id) {
            RealtyObject result = null;
            if (objects.containsKey(id)) {
                // Unlike get(), this keeps or restores a strong reference, so the object stays
                // pooled even with no outside holder.
                result = objects.get(id).getNoRemoveStrong();
                if (result == null) {
                    objects.remove(id);
                }
            }
            return result;
        }

        public RealtyObject optNoRemoveStrong(Id id) {
            RealtyObject result = getNoRemoveStrong(id);
            if (result == null) {
                result = new RealtyObject();
                result.id = id;
                put(result);
            }
            return result;
        }

        class Structure {
            WeakReference<RealtyObject> weakReference;
            RealtyObject strongReference;

            public Structure(RealtyObject strongReference) {
                this.strongReference = strongReference;
            }

            public RealtyObject get() {
                RealtyObject result;
                // Старый представитель был СИЛЬНЫМ
                // Переводим его в СЛАБОГО
                if (strongReference == null) {
                    // Once weak, the result may be null if the object has been collected.
                    result = weakReference.get();
                } else {
                    result = strongReference;
                    weakReference = new WeakReference<RealtyObject>(result);
                    strongReference = null;
                }
                return result;
            }

            public RealtyObject getNoRemoveStrong() {
                if(strongReference == null) {
                    // Re-pins the object as strong; if it was already collected the result is
                    // null.
                    strongReference = weakReference.get();
                }
                return strongReference;
            }
        }
    }
}
