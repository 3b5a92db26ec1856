/*
 * A labelled single-line text input with an optional maximum length and an "n/length" counter. The
 * counter is refreshed on every edit and on every validity check. isValid and getValue both trim
 * the text, and a required field fails when the trimmed text is empty. The Enter key runs a
 * pluggable listener until setMultiLine removes it.
 */
package com.welrovex.terminal.field;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * This field is the edit text field with an optional length counter.
 */
public class FieldEditText extends Field {

    /**
     * This is the default Enter handler. Because onKey still returns true for it, Enter is
     * consumed and does nothing.
     */
    static final View.OnClickListener NOP = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public static final char TYPECODE = 'e';

    private final EditText field;
    private final TextView length_TV;
    /**
     * A length of 0 means no limit and a hidden counter. Any other value caps the input and
     * appears after the slash in the counter.
     */
    private final int length;
    private final boolean noEmpty;
    private boolean multiLine;

    public FieldEditText(Context context, String name, String label, String help, String predifinedValue,
                         int length, boolean noEmpty) {
        super(context, name);
        ((Activity) context).getLayoutInflater().inflate(R.layout.view_field_edittext, this, true);
        ((TextView) findViewById(R.id.tv_field_label)).setText(label.toUpperCase());
        length_TV = (TextView) findViewById(R.id.tv_field_et_length);
        field = (EditText) findViewById(R.id.et_field);
        field.setHint(help);
        // With length 0, no filter is installed and the counter is hidden. The counter text is
        // still written but not shown.
        if (length == 0) {
            length_TV.setVisibility(GONE);
        } else {
            // The preset text is cut to the limit, so for example length 5 turns "abcdefg" into
            // "abcde".
            if (predifinedValue.length() > length) {
                predifinedValue = predifinedValue.substring(0, length);
            }
            // LengthFilter stops typed or pasted input from growing past length characters.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(length);
            field.setFilters(filterArray);
        }
        field.setText(predifinedValue);
        this.noEmpty = noEmpty;
        this.length = length;
        setEnterClick(NOP);
        updateLengthViewer();

        field.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateLengthViewer();
            }
        });
        field.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    field.setText(field.getText().toString().trim());
                    updateLengthViewer();
                }
            }
        });
        field.setSingleLine(true);
        // When the field gains focus, the cursor moves to the end of the existing text.
        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    field.setSelection(field.getText().length());
                }
            }
        });
        type = TYPECODE;
    }

    /**
     * The listener passed as parameter <code>enter</code>
     * is invoked when the user presses the Enter key.
     *
     * @param enter listener called on Enter
     */
    public void setEnterClick(final android.view.View.OnClickListener enter) {
        field.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-down event is handled, so one Enter press calls the listener once.
                // The matching key-up returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // налицо нажатие на enter
                    enter.onClick(v);
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Sets this field new line hot keys enabled, and key <Enter> disables.
     */
    public void setMultiLine() {
        multiLine = true;
        field.setSingleLine(false);
        // With no key listener, Enter reaches the EditText itself, so in multi-line mode it
        // inserts a new line.
        field.setOnKeyListener(null); // remove the "on enter-pressed" handler
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    /**
     * Sets a value for this field
     */
    public void setValue(String data) {
        field.setText(data);
    }

    @Override
    protected boolean isValid() {
        // Validation writes the trimmed text back into the view, so calling check changes the
        // shown text. For example, "  ab " becomes "ab", and whitespace alone becomes empty and
        // fails when noEmpty is set.
        String s = field.getText().toString().trim();
        field.setText(s);
        updateLengthViewer();
        return !noEmpty || s.length() != 0;
    }

    @Override
    public String getValue() {
        return field.getText().toString().trim();
    }

    public void setNumeric() {
        field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setPhone() {
        field.setRawInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    protected List<NameValuePair> compileValues() {
        List<NameValuePair> result = new ArrayList<NameValuePair>(1);
        String value = getValue();
        // An empty trimmed value uploads nothing, so the list returned is empty.
        if (!"".equals(value)) {
            result.add(new Value(getName(), value));
        }
        return result;
    }

    /**
     * @return unsafe direct access to the field view
     */
    public EditText getView() {
        return field;
    }

    /**
     * Updates the length counter and, for a required field, its color.
     */
    private void updateLengthViewer() {
        // Shows the current and maximum counts, for example "3/10". For a required field, the
        // counter uses bg_na_button while the field is empty and t_info_light otherwise.
        length_TV.setText(field.length() + "/" + length);
        if (noEmpty) {
            length_TV.setTextColor(
                    getResources().getColor(field.length() == 0
                            ? R.color.bg_na_button
                            : R.color.t_info_light));
        }
    }
}
