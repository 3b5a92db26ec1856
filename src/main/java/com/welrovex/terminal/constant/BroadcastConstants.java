/*
 * Defines small char codes that name broadcast events, plus a lookup table that maps each code to
 * a Russian-language label and is filled once in the static initializer.
 */
package com.welrovex.terminal.constant;

import java.util.HashMap;
import java.util.Map;

public class BroadcastConstants {

    /**
     * Codes run 1 to 13 in declaration order; each must differ from the others, since descriptions
     * is keyed by the code and a repeated value would overwrite an earlier label.
     */
    public static final char FINISH = 1;
    @Deprecated
    public static final char UPDATE_BALANCE = 2;
    public static final char UPDATE_COUNTS = 3;
    public static final char UPDATE_SEARCH = 4;
    public static final char LOCATION_UPDATED = 5;
    public static final char OBJECTS_LOADED = 6;
    public static final char NEED_AUTHORISE = 7;
    public static final char AUTHORIZED = 8;
    public static final char DEAUTHORIZED = 9;
    public static final char OBJECTS_UPDATED = 10;
    public static final char BALANCE_UPDATED = 11;
    @Deprecated
    public static final char UPDATE_CATEGORY = 'd';
    public static final char CLICK_TO_PART = 12;
    public static final char SHOW_IMAGE= 13;

    /**
     * A code with no entry here makes get return null.
     */
    public static final Map<Character, String> descriptions = new HashMap<Character, String>();

    static {
        // Every constant above gets one entry, deprecated ones included, so the map ends with 14
        // labels.
        descriptions.put(FINISH, "Закрыть окна");
        descriptions.put(UPDATE_BALANCE, "Обновить баланс");
        descriptions.put(UPDATE_COUNTS, "Обновить количества сохранённых объектов");
        descriptions.put(UPDATE_SEARCH, "Обновить поисковый запрос");
        descriptions.put(LOCATION_UPDATED, "Геолокация обновлена");
        descriptions.put(OBJECTS_LOADED, "Объекты загружены");
        descriptions.put(NEED_AUTHORISE, "Требуется авторизация");
        descriptions.put(AUTHORIZED, "Приложение авторизовано");
        descriptions.put(DEAUTHORIZED, "Приложение деавторизовано");
        descriptions.put(OBJECTS_UPDATED, "Объекты обновлены");
        descriptions.put(BALANCE_UPDATED, "Баланс обновлён");
        descriptions.put(UPDATE_CATEGORY, "Обновить категорию");
        descriptions.put(CLICK_TO_PART, "Нажата кнопка раздела");
        descriptions.put(SHOW_IMAGE, "Показать картинку с индексом");
    }
}
