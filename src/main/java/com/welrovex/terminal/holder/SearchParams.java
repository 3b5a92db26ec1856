/*
 * Builds and keeps the input fields of a property search form for several search categories,
 * creating each field at most once and reusing the same instance in every category list that
 * contains its code. setCategory maps a deal type and an object type to a category, turns that
 * category's code array into the live field list, creating missing fields through
 * createFieldByLetter, and then adjusts range limits in updateCustomSettings. The address block is
 * six fields linked by one FieldsTouchListener; their cluster lists load on background threads or
 * a database task, and each arrival re-runs the whole touch chain. serializeAll and deserialize
 * turn the current choice and field values into newline-separated text and back, and serialize
 * exposes a lazy character stream of the list. setCategory must run before the list, serialization
 * or the address chain hold anything.
 */
package com.welrovex.terminal.holder;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welrovex.terminal.R;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.field.Clustered;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldCheckBox;
import com.welrovex.terminal.field.FieldCheckGroup;
import com.welrovex.terminal.field.FieldClusteredMultiSelection;
import com.welrovex.terminal.field.FieldClusteredSelector;
import com.welrovex.terminal.field.FieldMultiSelection;
import com.welrovex.terminal.field.FieldRangeBar;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Стандартный набор полей, необходимый для различных вариаций параметров поиска объектов.
 * Создается список всех полей - каждое поле в одном экземпляре.
 * И под каждый тип поиска - свой список полей, ссылающийся на поля из общего списка.
 */
@Deprecated
public class SearchParams {

    /**
     * Used to build every field and to open the raw resources; field contexts are later cast to
     * Activity to post list updates to the UI thread.
     */
    private Activity context;

    //Коды полей
    private static final byte divider = 0;  //Маркер объединения в группу
    /**
     * Each code is a key of allFields, an entry of the category arrays below and one case in
     * createFieldByLetter; the position of a code in an array is the position of its field in
     * getActualList.
     */
    private static final byte price = 1;
    private static final byte rooms = 2;
    private static final byte all_space = 3;
    private static final byte life_space = 4;
    private static final byte kitchen_space = 5;
    private static final byte floors = 6;
    private static final byte balcony = 7;
    private static final byte mortgage = 8;
    private static final byte address_block = 9;
    private static final byte house_type = 10;
    private static final byte period = 11;
    private static final byte rooms_for_sale = 12;
    private static final byte rooms_total = 13;
    private static final byte country_object_type = 14;
    private static final byte country_space = 15;
    private static final byte country_space_type = 16;
    private static final byte commercial_object_type = 17;
    private static final byte new_period_start = 18;
    private static final byte new_period_finish = 19;
    private static final byte rent_type = 20;
    private static final byte furniture = 21;
    private static final byte phone = 22;
    private static final byte foreign_object_type = 23;
    private static final byte countries = 24;
    private static final byte commercial_dial_type = 25;
    private static final byte rent_price = 26;
    private static final byte sort_order = 27;
    private static final byte sort_second_order = 28;
    private static final byte sort_flats = 29;
    private static final byte sort_flats_second = 30;
    private static final byte sort_new = 31;
    private static final byte sort_new_second = 32;
    private static final byte sort_foreign = 33;
    private static final byte sort_rooms = 34;
    private static final byte sort_commercial = 35;
    private static final byte sort_country = 36;
    private static final byte sort_rent = 37;
    private static final byte sort_rent_second = 38;
    private static final byte rooms_rent = 39;
    private static final byte lift = 40;
    private static final byte seller = 41;
    private static final byte ur_status = 42;

    //Наборы полей для разных типов поиска
    private final byte[] FLATS_FIELDS = {
            price, mortgage, rooms, all_space, life_space, kitchen_space, floors, lift,
            house_type, divider, address_block, sort_flats, sort_order,
            sort_flats_second, sort_second_order, period
    };

    /**
     * address_block expands in place into the six address fields, and divider becomes a null entry
     * in the live list.
     */
    private final byte[] ROOMS_FIELDS = {
            price, mortgage, rooms_for_sale, rooms_total,
            all_space, life_space, kitchen_space, house_type, floors,
            divider, address_block, sort_rooms, sort_order, period
    };

    private final byte[] COUNTRY_FIELDS = {
            country_object_type, ur_status, price, country_space,
            country_space_type, divider, address_block, sort_country, sort_order, period
    };

    private final byte[] COMMERCIAL_FIELDS = {
            commercial_object_type, price, all_space, commercial_dial_type,
            divider, address_block, sort_commercial, sort_order, period
    };

    private final byte[] NEW_FIELDS = {
            price, mortgage, rooms, all_space, life_space, kitchen_space,
            new_period_start, new_period_finish, seller,
            house_type, divider, address_block, sort_new, sort_order, sort_new_second, sort_second_order,
            period
    };

