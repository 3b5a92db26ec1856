/*
 * Builds one object's id, attributes, photos and coordinates from server JSON in separate stages.
 * initialiseShort fills the list attributes and ORs INIT_SHORT into initState, and initialiseFull
 * fills the ordered full attributes and the photo lists and ORs INIT_FULL, so running both gives
 * INIT_BOTH; initialiseMap fills forMap only. Whichever stage first meets a stub id replaces it.
 * migrate turns the deprecated single-source form, parsed through initialise, into a sourceShort
 * shaped like the one initialiseShort reads. An object with a custom view counts as custom and
 * equals only itself.
 */
package com.welrovex.terminal.holder;

import android.view.View;

import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Utils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс информации об объекте (приём с сервера)
 */
public class RealtyObject {

    /**
     * Объект создан, но не инициализирован
     */
    public static final int NOT_INIT = 0;

    /**
     * Инициализирован краткий список аттрибутов
     */
    public static final int INIT_SHORT = 1;

    /**
     * Инициализирован полный список аттрибутов
     */
    public static final int INIT_FULL = 2;

    /**
     * Оба списка аттрибутов инициализированы
     */
    public static final int INIT_BOTH = 3;

    /**
     * Идентификатор объекта
     */
    public Id id = new Id(null, null);

    /**
     * Множество аттрибутов только для списка
     */
    public Map<String, String> attributesShort = new LinkedHashMap<>();

    /**
     * Аттрибуты объекта - ключ:значение в строгом упорядочении
     */
    public List<NameValuePair> attributesFull = new LinkedList<>();

    /**
     * Аттрибуты для модуля отображения карты
     */
    public Map<String, String> forMap = new LinkedHashMap<>();

    /**
     * Список url'ов фотографий
     */
    public List<String> photos = new LinkedList<>();

    /**
     * Список url'ов полных фотографий
     */
    public List<String> photosFull = new LinkedList<>();

    /**
     * Список Id'шников фотографий
     */
    public List<String> photosIds = new LinkedList<>();

    /**
     * Обобщение к объектам недвижимости
     */
    public String groupName;

    /**
     * Координаты расположения объекта
     */
    public Double latitude, longitude;

    /**
     * Ссылка на сайт объекта
     */
    public String externalUrl;

    /**
     * Данные об объекте в виде JSON-объекта
     */
    @Deprecated
    public JSONObject source;

    /**
     * Данные об объекте в виде ассоциативного массива
     */
    @Deprecated
    public Map<String, String> attributes;

    /**
     * Флаг инициализации полей
     */
    @Deprecated
    private boolean initialised;

    /**
     * Данные баннера
     */
    public JSONObject banner;

    /**
     * Данные краткой инициализации
     */
    public JSONObject sourceShort;

    /**
     * Данные полной инициализации
     */
    public JSONObject sourceFull;

    /**
     * Блокировать загрузку рекламы.
     */
    public boolean blockAd;

    /*
     * Флаг, показывающий к какой стадии инициализации приведён объект
     */
    private int initState = NOT_INIT;

    /**
     * Кастомное вью (\^_^)/
     */
    private View customView;

