/*
 * Builds a row of toggleable CheckedTextViews from a map, one per entry, with the key as visible
 * text and the value as the view's tag. It is always valid. compileValues uploads one name+tag=1
 * pair per checked box. getValue instead builds a positional string from the box indices, and
 * setSelectedItemsByValues restores checks by tag.
 */
package com.welrovex.terminal.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class FieldCheckGroup extends Field {

    LinearLayout boxes_LL;

    public FieldCheckGroup(Context context, String name, String label, Map<String, String> items) {
        super(context, name);
        setLayout(R.layout.view_field_check_group);
        boxes_LL = (LinearLayout) findViewById(R.id.ll_field_checkbox_boxes);
        TextView labelBox = (TextView) findViewById(R.id.tv_field_check_group_label);
        labelBox.setText(label.toUpperCase());
        // This one params object is shared by every box except the last. Its height comes from
        // h_cb_group, its weight is 0.2 and its right margin is half of m_default.
        final LinearLayout.LayoutParams nonFinalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.h_cb_group));
        final float M = getResources().getDimension(R.dimen.m_default) / 2;
        nonFinalLayoutParams.weight = 0.2F;
        nonFinalLayoutParams.setMargins(0, 0, (int) M, 0);
        // Each tap flips the tapped box's checked state, so every box toggles on its own.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View cb) {
                ((CheckedTextView) cb).setChecked(!((CheckedTextView) cb).isChecked());
            }
        };
        int counter = 0;
        for (Map.Entry<String, String> keyValueEntry : items.entrySet()) {
            // The view is inflated with no parent, so it gets no layout params from a container.
            // That is why params are set explicitly below.
            CheckedTextView checkBox = (CheckedTextView) LayoutInflater.from(context).inflate(R.layout.view_checkbox, null);
            checkBox.setText(keyValueEntry.getKey());
            checkBox.setTag(keyValueEntry.getValue());
            ++counter;
            // counter equals items.size() only on the final entry of the map's iteration order.
            // That box gets its own params with a right margin of 2*M, for example 16 px when
            // m_default is 16 and M is 8.
            if (counter == items.size()) {
                // the last box gets a wider right margin
                LinearLayout.LayoutParams lastLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) getResources().getDimension(R.dimen.h_cb_group));
                nonFinalLayoutParams.weight = 0.2F;
                nonFinalLayoutParams.setMargins(0, 0, (int) M, 0);
                lastLayoutParams.setMargins(0, 0, (int) (M * 2), 0);
                lastLayoutParams.weight = 0.2F;
                checkBox.setLayoutParams(lastLayoutParams);
            } else {
                checkBox.setLayoutParams(nonFinalLayoutParams);
            }
            checkBox.setOnClickListener(onClickListener);
            boxes_LL.addView(checkBox);
        }
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    /**
     * Each box ends up checked exactly when its tag is in values, so boxes whose tags are absent
     * are unchecked rather than left as they were.
     */
    public void setSelectedItemsByValues(List<String/*values*/> values) {
        for (int i = 0; i < boxes_LL.getChildCount(); ++i) {
            CheckedTextView cb = (CheckedTextView) boxes_LL.getChildAt(i);
            cb.setChecked(values.contains(cb.getTag()));
        }
    }

    /**
     * The result depends only on key, with every occurrence of the field name stripped out. For
     * example, name "opt" and key "opt5" give "5", which reverses the naming used in
     * compileValues.
     */
    public String getValueByPair(String key, String value) {
        return key.replace(getName(), "");
    }

    @Override
    protected List<NameValuePair> compileValues() {
        List<NameValuePair> result = new ArrayList<NameValuePair>(boxes_LL.getChildCount());
        for (int i = 0; i < boxes_LL.getChildCount(); ++i) {
            CheckedTextView cb = (CheckedTextView) boxes_LL.getChildAt(i);
            if (cb.isChecked()) {
                // The upload key is the field name joined to the box's tag. For example, field
                // "opt" with a checked box tagged "3" yields opt3=1, and unchecked boxes add
                // nothing.
                result.add(new Value(getName() + cb.getTag(), 1));
            }
        }
        return result;
    }

    @Override
    public Object getValue() {
        StringBuilder stb = new StringBuilder();
        // The first box always contributes 1 or 0. With an empty items map, getChildAt(0) returns
        // null and this line throws.
        stb.append(((CheckedTextView) boxes_LL.getChildAt(0)).isChecked() ? 1 : 0);
        for (int i = 1; i < boxes_LL.getChildCount(); ++i) {
            CheckedTextView cb = (CheckedTextView) boxes_LL.getChildAt(i);
            if (cb.isChecked()) {
                // Later boxes are keyed by child index, not tag, and appear only when checked. For
                // example, with boxes 0 and 2 checked out of three, the builder holds "1&r2=1".
                stb.append("&r").append(i).append("=").append("1");
            }
        }
        return stb;
    }
}