    private final byte[] RENT_FIELDS = {
            rent_price, rooms_rent, rent_type, floors,
            furniture, phone, divider, address_block, sort_rent, sort_order, sort_rent_second, sort_second_order, period
    };

    private final byte[] FOREIGN_FIELDS = {
            foreign_object_type, countries, divider, sort_foreign, sort_order
    };

    /**
     * Cache of created fields by code, kept across category changes, so a field shared by two
     * categories keeps its value when the user switches; divider and address_block are stored as
     * null because createFieldByLetter returns null for them.
     */
    private LinkedHashMap<Byte, Field> allFields = new LinkedHashMap<>();
    /**
     * Key into lists of the set now in use; null until the first setCategory call.
     */
    private String category;
    private String object;
    private String dial;
    /**
     * Category name to code array; setCategory looks up the computed category here.
     */
    private final Map<String, byte[]> lists = new HashMap<>();
    /**
     * The live list handed out by getActualList; setCategory clears and refills it, and it may
     * contain null entries that every loop over it skips.
     */
    private List<Field> fields = new LinkedList<>();
    /**
     * The six address fields, created on the first address_block code and appended as a group to
     * every later list that contains that code.
     */
    private List<Field> addressFields = new ArrayList<>(5);

    /**
     * Only registers the category arrays; no field exists until setCategory is called.
     */
    public SearchParams(Activity context) {
        this.context = context;

        lists.put("flats", FLATS_FIELDS);
        lists.put("rooms", ROOMS_FIELDS);
        lists.put("country", COUNTRY_FIELDS);
        lists.put("commercial", COMMERCIAL_FIELDS);
        lists.put("new", NEW_FIELDS);
        lists.put("rent", RENT_FIELDS);
        lists.put("foreign", FOREIGN_FIELDS);
    }

    /**
     * The category is objectType, except that a "rent" deal for anything other than "commercial"
     * or "foreign" uses the shared "rent" set. Example: ("rent", "flats") gives "rent", ("rent",
     * "commercial") gives "commercial", ("sale", "flats") gives "flats".
     */
    public void setCategory(String dialType, String objectType) {
        // Taken before dial and object are overwritten, since it compares the old choice with the
        // new one.
        boolean sameChoice = TextUtils.equals(dialType, dial) && TextUtils.equals(objectType, object);
        dial = dialType;
        object = objectType;
        //Аренда (кроме коммерческой и зарубежной) использует общий набор полей аренды
        String category = !("rent".equals(dialType) && !"commercial".equals(objectType) && !"foreign".equals(objectType)) ? objectType : dialType;

        // dial and object are already stored before this check. When the category is unchanged,
        // the fields keep their instances and values; updateCustomSettings runs again only when the
        // dial or the object changed (commercial keeps its category for sale and rent, and flats,
        // rooms and country share the rent one).
        if (category.equals(this.category)) {//Запрошенная категория уже назначена
            // Range limits depend on dial and object, not only on the category, so they are reset
            // whenever either changed.
            if (!sameChoice) updateCustomSettings();
            return;
        }
        this.category = category;
        // Only the list is cleared; allFields keeps the instances, so shared fields keep their
        // values.
        fields.clear();
        byte[] list = lists.get(category);
        // With an unknown category the list stays empty while this.category still holds the
        // unknown name.
        if (list == null) {
            Easy.logE("Неизвесная категория полей");
        } else {
            Field field;
            for (byte letter : list) {
                // Returns null for divider and address_block (stored as null), so those two codes
                // always go through createFieldByLetter again.
                field = allFields.get(letter);
                //если данное поле создавалось ранее и уже хранится в другом списке, добавляем его сюда и не создаем подобное
                if (field != null) {
                    fields.add(field);
                } else { //Иначе создаем поле по данной букве-коду
                    // For address_block this call itself appends the six address fields to the
                    // list, so the null added next lands right after them.
                    field = createFieldByLetter(letter);
                    allFields.put(letter, field);
                    fields.add(field);
                }
            }
            // Runs only when fields were built; an unknown category leaves the limits untouched.
            updateCustomSettings();
        }
    }

    public String getCategory() {
        return category;
    }

    public String getObjectType() {
        return object;
    }

    public String getDialType() {
        return dial;
    }

    /**
     * The same list object, not a copy, including the null entries for divider and after the
     * address block.
     */
    public List<Field> getActualList() {
        return fields;
    }

    /**
     * Format: deal type on the first line, object type on the second, then one JSON line per list
     * entry such as {"name":"p","values":[{"name":...,"value":...}]}, with an empty line for each
     * null entry.
     */
    public String serializeAll() {
        StringBuilder serialized = new StringBuilder();
        serialized.append(dial).append("\n");
        serialized.append(object).append("\n");
        for (Field f : getActualList())
            serialized.append(serializeField(f));
        return serialized.toString();
    }

