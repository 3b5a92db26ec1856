/*
 * Splits a photo selector's list value in two. getValue gives the list's first element, and
 * getOtherValues gives the same list minus that element.
 */
package com.welrovex.terminal.field;

import android.content.Context;

import com.welrovex.terminal.util.Easy;

import java.util.List;

/**
 * Первое фото возвращается из getValue(), остальные из getOtherValues().
 */
public class EmlsPhotoSelectorDouble extends FieldPhotoSelect {

    /**
     * Assigned to the inherited type field in the constructor, so this class is identified by 'd'.
     */
    public static final char TYPECODE = 'd';

    public EmlsPhotoSelectorDouble(Context context, String fieldName, String label,
                                   int minPhotos, int maxPhotos, boolean singleSelect) {
        super(context, fieldName, label, minPhotos, maxPhotos, singleSelect);
        type = TYPECODE;
    }

    @Override
    public Object getValue() {
        Object result = super.getValue();
        try {
            // If the parent value is not a List, or the list is empty, the exception is logged and
            // the unsplit parent value is returned as is.
            result = ((List<?>) result).get(0);
        } catch (Exception e) {
            Easy.logE(getClass().getSimpleName(), ", getValue(): ", e.toString());
        }
        return result;
    }

    public Object getOtherValues() {
        Object result = super.getValue();
        try {
            List<String> datas = ((List) result);
            if (!datas.isEmpty()) {
                // Removes index 0 in place from the list the parent returned. For example, three
                // photos [a, b, c] come back as [b, c], and an empty list comes back empty.
                datas.remove(0);
            }
        } catch (Exception e) {
            Easy.logE(getClass().getSimpleName(), " getOtherValues(): ", e.toString());
        }
        return result;
    }
}
