/*
 * Shows a horizontal strip of photo thumbnails, one per added URL, and lets the user select some
 * of them within a min-max count. Each thumbnail's selected flag holds its selection state;
 * selectedPhotos mirrors the number of flagged views and drives the "n/max" counter and
 * validation. Photos are added through addPhoto, and selection changes come from taps, select and
 * setForbiddenPhoto. setNotSelectable turns selection off entirely. getValue maps the selected
 * views' URL tags to codes through the photos map.
 */
package com.welrovex.terminal.field;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.util.ElGreco;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class FieldPhotoSelect extends Field {

    public static final char TYPECODE = 'p';

    private final LinearLayout photos_LL;
    private final TextView count_TV;

    private final HorizontalScrollView base_SV;

    /**
     * URL to code; the URL is also each thumbnail's tag, which links a view back to its code.
     */
    protected final Map<String,String> photos;

    private final boolean singleSelect;

    private final int minPhotos, maxPhotos;
    /**
     * Kept in step with the views' selected flags by every path that changes them.
     */
    private int selectedPhotos;

    /**
     * A view taps cannot select in multi-select mode; null when none is set or its URL wasn't
     * found.
     */
    protected View forbiddenPhoto;

    /**
     * Decoded once and passed with every load in addPhoto.
     */
    private final Bitmap broken;

    protected boolean selectable;

    public FieldPhotoSelect(Context context, String name, String label, int minPhotos, int maxPhotos, boolean singleSelect) {
        super(context, name);

        ((Activity)context).getLayoutInflater().inflate(R.layout.view_field_photo_select, this, true);
        TextView label_TV = (TextView) findViewById(R.id.tv_field_label);
        label_TV.setText(label.toUpperCase());

        photos_LL = (LinearLayout) findViewById(R.id.ll_field_photo);
        count_TV = (TextView) findViewById(R.id.tv_field_ps_count);

        base_SV = (HorizontalScrollView) findViewById(R.id.sv_field_photo_select_base);

        photos = new HashMap<>();

        this.singleSelect = singleSelect;
        this.minPhotos = minPhotos;
        this.maxPhotos = maxPhotos;
        selectedPhotos = 0;

        broken = BitmapFactory.decodeResource(getResources(), R.drawable.broken_small_red);

        updateCountViewer();

        type = TYPECODE;

        selectable = true;
    }

    /**
     * A repeated URL overwrites its code in the map but still adds a second thumbnail.
     */
    public void addPhoto(String url, String code) {
        photos.put(url, code);

        ImageView maybeNew = (ImageView) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.view_photo_select, null, false);

        maybeNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // In single mode any tap selects only the tapped view and the count becomes 1; the
                // forbidden photo is checked only in multi mode. Multi-mode taps toggle without
                // checking maxPhotos, so isValid and errorMessage report an overshoot.
                if(selectable) {
                    if(singleSelect) {
                        View child;
                        for(int i=0;i<photos_LL.getChildCount();i++) {
                            child = photos_LL.getChildAt(i);
                            child.setSelected(child == clicked);
                        }
                        selectedPhotos = 1;
                    }
                    else if(clicked == forbiddenPhoto) return;
                    else {
                        if (clicked.isSelected()) {
                            clicked.setSelected(false);
                            selectedPhotos--;
                        }
                        else if (!clicked.isSelected()) {
                            clicked.setSelected(true);
                            selectedPhotos++;
                        }
                    }

                    // The tag is the photo URL set in addPhoto.
                    if(externalPhotoClick != null) externalPhotoClick.click(String.valueOf(clicked.getTag()));

                    updateCountViewer();
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.w_objects_item_photo),
                (int) getResources().getDimension(R.dimen.h_objects_item_photo));

        // The integer pixel margin is halved on each side, so neighbouring thumbnails sit about
        // one default margin apart. For example, 15 px gives 7 px per side and a 14 px gap.
        int halfMargin = (int) getResources().getDimension(R.dimen.m_default)/2;

        params.setMargins(halfMargin, 0, halfMargin, 0);

        maybeNew.setLayoutParams(params);

        maybeNew.setTag(url);

        photos_LL.addView(maybeNew);

        ElGreco.obtain(url, maybeNew, broken);
    }

    public interface OnPhotoClickListener {
        public void click(String url);
    }

    private OnPhotoClickListener externalPhotoClick;

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        externalPhotoClick = listener;
    }

    /**
     * Clears the selection on that photo first, so the count stays correct once it can no longer
     * be tapped on.
     */
    public void setForbiddenPhoto(String url) {
        View forbid = photos_LL.findViewWithTag(url);
        if(forbid != null && forbid.isSelected()) {
            forbid.setSelected(false);
            selectedPhotos--;
            updateCountViewer();
        }
        forbiddenPhoto = forbid;
    }

    /**
     * Unlike taps, this respects maxPhotos; it returns false when full, when the URL is unknown,
     * or when the photo is already selected.
     */
    public boolean select(String url) {
        boolean result = false;
        if(selectedPhotos < maxPhotos) {
            View select = photos_LL.findViewWithTag(url);
            if (select != null && !select.isSelected()) {
                select.setSelected(true);
                selectedPhotos++;
                updateCountViewer();
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears every selection and hides the counter; taps are ignored from then on.
     */
    public void setNotSelectable() {
        selectable = false;
        count_TV.setVisibility(GONE);
        View child;
        for(int i=0;i<photos_LL.getChildCount();i++) {
            child = photos_LL.getChildAt(i);
            child.setSelected(false);
        }
        selectedPhotos = 0;
    }

    public void scrollToEnd() {
        // Targets the strip's right edge; smoothScrollTo clamps to the scrollable range.
        base_SV.smoothScrollTo(base_SV.getRight(),0);
    }

    private void updateCountViewer() {
        count_TV.setText(selectedPhotos+"/"+maxPhotos);
        // The counter colour switches on check(), as in "2/5" in one colour when the count is
        // allowed.
        count_TV.setTextColor(getResources().getColor(check() ? R.color.t_info_light : R.color.bg_na_button));
    }

    @Override
    protected boolean isValid() {
        return selectedPhotos >= minPhotos && selectedPhotos <= maxPhotos;
    }

    /**
     * In single mode it returns the first selected code as a String. In multi mode, or when
     * nothing is selected, it returns a List of codes in strip order.
     */
    @Override
    public Object getValue() {

        List<String> selected = new LinkedList<>();
        String link; View item;

        for(int index=0;index < photos_LL.getChildCount();index++) {
            item = photos_LL.getChildAt(index);
            if(item.isSelected()) {
                link = photos.get(item.getTag());
                selected.add(link);
                if(singleSelect) return link;
            }
        }

        return selected;
    }

    @Override
    protected List<NameValuePair> compileValues() {
        return null;
    }

    /**
     * Names the count problem first and falls back to the base message only when the count is in
     * range.
     */
    @Override
    public String errorMessage() {
        return selectedPhotos < minPhotos ?
            "Выбрано недостаточно фотографий" :
                selectedPhotos > maxPhotos ?
            "Выбрано слишком много фотографий" :
            super.errorMessage();
    }


}
