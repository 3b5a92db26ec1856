/*
 * Renders a property listing, held as a map of attribute names to string values, into labelled
 * display strings. Each Format pairs a label with a template: an empty template shows one
 * attribute as it is, while "{...}" groups are filled from the listing in the order of the
 * Format's names and each "@@" is then replaced by a FormatTransformer that builds text such as
 * prices, plural room counts or dates from the whole map. Formats carry include and exclude
 * filters on listing type and category, which checkType and checkCategory test. The list and
 * detail arrays hold two sets of Formats built from the type codes below.
 */
package com.welrovex.terminal.holder;

import com.welrovex.terminal.external.CallbackMatcher;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/**
 * Each instance builds its own list and detail arrays, since both are instance fields, while the
 * transformers and type codes are shared statics.
 */
@Deprecated
public class AttributesOrder {

    /**
     * Listing type codes passed to setTypes and excludeTypes; the detail array also passes the
     * same codes as literals such as "foreign" and "country", which compare equal to FO and CT.
     */
    private static final String CT = "country", RO = "rooms", FL = "flats", CO = "commercial", FO = "foreign", NE = "new", RE = "rent";

    /**
     * Builds the text that replaces one "@@" marker in a template, reading any attributes it needs
     * from the full listing map rather than from the Format's names.
     */
    public static abstract class FormatTransformer {
        public abstract String transform(Map<String, String> source);
    }

