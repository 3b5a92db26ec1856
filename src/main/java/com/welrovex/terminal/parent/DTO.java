/*
 * Fills a subclass's public fields by reflection from SharedPreferences or a JSONObject, and
 * writes them back to preferences. Only fields of type Integer, Long, Float or String take part;
 * fields of other types are left alone. Every incoming value passes through a String that setValue
 * parses into the field's boxed type, so preference values of any stored type and JSON values
 * share one path. A failure on one field is logged and the loop goes on to the next.
 */
package com.welrovex.terminal.parent;

import android.content.SharedPreferences;

import com.welrovex.terminal.util.Easy;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;

public abstract class DTO {

    public void initFromPreferences(SharedPreferences pref) {
        // An empty map skips the field loop, leaving every field at its current value.
        Map<String, ?> inPref = pref.getAll();
        if (!inPref.isEmpty()) {
            Field[] fields = getClass().getFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    if (inPref.containsKey(field.getName())) {
                        // String.valueOf lets typed entries written by save come back through
                        // setValue, e.g. a stored Integer 5 becomes "5" and is parsed again.
                        String value = String.valueOf(inPref.get(field.getName()));
                        setValue(field, value);
                    }
                } catch (Exception ex) {
                    Easy.logE("DTO init from preferences method throws the " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Preferences are written only when exactly one SharedPreferences is passed; none or several
     * means the JSON is only read. Values are stored as strings under the Java field name, not the
     * JSON key, and committed once after all fields.
     */
    public void initFromJSON(JSONObject json, SharedPreferences... pref) {
        boolean save = false;
        SharedPreferences.Editor prefEditor = null;
        if (pref != null && pref.length == 1) {
            save = true;
            prefEditor = pref[0].edit();
        }
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            // A double underscore in a field name stands for a hyphen in the JSON key, e.g. field
            // "card__id" reads key "card-id".
            String webFieldName = convertUtoT(field.getName());
            try {
                field.setAccessible(true);
                // isNull is true for both a missing key and an explicit JSON null, so such fields
                // keep their previous value.
                if (!json.isNull(webFieldName)) {
                    String value = json.getString(webFieldName);
                    setValue(field, value);
                    if (save) {
                        prefEditor.putString(field.getName(), value);
                    }
                }
            } catch (Exception ex) {
                Easy.logE("DTO init from json method throws the " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }
        if (save) {
            prefEditor.commit();
        }
    }

    public void save(SharedPreferences pref) {
        SharedPreferences.Editor prefEditor = pref.edit();
        Field[] fields = getClass().getFields();
        for (Field field : fields) {
            try {
                // A null Integer, Long or Float field fails to unbox here; the exception is caught
                // and that key is left unchanged in the editor.
                if (field.getType().equals(Integer.class)) {
                    prefEditor.putInt(field.getName(), (Integer) field.get(this));
                } else if (field.getType().equals(Long.class)) {
                    prefEditor.putLong(field.getName(), (Long) field.get(this));
                } else if (field.getType().equals(Float.class)) {
                    prefEditor.putFloat(field.getName(), (Float) field.get(this));
                } else if (field.getType().equals(String.class)) {
                    prefEditor.putString(field.getName(), (String) field.get(this));
                }
            } catch (Exception ex) {
                Easy.logE("DTO save method throws the " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }
        prefEditor.commit();
    }

    private void setValue(Field f, String v) throws IllegalAccessException {
        if (f.getType().equals(Integer.class)) {
            f.set(this, Integer.valueOf(v));
        } else if (f.getType().equals(Long.class)) {
            f.set(this, Long.valueOf(v));
        } else if (f.getType().equals(Float.class)) {
            f.set(this, Float.valueOf(v));
        } else if (f.getType().equals(String.class)) {
            f.set(this, v);
        }
    }

    private static String convertTtoU(String in) {
        return in.replace("-", "__");
    }

    private static String convertUtoT(String in) {
        return in.replace("__", "-");
    }

}
