package com.welrovex.terminal.holder;

import android.graphics.drawable.Drawable;

import com.welrovex.terminal.fragment.ObjectsFragment;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.view.RealtyListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс, инкапсулирующий список объектов и состояния списка
 */
public class ListHolder {

    /**
     * Состояние списка: ошибка загрузки данных
     */
    public static final String STATE_EMPTY = "empty";

    /**
     * Состояние списка: выполняется загрузка данных с сервер
     */
    public static final String STATE_LOADING = "loading";

    /**
     * Список объектов
     */
    public List<RealtyObject> objects;

    /**
     * Тотал объектов, передаётся с сервера
     */
    public int total;

    /**
     * Общая дата последнего обновления
     */
    public String lastUpdate;

    /**
     * Grouped view: the list adapter shows the objects in groups under header rows.
     */
    public boolean spanned;

    /**
     * URL для догрузки. Актуально при использовании JSON-стратегии
     */
    public String loadMoreUrl;

    /**
     * Лисенер для onLoadMore ()
     */
    public ObjectsFragment.OnLoadMoreListener listener;

    /**
     * Лисенер для выбранного объекта из списка
     */
    public RealtyListAdapter.OnItemClickListener itemClick;

    /**
     * Индикатор используемости фильтров
     */
    public boolean filtering;

    /**
     * Указывает, в каком режиме находится наполнение списка: подгрузка или очистка
     */
    public volatile boolean lazyLoading;

    /**
     * Фабрика
     */
    public static class ListHolderFactory {

        /**
         * Хранилище сортировок
         */
        private Map<String, InfoState> stateList = new HashMap<>();

        /**
         * Индикатор используемости фильтров
         */
        public boolean filtering;

        /**
         * Создание нового холдера
         *
         * @param objects объекты
         * @param total   тотал
         * @return холдер
         */
        public ListHolder newHolder(List<RealtyObject> objects, int total) {
            // Each holder gets its own copy of the state map, so states added to the factory later
            // do not reach holders already made.
            ListHolder holder = new ListHolder(objects, total);
            holder.stateList.putAll(stateList);
            holder.filtering = filtering;
            return holder;
        }

        /**
         * Версия для текущих версий
         *
         * @return холдер
         */
        public ListHolder newHolder() {
            return newHolder(null, 0);
        }

        /**
         * Добавление состояния сортировки
         *
         * @param state   состояние
         * @param image   иконка состояния
         * @param message сообщение состояния
         */
        public void addState(String state, Drawable image, String message) {
            stateList.put(state, new InfoState(image, message));
        }
    }

    /**
     * То, что будет возвращено для отображения сортировок
     */
    public static class InfoState {

        /**
         * Иконка сортировки
         */
        public final Drawable image;

        /**
         * Сообщение сортировки
         */
        public final String info;

        /**
         * Конструктор
         *
         * @param image иконка сортировки
         * @param info  сообщение сортировки
         */
        private InfoState(Drawable image, String info) {
            this.image = image;
            this.info = info;
        }
    }

    /**
     * Список состояний
     */
    private Map<String, InfoState> stateList;

    /**
     * Тукущее состояние
     */
    private String state;

    /**
     * Бэкап списка до применения фильтрации. Null, если фильтрация не применяется
     */
    private List<RealtyObject> filteredBackup;

    /**
     * Конструктор
     *
     * @param objects список объектов
     * @param total   магнитуда списка
     */
    public ListHolder(List<RealtyObject> objects, int total) {
        // A null list becomes an empty mutable list, because filter and clearFilter clear and add
        // to objects in place.
        this.objects = objects == null ? new ArrayList<RealtyObject>(0) : objects;
        this.total = total;
        stateList = new HashMap<>();
        // getState returns null until a state with this key has been added through addState.
        state = STATE_EMPTY;
    }

    /**
     * Определяет, следует ли отображать сообщение о пустом списке
     *
     * @return отображать сообщение
     */
    public boolean emptyViewVisibility() {
        return objects.isEmpty();
    }

    /**
     * Определяет, следует ли начать подгрузку следующей части объектов
     *
     * @return начать подгрузку
     */
    public boolean needLoad() {
        // No more pages are loaded while a filter is applied, while a load is running, or when all
        // total objects are present.
        return filteredBackup == null && total > objects.size() && listener != null && !lazyLoading;
    }

    /**
     * Применяет фильтрацию
     *
     * @param filter фильтр
     */
    public void filter(List<Id> filter) {
        // The backup is taken only on the first filter, so a second filter selects from the full
        // list, not from the previous result.
        if (filteredBackup == null) {
            filteredBackup = new ArrayList<>(objects);
        } else {
            Easy.logI("Вторичная сортировка");
        }
        objects.clear();
        for (RealtyObject realtyObject : filteredBackup) {
            // Matching uses Id.equals, so objects with a stub id never pass any filter.
            if (filter.contains(realtyObject.id)) {
                objects.add(realtyObject);
            }
        }
    }

    /**
     * Отменяет фильтрацию
     *
     * @return true если фильтрация была отменена
     */
    public boolean clearFilter() {
        if (filteredBackup == null) {
            return false;
        } else {
            // The list is refilled in place, so any adapter holding this same list sees the
            // restored contents.
            objects.clear();
            objects.addAll(filteredBackup);
            filteredBackup = null;
            return true;
        }
    }

    /**
     * Собирает Id-шники
     *
     * @return массив Id-шников
     */
    public Id[] getIds() {
        // Custom objects, those with a custom view, have no real id and are left out; the first
        // pass sizes the array exactly.
        int customs = 0;
        for (RealtyObject object : objects) {
            if (object.isCustom()) {
                customs++;
            }
        }
        Id[] ids = new Id[objects.size() - customs];
        for (int index = 0, id = 0; index < objects.size(); index++) {
            RealtyObject object = objects.get(index);
            if (!object.isCustom()) {
                ids[id++] = object.id;
            }
        }
        return ids;
    }

    @Deprecated
    public int getNextPageNumber() {
        int portionSize = Registry.optI("loading_portions", 10);
        // For example 25 loaded objects with a portion size of 10 give page 3; a partly filled
        // page gives the next one anyway.
        return objects.size() / portionSize + 1;
    }

    /**
     * Переводит лист holder'а в другое состояние
     *
     * @param state код состояния
     */
    public synchronized void setState(String state) {
        this.state = state;
    }

    /**
     * Удаляет любое добавочное состояние, оставляя пустым
     */
    public synchronized void clearState() {
        state = STATE_EMPTY;
    }

    /**
     * Добавляет сортировку
     *
     * @param state   состояние сортировки
     * @param image   иконка
     * @param message сообщение
     */
    public void addState(String state, Drawable image, String message) {
        stateList.put(state, new InfoState(image, message));
    }

    /**
     * Возвращает текущее состояние списка в виде пары "иконка, сообщение"
     *
     * @return холдер состояния
     */
    public InfoState getState() {
        // Returns null when the current state has no registered icon and message.
        return stateList.get(state);
    }
}
