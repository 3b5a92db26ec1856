/*
 * Builds a form field that lets the user pick up to fifty entries of a label-to-value map from a
 * list dialog. It shows the picked labels in a tappable indicator and keeps the matching values in
 * selectedFields. The dialog is built once and reused; each createDialog call resets the selection
 * and binds a fresh adapter over the current items. Selection flows from the dialog's checked
 * positions, or from keys or values given by callers, into the private setSelectedItems(long[]).
 * That method fills selected, selectedFields and the indicator text together. getValue and
 * compileValues then read selectedFields, and compileValues shapes its pairs by the chosen
 * returning algorithm.
 */
package com.welrovex.terminal.field;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.view.MapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/*

Methods for getting result: getValueByPair, getValue, compileValues

 */
public class FieldMultiSelection extends Field {

    /**
     * Codes for returningAlgorithm: 'a' sends every value under the field name plus "[]", and 'c'
     * appends each value to the field name and sends 1.
     */
    public static final char ALGORITHM_ARRAYS = 'a',
                             ALGORITHM_NAME_CONCATENATION = 'c';

    //limiter
    private final static int VIEWING_LIMIT = 100;
    /**
     * Upper bound on checked rows; the OK button refuses a larger pick and keeps the dialog open.
     */
    private final static byte MAX_SELECTION = 50;

    //number sender
    private char returningAlgorithm;

    //dialog
    private Dialog dialog;
    private EditText filter_ET;

    //element
    private TextView indication_TV, label_TV;

    /**
     * Adapter positions of the current selection, read back to re-check rows each time the dialog
     * opens.
     */
    private long[] selected;
    /**
     * Map values (not labels) of the current selection, in the same order as selected; the same
     * list instance is handed to listeners and returned by getValue.
     */
    private List<String> selectedFields;
    /**
     * Keys are the labels shown in the list and indicator; values are what the field submits.
     */
    protected Map<String,String> items;

    private MapAdapter<String> adapter;

    /**
     * Single shared span target reused by comma() for every separator.
     */
    private SpannableString comma = new SpannableString(", ");

    /**
     * Fired only after the OK button accepts a selection, not by setSelectedItems calls from
     * outside.
     */
    public interface OnListChangedListener {
        public void onListChange(FieldMultiSelection caller, List<String> modifiedList);
    }

    private OnListChangedListener listener;
    public void setOnListChangedListener(OnListChangedListener listener) {
        this.listener = listener;
    }