    /**
     * Text with fewer than three lines is ignored without any change; otherwise the category is
     * set from the first two lines before the values are applied.
     */
    public void deserialize(String serialized) {
        String sLine;
        int line;
        // split drops trailing empty strings, so the empty lines written for null entries at the
        // end vanish and inner ones are skipped below.
        String[] lines = serialized.split("\n");
        if (lines.length >= 3) {
            setCategory(lines[0], lines[1]);
            // Saved values are keyed by field name; if two lines carry the same name, the later
            // one wins.
            Map<String, JSONArray> savedValues = new HashMap<>(lines.length - 1);
            JSONObject json;
            for (line = 2; line < lines.length; line++) {
                sLine = lines[line];
                if (!"".equals(sLine)) {
                    try {
                        //Берем текущий объект и считываем из него поле
                        json = new JSONObject(sLine);
                        JSONArray _json = json.getJSONArray("values");
                        savedValues.put(json.getString("name"), _json);
                    } catch (JSONException e) {
                        Easy.logE(e);
                        Easy.logE("Номер строки", line);
                    }
                }
            }
            // Only fields whose name appears in the saved data are changed; all others keep their
            // current values.
            for (Field field : getActualList()) {
                if (field == null) continue;
                if (!savedValues.containsKey(field.getName())) continue;
                JSONArray _json = savedValues.get(field.getName());
                try {
                    if (field instanceof FieldSelector) {
                        // An empty values array clears the selector; otherwise the first value is
                        // looked up as an item value.
                        if (_json.length() == 0) ((FieldSelector) field).setSelection("");
                        else ((FieldSelector) field).setSelectionByValue(_json.getJSONObject(0).getString("value"));
                    } else if (field instanceof FieldCheckBox) {
                        // Checked only when a first value exists and equals 1; anything else
                        // unchecks the box.
                        boolean checked = _json.length() > 0 && _json.getJSONObject(0).getInt("value") == 1;
                        ((FieldCheckBox) field).setChecked(checked);
                    } else if (field instanceof FieldRangeBar) {
                        // The outer line loop has ended, so reusing line as the index here is
                        // harmless. A missing min stays 0 and a missing max stays
                        // Integer.MAX_VALUE; value names are matched by containing "min" or "max".
                        int min = 0,
                                max = Integer.MAX_VALUE;
                        JSONObject obj;
                        for (line = 0; line < _json.length(); line++) {
                            obj = _json.getJSONObject(line);
                            if (obj.getString("name").contains("min"))
                                min = obj.getInt("value");
                            else if (obj.getString("name").contains("max"))
                                max = obj.getInt("value");
                        }
                        ((FieldRangeBar) field).setValues(min, max);
                    } else if (field instanceof FieldMultiSelection) {
                        // Each saved name and value pair is mapped back to an item value through
                        // getValueByPair before the selection is set in one call.
                        FieldMultiSelection _field = (FieldMultiSelection) field;
                        JSONObject obj;
                        List<String> list = new ArrayList<>(_json.length());
                        for (line = 0; line < _json.length(); line++) {
                            obj = _json.getJSONObject(line);
                            list.add(_field.getValueByPair(obj.getString("name"), obj.getString("value")));
                        }
                        _field.setSelectedItemsByValues(list);
                    } else if (field instanceof FieldCheckGroup) {
                        FieldCheckGroup _field = (FieldCheckGroup) field;
                        JSONObject obj;
                        List<String> list = new ArrayList<>(_json.length());
                        for (line = 0; line < _json.length(); line++) {
                            obj = _json.getJSONObject(line);
                            list.add(_field.getValueByPair(obj.getString("name"), obj.getString("value")));
                        }
                        _field.setSelectedItemsByValues(list);
                    }
                } catch (Exception e) {
                    Easy.logE(e);
                }
            }
            //Тронем все поля, чтобы выполнить требуемые проверки и установить защиты
            if (touchListener != null) touchListener.touch(null);
            // Reached even when no field matched, since the touch above runs regardless.
            Easy.logD("Deserialize");
        }
    }

