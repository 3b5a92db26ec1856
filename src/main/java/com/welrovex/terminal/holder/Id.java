/*
 * Immutable, Parcelable key made of an object number and a base name, with null in either part
 * stored as the empty string. An Id with either part empty is a stub: isStub reports it, and
 * equals never matches it, not even against itself. The hash is built from base and number
 * together, so equal ids hash alike.
 */
package com.welrovex.terminal.holder;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Класс перечисления идентификаторов объектов недвижимости
 */
public class Id implements Parcelable {

    public static final Creator<Id> CREATOR = new Creator<Id>() {

        @Override
        public Id createFromParcel(Parcel in) {
            return new Id(in);
        }

        @Override
        public Id[] newArray(int size) {
            return new Id[size];
        }
    };

    /**
     * Номер объекта
     */
    private final String id;

    /**
     * База данных: продажа/аренда/зарубежная/и т.д
     */
    private final String base;

    /**
     * Конструктор
     *
     * @param id   номер объекта
     * @param base база данных
     */
    public Id(String id, String base) {
        this.id = id == null ? "" : id;
        this.base = base == null ? "" : base;
    }

    /**
     * Отдельный конструктор
     *
     * @param json JSON-объект данных с сервера
     * @return идентификатор
     */
    public static Id create(JSONObject json) {
        // When id_int is present it wins over id for the number. The base always comes from
        // id_str. Missing keys give empty strings, which makes a stub.
        return json.has("id_int") ? new Id(json.optString("id_int", ""), json.optString("id_str", ""))
                : new Id(json.optString("id", ""), json.optString("id_str", ""));
    }

    public String getBase() {
        return base;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Id) {
            Id objId = (Id) obj;
            return !id.equals("") && !base.equals("") && id.equals(objId.id) && base.equals(objId.base);
        }

        return false;
    }

    public boolean isStub() {
        return "".equals(id) || "".equals(base);
    }

    @Override
    public String toString() {
        return base + " " + id;
    }

    @Override
    public int hashCode() {
        return (base + id).hashCode();
    }

    /**
     * Reads in the same order that writeToParcel writes: id first, then base.
     */
    private Id(Parcel in) {
        id = in.readString();
        base = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(base);
    }
}