    /**
     * Reads the map filled by initialise. Until initialise has succeeded, attributes is null and
     * this call throws NullPointerException.
     */
    @Deprecated
    public String get(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * Requires both coordinates. Each initialiser parses latitude first, so when only longitude
     * fails, latitude is new while longitude keeps its earlier value, possibly null.
     */
    public boolean isLocationAvailable() {
        return latitude != null && longitude != null;
    }

    /**
     * Возвращает стадию инициализации объекта
     *
     * @return стадия
     */
    public int getInitState() {
        // Bit set built by OR in the initialisers: 0 none, 1 short, 2 full, 3 both. migrate
        // assigns INIT_SHORT outright.
        return initState;
    }

    /**
     * Задаёт исходники для объекта
     *
     * @param shortSource краткий исходник
     * @param fullSource  полный исходник
     */
    public void setSources(String shortSource, String fullSource) {
        // One try covers both parses, so a malformed short string also leaves sourceFull unparsed,
        // while a malformed full string keeps the short one. A null argument leaves its field as
        // it was. Neither attributes nor initState change here.
        try {
            if (shortSource != null) {
                sourceShort = new JSONObject(shortSource);
            }
            if (fullSource != null) {
                sourceFull = new JSONObject(fullSource);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Инициализация объекта (выгрузка аттрибутов)
     */
    @Deprecated
    public void initialise() {
        // Runs once. After success, later calls return at once even if source was replaced. With
        // no source the flag stays false, which migrate checks.
        if (initialised || source == null) {
            return;
        }

        attributes = Utils.jsonToMap(source);

        // Null values become empty strings inside Id, giving a stub id.
        id = new Id(attributes.get("id"), attributes.get("str_id_type"));

        try {
            // Double.valueOf throws on null or non-numeric text; the catch keeps the earlier
            // coordinates unless latitude was already replaced.
            latitude = Double.valueOf(attributes.get("latitude"));
            longitude = Double.valueOf(attributes.get("longitude"));
        } catch (Exception ignore) {

        }

        //Выгрузка фото
        for (int i = 0; source.has(String.valueOf(i)); i++) {
            // Photos sit under consecutive keys "0", "1", and so on, and the loop stops at the
            // first missing index. An entry lacking image or path-medium is skipped without ending
            // the loop.
            try {
                JSONObject photoObject = source.getJSONObject(String.valueOf(i)).getJSONObject("image");
                photos.add(photoObject.getString("path-medium"));
            } catch (JSONException ignore) {
            }
        }

        initialised = true;
    }

    /**
     * Краткая инициализация. Собирает краткие аттрибуты
     *
     * @param properties краткие аттрибуты
     */
    public void initialiseShort(JSONObject properties) {
        // A null argument leaves the whole object, initState included, untouched.
        if (properties == null) {
            return;
        }

        // The id is replaced only while it is a stub, so an id set by an earlier full init is
        // kept.
        if (id.isStub()) {
            id = Id.create(properties);
        }
        sourceShort = properties;

        // Clearing first drops attributes that are absent from this JSON but were present in an
        // earlier call.
        attributesShort.clear();

        // optString gives empty text for missing keys, so _address and _station are always present
        // and always first.
        attributesShort.put("_address", properties.optString("headline"));
        attributesShort.put("_station", properties.optString("description"));

        JSONArray details = properties.optJSONArray("detail");
        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                JSONArray pair = details.optJSONArray(i);
                // Each detail entry must be an array with at least two items; extra items are
                // ignored and non-array entries are skipped. A repeated label overwrites the value
                // but keeps its first position in the LinkedHashMap.
                if (pair != null && pair.length() >= 2) {
                    attributesShort.put(pair.optString(0), pair.optString(1));
                }
            }
        }

        try {
            // A missing key gives empty text, which Double.valueOf rejects, so the coordinates
            // stay as they were.
            latitude = Double.valueOf(properties.optString("latitude"));
            longitude = Double.valueOf(properties.optString("longitude"));
        } catch (Exception ignore) {

        }

        // Photos are reset only when no full init has run, so photo lists from a full init, which
        // carry ids, survive a later short init.
        if (initState < INIT_FULL) {
            photos.clear();
            photosFull.clear();
            photosIds.clear();
        }
        // image_url serves as both the thumbnail and the full photo, with no id added, so
        // photosIds can be shorter than photos. It is ignored when photos is already filled.
        if (photos.isEmpty() && !"".equals(properties.optString("image_url", ""))) {
            photos.add(properties.optString("image_url"));
            photosFull.add(properties.optString("image_url"));
        }

        // OR keeps an earlier INIT_FULL: 2 | 1 = 3, which is INIT_BOTH.
        initState |= INIT_SHORT;
    }

    /**
     * Полная инициализация. Собирает полные аттрибуты
     *
     * @param properties полные аттрибуты
     */
    public void initialiseFull(JSONObject properties) {
        if (properties == null) {
            return;
        }

        sourceFull = properties;

        attributesFull.clear();

        // Same stub rule as the short init, so whichever init runs first supplies the id.
        if (id.isStub()) {
            id = Id.create(properties);
        }

        JSONArray details = properties.optJSONArray("detail");
        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                JSONArray pair = details.optJSONArray(i);
                if (pair != null && pair.length() >= 2) {
                    // Unlike the short map, this list keeps duplicate labels and their order as
                    // received.
                    attributesFull.add(new Attribute(pair.optString(0), pair.optString(1)));
                }
            }
        }

        // Парсинг описания и телефона:
        attributesFull.add(new Attribute("_description", properties.optString("comment", null)));
        // Both entries are appended after the detail pairs. A missing key gives a null value
        // because of the null default.
        attributesFull.add(new Attribute("_phone", properties.optString("phone", null)));

        try {
            latitude = Double.valueOf(properties.optString("latitude"));
            longitude = Double.valueOf(properties.optString("longitude"));
        } catch (Exception ignore) {

        }

        // optString yields empty text rather than null when url is missing.
        externalUrl = properties.optString("url");

        // Сброс изображений и аттрибутов
        photos.clear();
        // A full init always replaces whatever photos the short init added.
        photosFull.clear();
        photosIds.clear();

        // Передача изоображений:
        JSONArray images = properties.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                // Entries that are not objects are skipped, and each kept image adds to all three
                // lists, so one index refers to the same image in photos, photosFull and
                // photosIds.
                JSONObject image = images.optJSONObject(i);
                if (image != null) {
                    photos.add(image.optString("url"));
                    photosFull.add(image.optString("url_big"));
                    Easy.assertTrue(image.has("id"));
                    // A missing id still adds empty text, keeping the three lists the same length.
                    photosIds.add(image.optString("id"));
                }
            }
        }

        // Becomes null when banner is missing or is not an object.
        banner = properties.optJSONObject("banner");

        initState |= INIT_FULL;
    }

    /**
     * Uses strict getters, so a missing address or price, or fewer than two detail pairs, throws
     * JSONException. The exception is only logged, and the puts made before it stay in forMap. For
     * example, a first pair ["Rooms","2"] gives _map_info_1 "Rooms: 2" and also the entry Rooms→2.
     * initState does not change.
     */
    public void initialiseMap(JSONObject forMap) {
        try {
            this.forMap.put("_address", forMap.getString("address"));
            this.forMap.put("_price", forMap.getString("price"));
            JSONArray details = forMap.getJSONArray("detail");
            this.forMap.put("_map_info_1", details.getJSONArray(0).getString(0) + ": "
                    + details.getJSONArray(0).getString(1));
            this.forMap.put("_map_info_2", details.getJSONArray(1).getString(0) + ": "
                    + details.getJSONArray(1).getString(1));

            this.forMap.put(details.getJSONArray(0).getString(0), details.getJSONArray(0).getString(1));
            this.forMap.put(details.getJSONArray(1).getString(0), details.getJSONArray(1).getString(1));

            // The price is stored a second time, under this literal key, beside _price.
            this.forMap.put("Цена", forMap.getString("price"));
        } catch (JSONException je) {
            Easy.logE(je);
        }

        // Missing or malformed coordinates are ignored, as in the other initialisations, so
        // coordinates known before are kept.
        try {
            latitude = Double.valueOf(forMap.optString("latitude"));
            longitude = Double.valueOf(forMap.optString("longitude"));
        } catch (Exception ignore) {

        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on Id.equals, so two non-custom objects with stub ids are never equal.
        // hashCode uses the id alone, so equal objects hash alike.
        if (o instanceof RealtyObject) {
            RealtyObject rhs = (RealtyObject) o;
            // A custom object equals only itself.
            return rhs == this || !isCustom() && !rhs.isCustom() && this.id.equals(rhs.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Сравнивает объекты на идентичность исходников
     *
     * @param source объект для сравнения
     * @return true, если соответствие
     */
    public boolean compareSources(RealtyObject source) {
        // Null handling is one-sided for each part: null here with non-null there returns false,
        // while non-null here with null there counts as a match for that part. Non-null parts are
        // compared by their toString text.
        boolean result = true;

        if (sourceShort == null) {
            if (source.sourceShort != null) {
                return false;
            }
        } else if (source.sourceShort != null) {
            result = sourceShort.toString().equals(source.sourceShort.toString());
        }

        if (sourceFull == null) {
            if (source.sourceFull != null) {
                return false;
            }
        } else if (source.sourceFull != null) {
            // &= makes the result true only when every part compared by text matches.
            result &= sourceFull.toString().equals(source.sourceFull.toString());
        }

        return result;
    }

    public boolean hasPhoto() {
        return !photos.isEmpty();
    }

    /**
     * Custom objects are left out of ListHolder.getIds, and they equal only themselves.
     */
    public boolean isCustom() {
        return customView != null;
    }

    public View getCustomView() {
        return customView;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    /**
     * Производит миграцию старой сериализации JSON в производную новую строку с расширенными данными
     *
     * @return успех или неудача
     */
    public boolean migrate(String oldVersionSerialised) {
        // Replaces source before calling initialise. Because initialise returns early once it has
        // run, a second migrate on the same object keeps the first attributes.
        try {
            source = new JSONObject(oldVersionSerialised);
            initialise();
            Easy.logD("Миграция объекта №", id.getId());
            if (!initialised) {
                Easy.logE("Не удалось инициализировать объект");
                return false;
            }
            // Builds a new short source with the keys that initialiseShort and Id.create read: id,
            // id_str, image_url, coordinates, detail, headline and description.
            sourceShort = new JSONObject();
            sourceShort.put("id", id.getId());
            sourceShort.put("id_str", id.getBase());
            if (photos.size() > 0) {
                // Only the first photo is carried over.
                sourceShort.put("image_url", photos.get(0));
            }
            if (latitude != null && longitude != null) {
                sourceShort.put("latitude", latitude);
                sourceShort.put("longitude", longitude);
            }

            JSONArray sourceShortArray = new JSONArray();
            AttributesOrder attributesOrder = new AttributesOrder();
            String category = get("category");

            for (AttributesOrder.Format format : attributesOrder.list) {
                // A format applies when it matches the base. For bases rent and country it must
                // also match the category; all other bases skip the category check.
                if (format.checkType(id.getBase()) && (!("rent".equals(id.getBase())
                        || "country".equals(id.getBase())) || format.checkCategory(category))) {
                    String value = format.compile(attributes);
                    // Values compiled to "?" are left out of both attributesShort and the detail
                    // array.
                    if (!"?".equals(value)) {
                        attributesShort.put(format.getLabel(), value);

                        // Each kept value becomes a [label, value] pair, the layout that
                        // initialiseShort parses from detail.
                        JSONArray array = new JSONArray();
                        array.put(format.getLabel());
                        array.put(value);
                        sourceShortArray.put(array);
                    }
                }
            }

            sourceShort.put("detail", sourceShortArray);

            AttributesOrder.Format address;
            // The station prefix keeps this default and switches to the second literal only for
            // the region literal with district-id "2".
            String streetAppendix = "ж/д станция ";
            String addressAppendix = null;
            // The foreign base joins country, locality and address. The listed region uses the
            // address alone and moves locality in front of the station. Every other record joins
            // region, locality and address.
            if ("foreign".equals(id.getBase())) {
                address = new AttributesOrder.Format("", "{##,}{ ##,}{ ##}", "country", "locality", "address");
            } else {
                if ("Санкт-Петербург адм.ц.".equals(get("region"))) {
                    address = new AttributesOrder.Format("", "", "address");
                    addressAppendix = get("locality");
                    if ("2".equals(get("district-id"))) {
                        streetAppendix = "м. ";
                    }
                } else {
                    address = new AttributesOrder.Format("", "{##,}{ ##,}{ ##}", "region", "locality", "address");
                }
            }

            String addressString = address.compile(attributes);
            attributesShort.put("_address", addressString);
            sourceShort.put("headline", addressString);
            Easy.logD("Адрес сформирован: ", addressString);

            // Station text is set only when the key exists. With locality L in that region it
            // reads L + ", " + prefix + station; otherwise it is prefix + station.
            if (attributes.containsKey("station")) {
                String station;

                if (addressAppendix == null) {
                    station = streetAppendix + get("station");
                } else {
                    station = addressAppendix + ", " + streetAppendix + get("station");
                }

                attributesShort.put("_station", station);
                sourceShort.put("description", station);
                Easy.logD("Станция обнаружена:", station);
            }

            // Assigned outright rather than ORed, so any earlier INIT_FULL bit is dropped.
            // attributesFull is not filled here.
            initState = INIT_SHORT;
            Easy.logD("Миграция прошла успешно");
            return true;
        } catch (Exception je) {
            // Any failure is logged and gives false, and fields changed before the failure keep
            // their new values.
            Easy.logE(je);
        }
        return false;
    }
}
