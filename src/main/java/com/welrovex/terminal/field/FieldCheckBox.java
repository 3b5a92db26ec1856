/*
 * A single checkbox field whose label text also toggles the box. It is always valid. getValue
 * reports the raw checked state, while compileValues encodes that state for upload according to
 * the chosen algorithm.
 */
package com.welrovex.terminal.field;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class FieldCheckBox extends Field {

    /**
     * Если флажок выставлен, отправляем 1, если снят, то 2.
     */
    public static final char ALGORITHM_1_2 = '1';
    /**
     * Значения по умолчанию. Если флажок снят, то ничего не возвращаем. A если выставлен,
     * то отправляем 1.
     */
    public static final char ALGORITHM_NULL = 'n';
    CheckBox checkBox_CB;
    /**
     * Any char other than ALGORITHM_1_2 or ALGORITHM_NULL matches no switch case, so compileValues
     * then returns an empty list.
     */
    char returnAlgorithm;

    /**
     * Usual constructor
     */
    public FieldCheckBox(Context context, String name, String label, boolean isChecked) {
        this(context, name, label, isChecked, ALGORITHM_NULL);
    }

    /**
     * Constructor for non-standard purposes
     *
     * @param returnAlgorithm must be one of: ALGORITHM_XXXX
     */
    public FieldCheckBox(Context context, String name, String label, boolean isChecked, char returnAlgorithm) {
        super(context, name);
        setLayout(R.layout.view_field_checkbox);
        checkBox_CB = (CheckBox) findViewById(R.id.cb);
        TextView label_TV = (TextView) findViewById(R.id.tv_field_cb_label);
        label_TV.setText(label.toUpperCase());
        // Tapping the label flips the box, so the whole row acts as the toggle. The flip goes
        // through setChecked, so a registered change listener fires for label taps too.
        label_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox_CB.setChecked(!checkBox_CB.isChecked());
            }
        });
        // The initial state is set while no change listener is attached yet, so it triggers no
        // callback.
        checkBox_CB.setChecked(isChecked);
        this.returnAlgorithm = returnAlgorithm;
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        return checkBox_CB.isChecked();
    }

    @Override
    protected List<NameValuePair> compileValues() {
        List<NameValuePair> result = new ArrayList<NameValuePair>(1);
        switch (returnAlgorithm) {
            case ALGORITHM_1_2:
                // Both states send a value. For example, an unchecked box named "agree" yields
                // agree=2 and a checked one yields agree=1.
                result.add(new Value(getName(), checkBox_CB.isChecked() ? 1 : 2));
                break;
            // This is the last case, so it needs no break. An unchecked box adds nothing and the
            // list stays empty.
            case ALGORITHM_NULL:
                if (checkBox_CB.isChecked()) {
                    result.add(new Value(getName(), 1));
                }
        }
        return result;
    }

    /**
     * Android calls this listener only when the state actually changes, whether by touch, label
     * tap or setChecked.
     */
    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        checkBox_CB.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setChecked(boolean shouldBe) {
        checkBox_CB.setChecked(shouldBe);
    }
}