    public FieldMultiSelection(Context context, String name, String label, Map<String, String> items, char returningAlgorithm) {
        super(context, name);

        setLayout(R.layout.view_field_multy_selection);
        label_TV = (TextView) findViewById(R.id.tv_field_label);
        indication_TV = (TextView) findViewById(R.id.tv_multy_selector_indication);

        selected = new long[0];
        selectedFields = new ArrayList<String>();

        // A null map becomes an empty one, so createDialog takes its empty-list branch and
        // disables the indicator.
        this.items = items == null ? new HashMap<String, String>(0) : items;

        label_TV.setText(label.toUpperCase());

        indication_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows in the adapter the dialog is never shown; the adapter exists here
                // because createDialog ran in the constructor.
                if(adapter.getCount() != 0) {
                    dialog.show();
                    // Drops checks left over from a cancelled visit, so only the last accepted
                    // selection is restored.
                    list_LV.clearChoices();
                    // Re-checking is queued with post so it runs after the current UI pass, once
                    // the list in the just-shown dialog is attached.
                    list_LV.post(new Runnable() {
                        @Override
                        public void run() {
                            for(Long item : selected) {
                                list_LV.setItemChecked(item.intValue(),true);
                            }
                        }
                    });
                }
            }
        });

        // Must run before any click, since it creates the dialog, list_LV and the adapter the
        // click handler reads.
        createDialog();

        this.returningAlgorithm = returningAlgorithm;
    }

    public FieldMultiSelection(Context context, String name, String label, Map<String, String> items) {
        this(context, name, label, items, ALGORITHM_ARRAYS);
    }

    private ListView list_LV;

    /**
     * Can be called again after items changes. Only the first call builds the dialog and its
     * buttons, and every call resets the selection and rebinds a new adapter over items. Example:
     * with three items the indicator shows the nothing-selected text and is enabled; with none it
     * shows the empty-list text and is disabled.
     */
    protected void createDialog() {

        //change indication adjust
        if(items.size() == 0){
            indication_TV.setText("<Список пуст>");
            indication_TV.setEnabled(false);
        }
        else {
            indication_TV.setText("<Ничего не выбрано>");
            indication_TV.setEnabled(true);
        }

        //clear selection
        selected = new long[0];
        selectedFields.clear();

        if(dialog == null) {
            dialog = new Dialog(getContext());

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            dialog.setCanceledOnTouchOutside(false);

            dialog.setContentView(R.layout.dialog_multi_selection);

            list_LV = (ListView) dialog.findViewById(R.id.lv_multi_select_list);
            //filter
            filter_ET = (EditText) dialog.findViewById(R.id.et_dialog_multi_selection_filter);

            //ok
            dialog.findViewById(R.id.ib_multi_select_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_ET.setText("");

                    // Checked ids are used as adapter positions by setSelectedItems(long[]).
                    long[] fresh = list_LV.getCheckItemIds();

                    // Assumes the context is an EMLSActivity; the dialog stays open so the user
                    // can uncheck rows.
                    if(fresh.length > MAX_SELECTION) {
                        ((EMLSActivity)getContext()).showMessage("Выбрано слишком много записей. Максимум "+MAX_SELECTION);
                    }
                    else {

                        dialog.dismiss();

                        setSelectedItems(fresh);

                        // Passes the live selectedFields list, which is cleared and refilled on
                        // the next selection.
                        if(listener != null) listener.onListChange(FieldMultiSelection.this,selectedFields);
                    }
                }
            });

            //all
            dialog.findViewById(R.id.ib_multi_select_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int i = 0;i < adapter.getCount();i++) {
                        list_LV.setItemChecked(i, true);
                    }
                }
            });

            //clear selection
            dialog.findViewById(R.id.ib_multi_select_clear_selection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing checked this button closes the dialog like a cancel; otherwise
                    // it only clears the checks and the filter.
                    if (list_LV.getCheckItemIds().length == 0) dialog.dismiss();
                    else {
                        filter_ET.setText("");
                        list_LV.clearChoices();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // Hidden on every rebuild; nothing in this class makes it visible again.
        filter_ET.setVisibility(View.INVISIBLE);

        adapter = new MapAdapter<String>(items, true, R.layout.item_multi_selector);
        list_LV.setAdapter(adapter);
    }

    //external data yourself manipulation
    public void setSelectedItemsByValues(List<String> values) {
        // Maps each value back to every key holding it, so a value shared by two keys selects both
        // and an unknown value selects nothing.
        List<String> selected = new ArrayList<String>(values.size());

        for(String v : values)

            for(Map.Entry<String,String> entry : items.entrySet())

                if(v.equals(entry.getValue()))
                    selected.add(entry.getKey());

        setSelectedItems(selected);
    }

    //external data yourself manipulation
    public void setSelectedItems(List<String> selectedItems) {

        // Turns labels into adapter positions; labels the adapter doesn't know (getIndex below
        // zero) are skipped.
        List<Long> selected = new LinkedList<Long>();

        int id;

        for(String item : selectedItems)

            if((id = adapter.getIndex(item)) >= 0)

                selected.add((long)id);

        long[] ready = new long[selected.size()];
        int index = 0;
        for(long a : selected) ready[index++] = a;

        setSelectedItems(ready);

        // Hook with an empty body here, run after external selection changes but not after the OK
        // button.
        touch();
    }

    /**
     * Rebuilds selectedFields and the indicator text from positions. Only the first VIEWING_LIMIT
     * labels are shown, but every value is kept. Example: labels A, B, C give "A, B, C, ", and the
     * final delete drops the trailing ", " to leave "A, B, C". At the hundredth label " ...  " is
     * appended instead of a comma, and the delete removes its two trailing spaces.
     */
    private void setSelectedItems(long[] newItems) {

        this.selected = newItems;

        SpannableStringBuilder str = new SpannableStringBuilder();

        selectedFields.clear();

        if (selected.length > 0) {

            int limiter = 0;

            for (Long i : selected) {

                String item = (String) adapter.getItem(i.intValue());

                selectedFields.add(items.get(item));

                if (++limiter <= VIEWING_LIMIT) {

                    str.append(item);

                    //cut string
                    if (limiter == VIEWING_LIMIT) {

                        // Only the four characters " ..." are coloured; the two trailing spaces
                        // are the ones deleted after the loop.
                        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.bg_na_button));

                        SpannableString thirdDot = new SpannableString(" ...  ");

                        thirdDot.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        str.append(thirdDot);

                    } else str.append(comma());

                }

            }

            str.delete(str.length() - 2, str.length()); //delete last comma after loop

            indication_TV.setText(str);

        }
        else indication_TV.setText("<Ничего не выбрано>");
    }

    /**
     * Decodes a submitted name/value pair. In 'a' mode the value is returned unchanged. In 'c'
     * mode the field-name prefix is cut from fullName: name "tag" and fullName "tag15" give "15".
     * Any other algorithm gives "".
     */
    public String getValueByPair(String fullName, String value) {
        switch(returningAlgorithm) {
            case ALGORITHM_ARRAYS: break;
            case ALGORITHM_NAME_CONCATENATION:
                String fieldName = getName();
                value = fullName.substring(fieldName.length(),fullName.length());
                break;
            default: value = "";
        }
        return value;
    }

    public void touch() {}

    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    public List<String> getValue() {
        return selectedFields;
    }

    @Override
    protected List<NameValuePair> compileValues() {

        // Example with name "tag" and values 3 and 7: 'a' gives tag[]=3, tag[]=7 and 'c' gives
        // tag3=1, tag7=1. Other algorithm codes produce an empty list.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(selectedFields.size());

        switch(returningAlgorithm) {
            case ALGORITHM_ARRAYS:
                for(String value: selectedFields) pairs.add(new Value(getName()+"[]", value));
                break;

            case ALGORITHM_NAME_CONCATENATION:
                for(String value: selectedFields) pairs.add(new Value(getName()+value, 1));
                break;
        }

        return pairs;
    }

    public void setLabel(String label) {
        label_TV.setText(label.toUpperCase());
    }

    /**
     * Recolours the first character, the comma, of the shared ", " each time; append copies its
     * spans into the builder.
     */
    private CharSequence comma() {
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.bg_na_button));
        comma.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return comma;
    }
}
