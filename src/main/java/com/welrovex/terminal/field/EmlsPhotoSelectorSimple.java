/*
 * Returns the parent photo selector's list value with the entry for the forbidden photo taken out,
 * when one is set.
 */
package com.welrovex.terminal.field;

import android.content.Context;

import com.welrovex.terminal.util.Easy;

import java.util.List;

/**
 * Значение поля без запрещённого фото.
 */
public class EmlsPhotoSelectorSimple extends FieldPhotoSelect {

    public EmlsPhotoSelectorSimple(Context context, String fieldName, String label,
                                   int minPhotos, int maxPhotos, boolean singleSelect) {
        super(context, fieldName, label, minPhotos, maxPhotos, singleSelect);
    }

    @Override
    public Object getValue() {
        Object result = super.getValue();
        if (forbiddenPhoto != null) {
            try {
                List<String> datas = ((List) result);
                // Looks up the forbidden photo's tag in photos and removes the first matching
                // element. If that value is not in the list, the list is unchanged. Any exception
                // is logged and the result is still returned.
                datas.remove(photos.get(forbiddenPhoto.getTag())); // удаляем значение для этого <tag>
            } catch (Exception e) {
                Easy.logE(getClass().getSimpleName(), ": ", e.toString());
            }
        }
        return result;
    }
}
