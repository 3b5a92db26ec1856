/*
 * Puts a two-thumb range slider in a field and describes the chosen span in a text line below it.
 * Every slider move, extrema change and wording change goes through updateInfo. That method treats
 * a thumb resting on its absolute end as "no limit on that side". compileValues applies the same
 * rule and sends only the bounds the user moved away from the ends. A custom number viewer can
 * replace the built-in wording.
 */
package com.welrovex.terminal.field;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.external.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class FieldRangeBar extends Field {

    /**
     * Field initialisers run before the constructor body, so this listener exists when
     * createRangeBar attaches it.
     */
    RangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            updateInfo();
        }
    };

    private RangeSeekBar<Integer> rangeSeekBar;

    private TextView info;

    private FrameLayout container;

    private String customMinName, customMaxName, anythingWord, units;

    public interface CustomNumberViewer {
        public CharSequence getNewString(int min, int max, boolean flagMin, boolean flagMax);
    }

    private CustomNumberViewer numberViewer;

    public FieldRangeBar(Context context, String name, String label, int fullMin, int fullMax) {
        super(context, name);

        setLayout(R.layout.view_field_rangebar);

        container = (FrameLayout) findViewById(R.id.fl_rangebar_container);
        TextView label_TV = (TextView) findViewById(R.id.tv_field_label);

        label_TV.setText(label.toUpperCase());

        info = (TextView) findViewById(R.id.tv_rangebar_information);

        createRangeBar(fullMin, fullMax);

        anythingWord = "Любая";

        units = "";

        updateInfo();
    }

    /**
     * Replaces any existing bar, so new extrema reset both thumbs and need the listener attached
     * again.
     */
    private void createRangeBar(int fullMin, int fullMax) {
        container.removeAllViews();
        rangeSeekBar = new RangeSeekBar<>(fullMin, fullMax, getContext());
        container.addView(rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(listener);
        rangeSeekBar.setNotifyWhileDragging(true);
    }

    public void setValues(int min, int max) {
        rangeSeekBar.setSelectedMinValue(min);
        rangeSeekBar.setSelectedMaxValue(max);
        updateInfo();
    }

    public void setExtrema(int fullMin, int fullMax) {
        createRangeBar(fullMin, fullMax);
        updateInfo();
    }

    /**
     * Affects only compileValues, so no text refresh is needed.
     */
    public void setCustomExtremaNames(String min, String max) {
        customMinName = min;
        customMaxName = max;
    }

    public void setAnythingWord(String word) {
        anythingWord = word;
        updateInfo();
    }

    public void setUnits(String unit) {
        //add space before unit to separate them
        units = " "+unit;
        updateInfo();
    }

    /**
     * Example on a 0 to 100 bar with empty units: thumbs at 20 and 50 show "от 20 до 50", 0 and 50
     * show " до 50", and 0 and 100 show anythingWord.
     */
    private void updateInfo() {
        int min = rangeSeekBar.getSelectedMinValue();
        int max = rangeSeekBar.getSelectedMaxValue();

        boolean flagMin = min == rangeSeekBar.getAbsoluteMinValue();
        boolean flagMax = max == rangeSeekBar.getAbsoluteMaxValue();

        if(numberViewer == null) {

            if (flagMin && flagMax) info.setText(anythingWord);
            else {
                String str = "";
                if (!flagMin) str += "от " + min + units;
                if (!flagMax) str += " до " + max + units;
                info.setText(str);
            }

        }
        else {
            info.setText(numberViewer.getNewString(min, max, flagMin, flagMax));
        }
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Only moved bounds are sent. Example with name "price" on 0 to 100 and thumbs at 20 and 100:
     * the result is just pricemin=20, or the custom min name if one is set.
     */
    @Override
    protected List<NameValuePair> compileValues() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

        int min = rangeSeekBar.getSelectedMinValue();
        int max = rangeSeekBar.getSelectedMaxValue();

        if(min != rangeSeekBar.getAbsoluteMinValue()) {
            String minName = customMinName != null ? customMinName : getName()+"min";
            pairs.add(new Value(minName, min));
        }

        if(max != rangeSeekBar.getAbsoluteMaxValue()) {
            String maxName = customMaxName != null ? customMaxName : getName()+"max";
            pairs.add(new Value(maxName, max));
        }

        return pairs;
    }

    /**
     * Takes effect on the next updateInfo, such as the next thumb move.
     */
    public void setCustomNumberViewer(CustomNumberViewer viewer) {
        numberViewer = viewer;
    }
}