    /**
     * Treats "price" as thousands of roubles: 850 gives "850.0 тыс.р." and 2500 gives "2.5
     * млн.р.", since float concatenation keeps a decimal. A value that is not a number is shown
     * unchanged, and a missing key gives an empty string rather than "?".
     */
    private static FormatTransformer price = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            String price;
            if (!source.containsKey("price")) {
                price = "";
            } else {
                try {
                    float thousands = Float.parseFloat(source.get("price"));
                    if (thousands < 1000) {
                        price = thousands + " тыс.р.";
                    } else {
                        price = (thousands / 1000) + " млн.р.";
                    }
                } catch (Exception e) {
                    price = source.get("price");
                }
            }
            return price;
        }

    };

    /**
     * Formats "price1m" in thousands per square metre inside parentheses: 120 gives "(120
     * тыс.р./м)" and 12.5 gives "(12.5 тыс.р./м)". A missing key gives "?", and unparsable text
     * comes back unchanged.
     */
    private static FormatTransformer pricePerMeter = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            String price;
            if (!source.containsKey("price1m")) {
                price = "?";
            } else {
                try {
                    float thousands = Float.parseFloat(source.get("price1m"));
                    // thousands % 1 is the fractional part, so the int cast that drops ".0" is
                    // taken only for whole values.
                    if (thousands % 1 > 0) {
                        price = "(" + thousands + " тыс.р./м)";
                    } else {
                        price = "(" + ((int) thousands) + " тыс.р./м)";
                    }
                } catch (Exception e) {
                    price = source.get("price1m");
                }
            }
            return price;
        }

    };

    /**
     * Joins the rent price and its unit with a space; with no unit the result ends in that space,
     * and with no "price-rent" it is "?".
     */
    private static FormatTransformer rentPrice = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            return source.containsKey("price-rent")
                    ? source.get("price-rent") + " " + (source.get("price-rent-unit") == null ? "" : source.get("price-rent-unit"))
                    : "?";
        }
    };

    /**
     * Same shape as rentPrice, for the sale price keys.
     */
    private static FormatTransformer salePrice = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            return source.containsKey("price-sale")
                    ? source.get("price-sale") + " " + (source.get("price-sale-unit") == null ? "" : source.get("price-sale-unit"))
                    : "?";
        }
    };

    /**
     * Lists every deal kind present as a price key: rent and sale keys together give "аренда,
     * продажа". The separator is added only when something is already written, and no key at all
     * gives "?".
     */
    private static FormatTransformer dialType = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            StringBuilder result = new StringBuilder();
            if (source.containsKey("price-rent"))
                result.append("аренда");
            if (source.containsKey("price-sale")) {
                if (result.length() > 0) result.append(", ");
                result.append("продажа");
            }
            if (source.containsKey("price-salerent")) {
                if (result.length() > 0) result.append(", ");
                result.append("ППА");
            }
            return result.length() == 0 ? "?" : result.toString();
        }
    };

    /**
     * Returns a suffix starting with ", " so it can follow other text directly in a template such
     * as "@@{ ##}@@"; any value other than "1", including a missing one, gives an empty string.
     */
    private static FormatTransformer mortgage = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            return "1".equals(source.get("mortgage")) ? ", ипотека" : "";
        }
    };

    /**
     * Same rule as mortgage for the "price-credit" flag, used at the end of the foreign price
     * template.
     */
    private static FormatTransformer credit = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            return "1".equals(source.get("price-credit")) ? ", кредит" : "";
        }
    };

    /**
     * Picks the Russian plural form for the room count: 1 takes the singular, 2 to 4 one form, and
     * every other byte value, including 0 and 21, the genitive plural. Values that do not parse as
     * a byte, such as 200 or text, fall back to the raw value with the genitive form.
     */
    private static FormatTransformer rooms = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            String obj;
            try {
                byte count = Byte.parseByte(source.get("rooms"));
                switch (count) {
                    case 1:
                        obj = "1 комната";
                        break;
                    case 2:
                    case 3:
                    case 4:
                        obj = count + " комнаты";
                        break;
                    default:
                        obj = count + " комнат";
                        break;
                }
            } catch (Exception e) {
                obj =source.get("rooms") + " комнат";
            }
            return obj;
        }
    };

    /**
     * Reformats both dates from yyyy-MM-dd to day, full month name and year using
     * Utils.RU_SYMBOLS. Parsing stops at the first failure and the exception is swallowed, so a
     * bad creation date leaves both values raw, while a bad update date leaves only that one raw.
     */
    private static FormatTransformer date = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            String dateC = source.get("creation-date"), dateU = source.get("last-update-date");
            try {
                // A new SimpleDateFormat is built on each call, so no formatter instance is shared
                // between calls.
                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(dateC);
                dateC = new SimpleDateFormat("dd MMMM yyyy", Utils.RU_SYMBOLS).format(d);
                d = new SimpleDateFormat("yyyy-MM-dd").parse(dateU);
                dateU = new SimpleDateFormat("dd MMMM yyyy", Utils.RU_SYMBOLS).format(d);
            } catch (Exception e) {}
            return "Введена: " + dateC + "\nИзменена: " + dateU;
        }
    };

    /**
     * Appends a per-day unit when "rent-ondaily" is "1" and a per-month unit otherwise, including
     * when the flag is missing; a missing "price" gives "?".
     */
    private static FormatTransformer rentOnDaily = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            String s;
            if (!source.containsKey("price")) {
                s = "?";
            } else {
                String unit = ("1".equals(source.get("rent-ondaily"))) ? (" руб/сутки") : (" руб/мес");
                s = source.get("price") + unit;
            }
            return s;
        }
    };
    
    /**
     * Collects the flags equal to "1", in the fixed order warrants, tenants, children, and wraps
     * them in parentheses: warrants and children give "(съём.,дет.)". No flag set gives an empty
     * string.
     */
    private static FormatTransformer property = new FormatTransformer() {
        @Override
        public String transform(Map<String, String> source) {
            List<String> values = new ArrayList<>(3);
            String warrants = source.get("warrants"), tenants = source.get("tenants"), children = source.get("children"), s;
            if ("1".equals(warrants)) values.add("съём.");
            if ("1".equals(tenants)) values.add("жил.");
            if ("1".equals(children)) values.add("дет.");
            if (values.size() > 0) {
                StringBuilder result = new StringBuilder("(");
                for (String att : values) result.append(att).append(',');
                // Each entry was followed by a comma, so overwriting the last character turns the
                // final comma into the closing parenthesis.
                result.replace(result.length() - 1, result.length(), ")");
                Easy.logD("warrants:", warrants, "tenants:", tenants, "children:", children, "Result:", result);
                s = result.toString();
            } else {
                Easy.logD("warrants:", warrants, "tenants:", tenants, "children:", children, "Result:\"\"");
                s = "";
            }
            return s;
        }
    };

    /**
     * One labelled row: a template plus attribute names, optional transformers and type and
     * category filters. The setters return this so entries chain in the arrays below; filters and
     * transformers only accumulate.
     */
    public static class Format {

        /**
         * The pattern is lazy, so each "{...}" group ends at the first closing brace after it and
         * groups cannot nest.
         */
        private CallbackMatcher matcher;
        private String label;
        /**
         * Empty means show the value of name[0] as is; otherwise the text holds "{...}" groups and
         * "@@" markers.
         */
        public String format;
        /**
         * Attribute keys read in order, one per "{...}" group plus one more for each group
         * containing "###"; transformers do not consume names.
         */
        public String[] name;
        /**
         * An empty include list accepts any value, and the exclude list is checked after it, so an
         * excluded value is rejected even when included.
         */
        private List<String> types, typesExclude, category, categoryExclude;
        private List<FormatTransformer> transformers;

        public Format(String label, String format, String... name) {
            this.label = label;
            this.format = format;
            this.name = name;
            types = new LinkedList<>();
            typesExclude = new LinkedList<>();
            category = new LinkedList<>();
            categoryExclude = new LinkedList<>();
            transformers = new LinkedList<>();
            matcher = new CallbackMatcher("\\{(.+?)\\}");
        }

        public Format setTypes(String... types) {
            Collections.addAll(this.types, types);
            return this;
        }

        public Format excludeTypes(String... types) {
            Collections.addAll(this.typesExclude, types);
            return this;
        }

        public Format setCategory(String... category) {
            Collections.addAll(this.category, category);
            return this;
        }

        public Format excludeCategory(String... category) {
            Collections.addAll(this.categoryExclude, category);
            return this;
        }

        /**
         * Example: setTypes(CT).excludeCategory("Участок") accepts only type "country", and
         * checkCategory then rejects "Участок" while accepting any other category, because the
         * include list is empty.
         */
        public boolean checkType(String type) {
            return (this.types.isEmpty() || this.types.contains(type)) && !this.typesExclude.contains(type);
        }

        public boolean checkCategory(String category) {
            return (this.category.isEmpty() || this.category.contains(category)) && !this.categoryExclude.contains(category);
        }

        /**
         * Fills groups first, then markers, then turns an empty result into "?" and drops one
         * trailing comma. Trace for the detail template "@@ @@,{ ##}" with price 2500, price1m 120
         * and no price-note: the group becomes empty, leaving "@@ @@,", the transformers give "2.5
         * млн.р. (120 тыс.р./м),", and the comma is removed.
         */
        public String compile(Map<String, String> source) {
            String result = "", p;
            try {
                // A plain row: a null or empty value shows as "?", and no groups, markers or comma
                // stripping apply.
                if (format.equals("")) {
                    p = source.get(name[0]);
                    return (p == null || p.length() == 0) ? "?" : p;
                }
                // A new callback per call restarts the name index at 0, so one Format can be
                // compiled repeatedly and each call reads name from the start.
                result = matcher.replaceMatches(format, new MatcherCallback(source));
                // Transformers and "@@" markers pair up by position. An extra "@@" stays as
                // literal text, and an extra transformer changes nothing. The transformer text
                // goes in literally, so a '$' or '\' in it stays as it is.
                for (FormatTransformer t : transformers)
                    result = result.replaceFirst("@@", Matcher.quoteReplacement(t.transform(source)));
            } catch (Exception e) {
                // Any failure, such as a template needing more names than it has, is logged and
                // the method goes on with the text built so far; if the group step failed that
                // text is empty and the row shows "?".
                Easy.logE("Format:", format, "Name:", name, "Error:", e.toString());
            }
            if ("".equals(result)) {
                p = "?";
            } else {
                // Only a single trailing ',' is removed: "общая 50," becomes "общая 50", but a
                // trailing ", " as left by "{##, }{##, }{##}" when address is missing stays.
                p = (result.charAt(result.length() - 1) == ',') ? (result.substring(0, result.length() - 1)) : (result);
            }
            return p;
        }

        public String getLabel() {
            // Labels are stored in mixed case and upper-cased on each read, so "Цена" and "ЦЕНА"
            // display the same.
            return label.toUpperCase();
        }

        /**
         * Transformers are applied in the order added, each filling the next "@@" from the left.
         */
        public Format setTransformers(FormatTransformer... transformer) {
            Collections.addAll(transformers, transformer);
            return this;
        }

        // Fills each {...} group with the next attribute from name; "###" takes one more attribute.
        private class MatcherCallback implements CallbackMatcher.Callback {

            private int nameIndex;
            private Map<String, String> sourceMap;

            public MatcherCallback(Map<String, String> source) {
                sourceMap = source;
                nameIndex = 0;
            }

            @Override
            public String foundMatch(MatchResult matchResult) {
                // The index advances for every group, even one whose value is missing, so later
                // groups stay paired with later names; "{##}/{##}" with floor 3 and floors-total 9
                // gives "3/9", and with no floor gives "/9".
                String r, replacement = sourceMap.get(Format.this.name[nameIndex++]);
                if (replacement == null) {
                    // A missing value removes the whole group including its literal text, which is
                    // how optional parts such as "{ (##)}" disappear.
                    r = "";
                } else {
                    // The attribute value goes in literally, so '$' and '\' in source data stay as
                    // they are.
                    r = matchResult.group(1).replaceFirst("##", Matcher.quoteReplacement(replacement));
                    // The second name is read only when the first value exists, so a group with a
                    // missing first value consumes one name, not two; each "###" group in the
                    // arrays below is the last group of its template, so no later group reads a
                    // shifted name.
                    if (r.contains("###")) {
                        String secondReplacement = sourceMap.get(Format.this.name[nameIndex++]);
                        r = r.replaceFirst("###", (secondReplacement == null) ? "" : Matcher.quoteReplacement(secondReplacement));
                    }
                }
                return r;
            }

        }

    }

    /**
     * Short rows, several sharing a label and told apart by type and category; for type "rent" and
     * category "Комната", rooms 1 and rooms-total 3 give "1 комната (в 3ккв)", the group filling
     * first and the rooms transformer then filling "@@".
     */
    public Format[] list = {
        /** Базовые атрибуты (список) - Тип */
        new Format("ТИП", "", "category").setTypes(CT),
        new Format("ТИП", "{##к квартира}", "rooms").setTypes(RE).setCategory("Квартира"),
        new Format("ТИП", "Коттедж{ (## комн)}", "rooms").setTypes(RE).setCategory("Коттедж", "Дача"),
        new Format("ТИП", "@@{ (в ##ккв)}", "rooms-total").setTypes(RE).setCategory("Комната").setTransformers(rooms),
        /** Базовые атрибуты (список) - Остальные */
        new Format("", "", "category").setTypes(CO, FO),
        new Format("КОЛ-ВО КОМНАТ", "", "rooms").setTypes(FL, NE),
        new Format("КОЛ-ВО КОМНАТ", "{##}{ (##)}", "rooms", "rooms-total").setTypes(RO),
        new Format("ОБЩ. ПЛОЩАДЬ", "{## кв.м.}", "all-space").setTypes(FL, NE, CO),
        new Format("ПЛОЩАДЬ", "{## кв.м.}", "living-space").setTypes(RO),
        new Format("ПЛОЩАДЬ КОМНАТЫ", "{## кв.м}", "living-space").setTypes(RE).setCategory("Комната"),
        new Format("ЖИЛ/КУХ", "{##/### кв.м}", "living-space", "kitchen-space").setTypes(RE).setCategory("Квартира", "Дача"),
        new Format("ПЛОЩАДЬ", "{## сот.}", "lot-area").setTypes(CT).setCategory("Участок"),
        new Format("ОБЩ. ПЛОЩАДЬ", "{## кв.м}", "all-space").setTypes(CT, FO).excludeCategory("Участок"),
        new Format("УЧАСТОК", "{## сот.}", "lot-area").setTypes(CT).excludeCategory("Участок"),
        new Format("ЭТАЖ", "", "floor").setTypes(NE),
        new Format("ЭТАЖ/ЭТАЖНОСТЬ", "{##}/{##}", "floor", "floors-total").setTypes(FL, RO, RE).setCategory("Квартира", "Комната"),
        new Format("Тип сделки", "@@").setTypes(CO).setTransformers(dialType),
        new Format("ЦЕНА", "@@").setTypes(FL, NE, RO, CT).setTransformers(price),
        new Format("ЦЕНА", "@@").setTypes(RE).setTransformers(rentOnDaily),
        new Format("Цена", "{(##)} {## ###}", "type", "price", "price-unit").setTypes(FO),
        new Format("цена", "@@").setTypes(CO).setTransformers(rentPrice),
        new Format("цена", "@@").setTypes(CO).setTransformers(salePrice)
    };

    /**
     * Detail rows; entries with no type filter, such as the agent and dates, pass checkType for
     * every type. For "ПЛОЩАДИ", all-space 50 and kitchen-space 9 alone give "общая 50, кух. 9"
     * once the trailing comma is dropped.
     */
    public Format[] detail = {
        /** Базовые атрибуты (деталь) - Общие */
        new Format("АГЕНТ", "{##:}\n{##}\n{тел. ##}", "agency", "agent", "agent-phone"),
        new Format("АДРЕС", "{##, }{##, }{##}", "region", "locality", "address").excludeTypes("foreign"),
        new Format("Адрес", "{##, }{##, }{##}", "country", "locality", "address").setTypes("foreign"),
        new Format("МЕТРО (Ж/Д СТ.)", "{##}{ (##)}", "station", "stationhowget").excludeTypes("country", "foreign"),
        new Format("Ж/Д ст.", "{##}{ (##)}", "station", "stationhowget").setTypes("country"),
        new Format("удалённость от города", "{##км}", "distance").setTypes("country"),
        new Format("Общ.транспорт", "", "transport").setTypes("country"),
        new Format("Дорога", "", "road").setTypes("country"),
        new Format("Тип объекта", "", "category").setTypes(CT, CO, FO),
        /** Базовые атрибуты (деталь) - Остальные */
        new Format("КОЛ. КОМНАТ", "{## }{(##)}", "rooms", "rooms-type").setTypes(FL, NE),
        new Format("КОЛ. КОМНАТ", "{## }{(##)}", "rooms", "rooms-total").setTypes(RO),
        new Format("ТИП СДЕЛКИ", "", "deal-type").setTypes(FL, RO),
        new Format("ТИП", "{##к квартира}", "rooms").setTypes(RE).setCategory("Квартира"),
        new Format("ТИП", "{Коттедж (## комн)}", "rooms").setTypes(RE).setCategory("Коттедж", "Дача"),
        new Format("ТИП", "@@ {(в ##ккв)}", "rooms-total").setTypes(RE).setCategory("Комната").setTransformers(rooms),
        new Format("ЦЕНА", "@@ @@,{ ##}", "price-note").setTypes(FL, RO).setTransformers(price, pricePerMeter),
        new Format("Цена", "@@ @@").setTypes(NE).setTransformers(price, pricePerMeter),

        new Format("Цена", "{## руб. }{##}", "price", "price-note").setTypes(RE),
        new Format("Цена", "@@{ ##}@@", "price-note").setTypes(CT).setTransformers(price, mortgage),
        new Format("Цена", "{(##) }{## ###}@@", "type", "price", "price-unit").setTypes(FO).setTransformers(credit),
        new Format("Цена аренды", "{## ###}", "price-rent", "price-rent-unit").setTypes(CO),
        new Format("Цена продажи", "{## ###}", "price-sale", "price-sale-unit").setTypes(CO),
        new Format("Цена ппа", "{## ###}", "price-salerent", "price-salerent-unit").setTypes(CO),
        new Format("МИН. СРОК АРЕНДЫ", "", "rent-period-min").setTypes(RE),
        new Format("ПРЕДОПЛАТА", "", "rent-advance-payment").setTypes(RE),
        new Format("СРОК СДАЧИ", "", "built-year").setTypes(NE),
        new Format("СОБСТВЕННОСТЬ", "{## }@@", "property-type").setTypes(FL, RO).setTransformers(property),
        new Format("ПЛАНИРОВКА", "", "rooms-type").setTypes(FL, RO, NE),
        new Format("ПЛОЩАДИ", "{общая ##,}{ жилая ##,}{ кух. ##,}{ прих. ##,}{ кор. ##,}{ пл.комн. ##}", "all-space", "living-space", "kitchen-space", "hall-space", "corridor-space", "living").setTypes(FL, RO),
        new Format("Общая площадь", "", "all-space").setTypes(CT, CO, NE, FO),
        new Format("Жилая площадь", "{## }{(##)}", "living-space", "living").setTypes(NE, RE),
        new Format("Площадь кухни", "", "kitchen-space").setTypes(NE, RE),
        new Format("Площадь прихожей", "", "hall-space").setTypes(NE),
        new Format("Земля", "{##сот. }{## }{##}", "lot-area", "lot-condition", "lot-property").setTypes(CT, CO),
        new Format("ЗДАНИЕ", "{##,}{ ##,}{ г.п. ##,}{ кап.р. ##}", "building-series", "building-type", "built-year", "repair-year").setTypes(FL, RO),

        new Format("Готовность", "", "quality").setTypes(CT),
        new Format("Юридический статус", "", "property-type").setTypes(CT, CO),
        new Format("Приватизация", "", "privatization").setTypes(CT),
        new Format("Документы", "", "document-ready").setTypes(CT),
        new Format("сост. работы", "", "state-work").setTypes(CT),
        new Format("Размеры", "", "building-size").setTypes(CT),
        new Format("ЭТАЖ", "{этаж ##}{/##,}{ потолок ##м}", "floor", "floors-total", "ceiling-height").setTypes(FL, RO),

        new Format("Этаж/этажность", "{##}{/##}", "floor", "floors-total").setTypes(RE, FO),
        new Format("Этажи", "", "floor").setTypes(NE, CO),
        new Format("Этажей", "", "floors-total").setTypes(NE, CO, CT),
        new Format("Лифт", "", "lift").setTypes(FL, RO, RE),
        new Format("ТЕЛЕФОН", "", "phone").setTypes(FL, RO, CT, RE),
        new Format("САНУЗЕЛ", "", "bathroom").excludeTypes(CO, RE, CT, FO),
        new Format("санузел", "", "toilet").setTypes(CT),
        new Format("БАЛКОН", "", "balcony").setTypes(FL, RO, NE),
        new Format("ПОЛ", "", "floor-covering").setTypes(FL, RO),
        new Format("РЕМОНТ", "", "quality").setTypes(FL, RO, RE),
        new Format("ВАННА", "", "bath").setTypes(FL, RO),
        new Format("ГОР. ВОДА", "", "hotwater-supply").setTypes(FL, RO),
        new Format("МУСОРОПРОВОД", "", "rubbish-chute").setTypes(FL, RO),
        new Format("ВХОД", "", "building-input").setTypes(FL, RO, CO),
        new Format("ВИД ИЗ ОКНА", "", "window-view").setTypes(FL, RO),

        new Format("Стены", "", "building-type").setTypes(CT),
        new Format("Фундамент", "", "building-base").setTypes(CT),
        new Format("Крыша", "", "building-roof").setTypes(CT),
        new Format("Доп. постройки", "", "additional-constructions").setTypes(CT),
        new Format("Электричество", "", "electricity-supply").setTypes(CT),
        new Format("Вода", "", "water-supply").setTypes(CT),
        new Format("Газ", "", "gas-supply").setTypes(CT),
        new Format("Отопление", "", "heating-supply").setTypes(CT),
        new Format("Инфраструктура", "", "infrastructure").setTypes(CT),
        new Format("Окружение", "", "landscape").setTypes(CT),
        new Format("Водоем", "", "pond").setTypes(CT),
        new Format("Отделка", "", "interior").setTypes(CT),

        new Format("Сост. помещения", "", "quality").setTypes(CO),
        new Format("Возм.назнач.", "", "possible-assignment").setTypes(CO),
        new Format("Лифты", "", "lift").setTypes(CO),
        new Format("Ж/Д пути", "", "railway").setTypes(CO),

        new Format("Срок сдачи", "", "built-year").setTypes(NE),
        new Format("Тип дома", "", "building-series").setTypes(NE, RE),

        new Format("Холодильник", "", "refrigerator").setTypes(RE),
        new Format("Ванна", "", "bath").setTypes(RE),
        new Format("Входная дверь", "", "door").setTypes(RE),
        new Format("Парковка", "", "parking").setTypes(RE),
        new Format("Спальных мест", "", "berth").setTypes(RE),
        new Format("Мебель", "", "furniture").setTypes(RE),
        new Format("Телевизор", "", "television").setTypes(RE),
        new Format("Решетки на окнах", "", "lattice").setTypes(RE),

        new Format("Кол-во комнат", "", "rooms").setTypes(FO),
        new Format("ДАТЫ", "@@").setTransformers(date)
    };

}