    /**
     * Returns null for divider and for address_block; the latter appends its fields straight into
     * the live list instead. An unknown code is logged, reported through Easy.fail and replaced by
     * a stub field.
     */
    private Field createFieldByLetter(byte letter) {
        Field field = null;
        switch (letter) {
            case price:
                // The range counts in thousands of rubles up to 2000, shown as a millions figure
                // above 1000.
                field = new FieldRangeBar(context, "p", "цена", 0, 2000);
                ((FieldRangeBar) field).setCustomNumberViewer(new FieldRangeBar.CustomNumberViewer() {
                    @Override
                    public CharSequence getNewString(int min, int max, boolean top, boolean bottom) {
                        String add = "";
                        // Both flags true gives "Любая"; otherwise "от" and "до" parts are added
                        // for the ends whose flag is false. Example: top false, bottom true, min
                        // 500 gives "от 500 тыс.р.".
                        if (!(top && bottom)) {
                            if (!top) add += "от " + numberToString(min);
                            if (!bottom) add += " до " + numberToString(max);
                        } else add += "Любая";
                        return add;
                    }

                    private String numberToString(int number) {
                        if (number < 1000) return number + " тыс.р.";
                        // Integer division drops to one decimal before the float step: 1550 / 100
                        // = 15, then 15 / 10f = 1.5, so "1.5 млн.р.".
                        float mln = number / 100 / 10f;
                        return mln + " млн.р.";
                    }

                });
                break;
            case rooms:
                // LinkedHashMap keeps the insertion order of the labels; each label maps to its
                // code, "Студия" to 0 and "6+" to 6.
                Map<String, String> rList = new LinkedHashMap<>(6);
                rList.put("Студия", "0");
                rList.put("1", "1");
                rList.put("2", "2");
                rList.put("3", "3");
                rList.put("4", "4");
                rList.put("5", "5");
                rList.put("6+", "6");
                field = new FieldCheckGroup(context, "r", "Количество комнат", rList);
                break;
            case rooms_for_sale:
                // Shares the name "r" with the rooms fields, but no category array holds two of
                // them, so the deserialize map sees one "r" per list.
                field = new FieldRangeBar(context, "r", "Кол-во комнат на продажу", 1, 9);
                ((FieldRangeBar) field).setAnythingWord("Любое");
                break;
            case rooms_total:
                field = new FieldRangeBar(context, "rt", "Всего комнат в квартире", 2, 10);
                ((FieldRangeBar) field).setAnythingWord("Не важно");
                ((FieldRangeBar) field).setCustomExtremaNames(null, "rtotal");
                break;
            case rooms_rent:
                Map<String, String> rrList = new LinkedHashMap<>(6);
                rrList.put("1", "1");
                rrList.put("2", "2");
                rrList.put("3", "3");
                rrList.put("4", "4");
                rrList.put("5", "5");
                rrList.put("6+", "6");
                field = new FieldCheckGroup(context, "r", "Количество комнат", rrList);
                break;
            case all_space:
                field = new FieldRangeBar(context, "sa", "Общая площадь", 0, 200);
                ((FieldRangeBar) field).setUnits("кв.м");
                break;
            case country_space:
                // Named "sl" like the living space field; they never share a category array, and
                // updateCustomSettings changes "sl" only for flats and rooms.
                field = new FieldRangeBar(context, "sl", "Площадь участка", 0, 30);
                ((FieldRangeBar) field).setUnits("кв.м");
                break;
            case life_space:
                field = new FieldRangeBar(context, "sl", "Жилая площадь", 0, 200);
                ((FieldRangeBar) field).setUnits("кв.м");
                break;
            case kitchen_space:
                field = new FieldRangeBar(context, "sk", "Площадь кухни", 0, 30);
                ((FieldRangeBar) field).setUnits("кв.м");
                break;
            case country_space_type:
                // HashMap gives no fixed order for the two unit choices.
                Map<String, String> spaceList = new HashMap<>(2);
                spaceList.put("сот", "1");
                spaceList.put("Га", "2");
                field = new FieldSelector(context, "sq", "В единицах", spaceList, "сот");
                break;
            case floors:
                FieldsDescriptor fd;
                // The descriptor built from the raw resource serves as the items map of the
                // selector.
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.floor_codes));
                field = new FieldSelector(context, "floor", "Этаж", fd, "");
                break;
            case balcony:
                field = new FieldCheckBox(context, "bal", "Балкон", false);
                break;
            case mortgage:
                field = new FieldCheckBox(context, "ipoteka", "Ипотека", false);
                break;
            case lift:
                field = new FieldCheckBox(context, "lift", "Лифт", false);
                break;
            case furniture:
                field = new FieldCheckBox(context, "fur", "Наличие мебели", false);
                break;
            case phone:
                field = new FieldCheckBox(context, "tel", "Наличие телефона", false);
                break;
            case address_block:
                // Built once; every later category reuses these instances, so an address choice
                // carries over between categories.
                if (addressFields.isEmpty()) { //Если блок адресных полей ещё не создавался
                    FieldRadius radiusField = new FieldRadius(context, "radius", context.getString(R.string.objects_nearest_label),
                            new FieldsDescriptor(context.getResources().openRawResource(R.raw.radius_codes)), "");
                    FieldSelector regionField = new FieldSelector(context, "reg", "Регион",
                            new FieldsDescriptor(context.getResources().openRawResource(R.raw.region_codes), "#", true), "");
                    final FieldClusteredSelector adminCenterField = new FieldClusteredSelector(context, "dept", "Административный центр", null, "");
                    // Loading is asynchronous, so the admin center list is empty until the
                    // background thread posts its clusters.
                    loadClusteredList(R.raw.regdept_codes, adminCenterField, "codes_admin_center");
                    // The cluster is set before its data exists; the touch after each load brings
                    // dependent fields in line.
                    adminCenterField.setCluster("2");//"Санкт-Петербург"
                    final FieldClusteredMultiSelection districtField = new FieldClusteredMultiSelection(context, "dist", "Населённый пункт", null, null);
                    loadClusteredList(R.raw.regdeptdist_codes, districtField, "codes_district");
                    final FieldClusteredMultiSelection stationField = new FieldClusteredMultiSelection(context, "tr", "Ж/д станция", null, null);
                    loadClusteredList(R.raw.station_codes, stationField, "codes_station");
                    final FieldClusteredMultiSelection streetField = new FieldClusteredMultiSelection(context, "street", "Улица", null, null);
                    // Streets come from the database; a null result leaves the street field
                    // without clusters and skips the cache and the touch.
                    DatabaseInvoker.addTask(new DatabaseTask<Map<String, Map<String, String>>>(context) {
                        @Override
                        protected Map<String, Map<String, String>> run(DBAdapter db) {
                            return db.getStreets();
                        }

                        @Override
                        protected void processResult(Map<String, Map<String, String>> result) {
                            if (result != null) {
                                for (Map.Entry<String, Map<String, String>> entry : result.entrySet())
                                    streetField.addCluster(entry.getKey(), entry.getValue());
                                Storage.putCache("codes_street", result);
                                checkAndTouchFields();
                            }
                        }
                    }, "Загрузка улиц");
                    // Tags fix where the chain starts: 1 radius and region, 2 admin center, 3
                    // district and station, 4 street. The cases fall through, so a region change
                    // updates admin center clusters, then district and station labels and
                    // clusters, then street clusters; the default returns, so tag 4 does nothing.
                    touchListener = new FieldsTouchListener() {
                        @Override
                        protected void touchFields(@Nullable Field called) { //"Защитим" поля друг от друга
                            boolean doColateral = true;
                            // Choosing a radius clears the region; clearing the radius stops the
                            // chain. If these setters notify listeners, the nested touch is
                            // dropped by the guard in touch.
                            if (called == radiusField) {
                                if ("".equals(radiusField.getValue())) doColateral = false;
                                else if (!"".equals(regionField.getValue()))
                                    regionField.setSelection("");
                            }
                            if (doColateral) {
                                // A null caller starts at the top of the chain, which is how loads
                                // and deserialize refresh every dependent field.
                                int code = called == null ? 1 : (int) called.getTag();
                                switch (code) {
                                    default:
                                        return;
                                    case 1:
                                        String region = regionField.getValue();
                                        adminCenterField.setCluster(region);
                                        // A region and a radius never stay selected together:
                                        // picking a region clears the radius.
                                        if (!"".equals(region) && !"".equals(radiusField.getValue()))
                                            radiusField.setSelection("");
                                    case 2:
                                        String ac = adminCenterField.getValue();
                                        // For admin center code "2" the two lists are relabeled as
                                        // districts and metro stations, otherwise as settlements
                                        // and railway stations.
                                        if ("2".equals(ac)) {
                                            districtField.setLabel("Район");
                                            stationField.setLabel("Метро");
                                        } else {
                                            districtField.setLabel("Населённый пункт");
                                            stationField.setLabel("Ж/д станция");
                                        }
                                        districtField.setCluster(ac);
                                        stationField.setCluster(ac);
                                    case 3:
                                        // Street clusters follow the whole set of selected
                                        // districts, not the admin center.
                                        streetField.setClusters(districtField.getValue());
                                }
                            }
                        }
                    };
                    // These tags must match the case numbers in touchFields; a field whose tag has
                    // no case runs nothing.
                    radiusField.setTag(1);
                    regionField.setTag(1);
                    adminCenterField.setTag(2);
                    districtField.setTag(3);
                    stationField.setTag(3);
                    streetField.setTag(4);
                    // Station and street get no listener, so changing them never runs the chain.
                    radiusField.setOnSelectedListener(touchListener);
                    regionField.setOnSelectedListener(touchListener);
                    adminCenterField.setOnSelectedListener(touchListener);
                    districtField.setOnListChangedListener(touchListener);
                    // Set after the listeners are attached; the lists may still be loading, and
                    // each later load re-touches the chain.
                    regionField.setSelection("Санкт-Петербург адм.ц.");
                    adminCenterField.setSelection("Санкт-Петербург г.");
                    // Order here is the display order of the block inside every list that includes
                    // it.
                    addressFields.add(radiusField);
                    addressFields.add(regionField);
                    addressFields.add(adminCenterField);
                    addressFields.add(districtField);
                    addressFields.add(stationField);
                    addressFields.add(streetField);
                }
                fields.addAll(addressFields);
                break;
            case house_type:
                // Same descriptor form as the region list, built with a separator and a flag.
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.house_type_codes), "#", true);
                field = new FieldMultiSelection(context, "type", "Тип дома", fd);
                break;
            case period:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.period_codes));
                field = new FieldSelector(context, "interval", "Интервал поиска", fd, "без ограничений");
                break;
            case divider:
                //Ничего, просто маркер разделения поисков
                break;
            case country_object_type:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.country_object_type_codes));
                field = new FieldMultiSelection(context, "type", "Тип объекта", fd, 'c');
                break;
            case ur_status:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.country_type_property_codes), "#", true);
                field = new FieldMultiSelection(context, "propertytype", "Юридический статус", fd);
                break;
            case commercial_object_type:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.commercial_object_type_codes));
                field = new FieldMultiSelection(context, "otype", "Тип объекта", fd);
                break;
            case commercial_dial_type:
                // Named "price", which updateCustomSettings relies on to preselect the deal type
                // for commercial objects.
                Map<String, String> commercialDialTypes = new HashMap<>(3);
                commercialDialTypes.put("Аренда", "a");
                commercialDialTypes.put("Продажа", "s");
                commercialDialTypes.put("ППА", "ars");
                FieldMultiSelection commercialDialField = new FieldMultiSelection(context, "price", "Дополнительные типы сделки", commercialDialTypes, 'c');
                commercialDialField.setOnListChangedListener(new FieldMultiSelection.OnListChangedListener() {
                    @Override
                    public void onListChange(FieldMultiSelection caller, List<String> category) {
                        // The current deal type cannot be unselected: its value is added back and
                        // the selection reset. Once added, the contains check passes on any
                        // re-entry, so this does not loop.
                        if ("rent".equals(SearchParams.this.dial))
                            if (!category.contains("a")) {
                                category.add("a");
                                commercialDialField.setSelectedItemsByValues(category);
                            }
                        if ("sale".equals(SearchParams.this.dial))
                            if (!category.contains("s")) {
                                category.add("s");
                                commercialDialField.setSelectedItemsByValues(category);
                            }
                    }
                });
                field = commercialDialField;
                break;
            case new_period_start:
                // Start and end read the same code list into two separate fields, "datemin" and
                // "datemax".
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.new_period_codes));
                field = new FieldSelector(context, "datemin", "Срок сдачи с", fd, "");
                break;
            case new_period_finish:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.new_period_codes));
                field = new FieldSelector(context, "datemax", "по", fd, "");
                break;
            case seller:
                field = new FieldCheckBox(context, "seller", "Квартиры от застройщика", false);
                break;
            case sort_order:
                // One shared instance serves every category, so the sort direction carries over
                // between categories.
                field = new FieldCheckBox(context, "dir1", "По убыванию", false, '1');
                break;
            case sort_second_order:
                field = new FieldCheckBox(context, "dir2", "По убыванию", false, '1');
                break;
            case sort_flats:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_flats_codes));
                // Default selection is given by its label; the second sort fields start with no
                // selection.
                field = new FieldSelector(context, "sort1", "Сортировать результаты по", fd, "цена");
                break;
            case sort_flats_second:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_flats_codes));
                field = new FieldSelector(context, "sort2", "затем сортировать по", fd, "");
                break;
            case sort_new:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_new_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена");
                break;
            case sort_new_second:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_new_codes));
                field = new FieldSelector(context, "sort2", "затем сортировать по", fd, "");
                break;
            case sort_foreign:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_foreign_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена");
                break;
            case sort_rooms:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_room_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена");
                break;
            case sort_commercial:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_commercial_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена аренды");
                break;
            case sort_country:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_country_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена");
                break;
            case sort_rent:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_rent_codes));
                field = new FieldSelector(context, "sort1", "сортировать результаты по", fd, "цена");
                break;
            case sort_rent_second:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.sort_rent_codes));
                field = new FieldSelector(context, "sort2", "затем сортировать по", fd, "");
                break;
            case foreign_object_type:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.foreign_object_type_codes));
                field = new FieldMultiSelection(context, "t", "Тип объекта", fd, 'c');
                break;
            case countries:
                fd = new FieldsDescriptor(context.getResources().openRawResource(R.raw.country_codes));
                field = new FieldMultiSelection(context, "c", "Страна", fd, 'c');
                break;
            case rent_type:
                Map<String, String> rentTypes = new HashMap<>(2);
                rentTypes.put("Месячная", "2");
                rentTypes.put("Суточная", "1");
                field = new FieldSelector(context, "rtype", "Тип аренды", rentTypes, "Месячная");
                break;
            case rent_price:
                // Rent prices are plain rubles up to 70000, shown with thousands grouped.
                field = new FieldRangeBar(context, "p", "цена", 0, 70000);
                ((FieldRangeBar) field).setCustomNumberViewer(new FieldRangeBar.CustomNumberViewer() {
                    @Override
                    public CharSequence getNewString(int min, int max, boolean top, boolean bottom) {
                        String add = "";
                        if (!(top && bottom)) {
                            if (!top) add += "от " + numberToString(min);
                            if (!bottom) add += " до " + numberToString(max);
                        } else add += "Любая";
                        return add;
                    }

                    private String numberToString(int number) {
                        String result;
                        if (number < 1000) result = number + " руб";
                        else {
                            // Pads the remainder to three digits: 15050 gives remainder 50, padded
                            // to "050", then "15 050 руб.".
                            result = String.valueOf(number % 1000);
                            for (int i = result.length(); i < 3; i++)
                                result = "0" + result;
                            result += " руб.";
                            result = (number / 1000) + " " + result;
                        }
                        return result;
                    }

                });
                break;
            default:
                // Reached for any code without a case, such as a value added to an array but not
                // here.
                Easy.logE("Неизвесная категория поля, литер", letter);
                Easy.fail("Unknown field type, letter " + (int) letter);
                field = Field.getStub(context);
                break;
        }
        return field;
    }

    /**
     * Reads lines of the form "a#b#c" on a new thread, grouping them by the second column with the
     * third as key and the first as value, so "x#y#z" becomes clusters["y"]["z"] = "x". Lines not
     * split into exactly three parts are logged; shorter ones are skipped and longer ones use
     * their first three parts.
     */
    private void loadClusteredList(final int rawId, final Clustered field, final String cacheId) {
        new Thread() {
            @Override
            public void run() {
                Easy.start();
                final Map<String, Map<String, String>> clusters = new HashMap<>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.getResources().openRawResource(rawId)));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split("#");
                        if (parts.length != 3)
                            Easy.logE("Ошибка чтения файла", cacheId, "Линия:", line);
                        if (parts.length < 3) continue;
                        Map<String, String> map = clusters.get(parts[1]);
                        // Each cluster keeps file order; a repeated key within a cluster
                        // overwrites the value but keeps its first position, while the order of
                        // the clusters themselves is not kept.
                        if (map == null) map = new LinkedHashMap<>();
                        map.put(parts[2], parts[0]);
                        clusters.put(parts[1], map);
                    }
                } catch (IOException e) {
                    Easy.logE(e);
                } finally {
                    // Closing in finally releases the resource stream even when reading fails
                    // midway.
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                Easy.finish("Загрузка списка кодов " + cacheId + ": ");
                ((Activity) field.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<String, Map<String, String>> entry : clusters.entrySet())
                            field.addCluster(entry.getKey(), entry.getValue());
                        checkAndTouchFields();
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing until the address block, and with it the listener, exists.
     */
    private void checkAndTouchFields() {
        if (touchListener != null) touchListener.touch(null);
    }

    /**
     * Sets range limits by object type and deal type, using the first argument for rent and the
     * second otherwise. Example: "flats" with "rent" gives price 0..60000, with "sale" 0..15000. A
     * country rental lands in the rent set, whose rent price field is also named "p", so it gets
     * 0..200000.
     */
    private void updateCustomSettings() {
        Easy.start();
        for (Field _field : fields) {
            if (_field == null) continue;
            String name = _field.getName();
            if ("commercial".equals(object)) {
                // Only the commercial deal type field is named "price", so the cast holds here.
                if (name.equals("price")) {
                    List<String> selected = new ArrayList<>(1);
                    selected.add("sale".equals(dial) ? "Продажа" : "Аренда");
                    ((FieldMultiSelection) _field).setSelectedItems(selected);
                }
            }
            if ("p".equals(name)) {
                if ("flats".equals(object))
                    setRangeBarValues(_field, 60000, 15000);
                else if ("rooms".equals(object))
                    setRangeBarValues(_field, 20000, 3000);
                else if ("country".equals(object))
                    setRangeBarValues(_field, 200000, 30000);
                else if ("commercial".equals(object))
                    setRangeBarValues(_field, 500000, 50000);
            } else if ("sa".equals(name)) {
                if ("flats".equals(object))
                    setRangeBarValues(_field, 0, 120);
                else if ("rooms".equals(object))
                    setRangeBarValues(_field, 0, 150);
                else if ("commercial".equals(object))
                    setRangeBarValues(_field, 300, 300);
            } else if ("sl".equals(name)) {
                if ("flats".equals(object))
                    setRangeBarValues(_field, 0, 120);
                else if ("rooms".equals(object))
                    setRangeBarValues(_field, 0, 90);
            }
        }
        Easy.finish("Update custom settings: ");
    }

    /**
     * Any deal type other than "rent", including null, gets the sale limit; the lower end is
     * always 0.
     */
    private void setRangeBarValues(Field field, int rent, int sale) {
        FieldRangeBar _field = (FieldRangeBar) field;
        if ("rent".equals(dial)) _field.setExtrema(0, rent);
        else _field.setExtrema(0, sale);
    }

    private void saveStreamToFile() {

    }

    /**
     * A null entry becomes a lone newline; if building the JSON fails, the error is logged and
     * whatever was built is still written.
     */
    private String serializeField(Field field) {
        String serialized = "";
        if (field == null) serialized += "\n";
        else {
            JSONObject json = new JSONObject();
            try {
                json.put("name", field.getName());
                JSONArray values = new JSONArray();
                for (NameValuePair attribute : field.getAllValues()) {
                    JSONObject val = new JSONObject();
                    val.put("name", attribute.getName());
                    val.put("value", attribute.getValue());
                    values.put(val);
                }
                json.put("values", values);
            } catch (JSONException e) {
                Easy.logE(e);
            }
            serialized += json.toString() + "\n";
        }
        return serialized;
    }

    /**
     * Null past the end of the list, which ends the stream below.
     */
    private String getSerializedLine(int line) {
        return line >= getActualList().size() ? null : serializeField(getActualList().get(line));
    }

    /**
     * A fresh stream each call, reading lazily from the live list; it starts with the category
     * text, not the two-line header of serializeAll.
     */
    public InputStream serialize() {
        return new SerializerInputStream();
    }

    private class SerializerInputStream extends InputStream {

        /**
         * Index of the next list entry to serialize, and the read position within the current
         * string.
         */
        private int line = 0;
        private int offset = 0;

        private String string;

        public SerializerInputStream() {
            // A null category makes the stream empty from the first read.
            string = category;
        }

        @Override
        public int read() throws IOException {
            // Null marks the end: either no category or the list is exhausted.
            if (string == null) return -1;
            if (offset >= string.length()) {
                offset = 0;
                // Fetched only when the previous string is used up, so list changes made during
                // reading appear in the output.
                string = getSerializedLine(line++);
                return read();
            }
            return string.charAt(offset++);
        }
    }

    /**
     * Routes selection and list-change events into one touch entry point that refuses nested
     * calls.
     */
    private abstract static class FieldsTouchListener implements
            FieldSelector.OnSelectedListener,
            FieldMultiSelection.OnListChangedListener {

        private boolean touching;

        /**
         * A touch started while another is running, for example by a setter inside touchFields, is
         * logged and dropped.
         */
        public final void touch(@Nullable Field caller) {//NestedTouching не пропускается
            if (touching) {
                Easy.logE(getClass().getSimpleName(), "touch in touch, caller:", caller == null ? "null" : caller.getName());
                return;
            } else touching = true;
            Easy.logD(getClass().getSimpleName(), "touch, caller:", caller == null ? "null" : caller.getName());
            touchFields(caller);
            touching = false;
        }

        @Override
        public void onListChange(FieldMultiSelection caller, List<String> category) {
            touch(caller);
        }

        @Override
        public void itemSelected(FieldSelector caller, String value) {
            touch(caller);
        }

        /**
         * Receives null when the caller wants the whole chain refreshed.
         */
        protected abstract void touchFields(@Nullable Field caller);

    }

    /**
     * Null until the address block is built, so touches from deserialize and loads do nothing
     * before that.
     */
    private FieldsTouchListener touchListener;

    /**
     * Inner class so it can be created inside createFieldByLetter; the device location comes from
     * Storage.
     */
    class FieldRadius extends FieldSelector {

        public FieldRadius(Context context, String name, String label, Map<String, String> items, String selected) {
            super(context, name, label, items, selected);
        }

        /**
         * With no radius chosen the selector's own check applies; with a radius chosen the field
         * is valid only while a current location exists.
         */
        @Override
        protected boolean isValid() {
            boolean isSuper = "".equals(getValue());
            isSuper = isSuper ? super.isValid() : (Storage.locationClient().getActualLocation() != null);
            return isSuper;
        }

        @Override
        protected List<NameValuePair> compileValues() {
            // Adds "lat" and "lon" to the selector's own values only when a radius is chosen and a
            // location is available; otherwise the values go out without coordinates.
            List<NameValuePair> values = super.compileValues();
            boolean useLocation = !"".equals(getValue());
            if (useLocation) {
                Location location = Storage.locationClient().getActualLocation();
                if (location != null) {
                    values.add(new Value("lat", location.getLatitude()));
                    values.add(new Value("lon", location.getLongitude()));
                }
            }
            return values;
        }

        @Override
        public String errorMessage() {
            // Always the same message, matching the only case this class adds to validation: no
            // location.
            return "Извините, ваше местоположение сейчас недоступно";
        }

    }

}
