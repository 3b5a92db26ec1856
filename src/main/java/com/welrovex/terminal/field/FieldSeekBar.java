/*
 * Wraps a single-thumb SeekBar in a labelled field whose range starts at any integer, not only
 * zero. The bar's 0-based progress is shifted by minOffset both for display and for getValue.
 * updateInfo runs on every progress change and swaps in the optional words at either end.
 */
package com.welrovex.terminal.field;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.List;

import org.apache.http.NameValuePair;

public class FieldSeekBar extends Field {

    SeekBar seekBar_SB; TextView value_TV;

    String minValueWord, maxValueWord; int minOffset;

    public FieldSeekBar(Context context, String name, String label, int fullMin, int fullMax, int initial) {
        super(context, name);

        setLayout(R.layout.view_field_seekbar);

        TextView label_TV = (TextView) findViewById(R.id.tv_field_label);
        label_TV.setText(label.toUpperCase());

        value_TV = (TextView) findViewById(R.id.tv_field_seekbar_information);
        seekBar_SB = (SeekBar) findViewById(R.id.sb_field_seekbar);

        // SeekBar starts at zero, so the range is stored shifted. Example: fullMin 10, fullMax 50
        // and initial 20 give max 40 and progress 10, and the text shows "20".
        minOffset = fullMin;
        seekBar_SB.setMax(fullMax-minOffset);
        seekBar_SB.setProgress(initial-minOffset);

        value_TV.setText(String.valueOf(initial));

        seekBar_SB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateInfo();
            }
        });

    }

    public void setExtremaWords(String min, String max) {
        minValueWord = min;
        maxValueWord = max;
        updateInfo();
    }

    /**
     * The max word is tested first, so it wins when both ends coincide; without words the shifted
     * number is shown.
     */
    private void updateInfo() {

        int progress = seekBar_SB.getProgress();

        if(progress == seekBar_SB.getMax() && maxValueWord != null)
            value_TV.setText(maxValueWord);
        else if(progress == 0 && minValueWord != null)
            value_TV.setText(minValueWord);
        else value_TV.setText(""+(minOffset+progress));

    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        // Returns an Integer in the field's own scale, not the raw progress.
        return seekBar_SB.getProgress()+minOffset;
    }

    @Override
    protected List<NameValuePair> compileValues() {
        return null;
    }
}
