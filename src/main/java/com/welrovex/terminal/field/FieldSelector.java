package com.welrovex.terminal.field;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.view.MapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Selector fields represent down-list selection of multiple values and presses them into one.
 */
public class FieldSelector extends Field {
	
	public static final char TYPECODE = 's';
	
	protected final Spinner selector;
	private OnSelectedListener listener;
	protected MapAdapter adapter;
	protected Map<String, String> items;
	private boolean sorted;
	private boolean noEmpty;
	private TextView label_TV;

	public interface OnSelectedListener {
		public void itemSelected(FieldSelector field, String newValueSelected);
	}
	
	private final HashMap<String, String> EMPTY;
	public static final String EMPTY_LIST = "<Список пуст>";
	public static final String NOTHING = "<Ничего не выбрано>";
	
	public FieldSelector(Context context, String formName, String label, Map<String, String> items, String selection) {
		super(context, formName);
		((Activity) context).getLayoutInflater().inflate(R.layout.view_field_selector, this, true);
		label_TV = (TextView) findViewById(R.id.tv_field_label);
		label_TV.setText(label.toUpperCase());
		selector = (Spinner) findViewById(R.id.sp);
		this.items = items;
		
		type = TYPECODE;
		EMPTY = new HashMap<String, String>(1);
		EMPTY.put(EMPTY_LIST, NOTHING);
		
		createAndSetItems(items, selection);
	}
	
	public void setOnSelectedListener(OnSelectedListener externalListener) {
		this.listener = externalListener;
		selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String detail = String.valueOf(parent.getItemAtPosition(position));
				String value;
				// The placeholder and empty labels map to an empty value, so listeners never
				// receive the NOTHING marker.
				if (!NOTHING.equals(detail) && !"".equals(detail))
					value = FieldSelector.this.items.get(detail);
				else value = "";
				if (listener != null) listener.itemSelected(FieldSelector.this, value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (listener != null) listener.itemSelected(FieldSelector.this, "");
			}
		});
	}

	public void setLabel(String label) {
		label_TV.setText(label.toUpperCase());
	}

	public void setSorted() {
		sorted = true;
		// The current label is passed back so rebuilding the sorted adapter keeps the same item
		// selected. The placeholder map stands for a null list and is rebuilt as one.
		createAndSetItems(items == EMPTY ? null : items, String.valueOf(selector.getSelectedItem()));
	}

	/**
	 * Fills the spinner with items; sets the supplied item selected;
	 * sorts items if {@link #setSorted()} called before.
	 */
	protected void createAndSetItems(Map<String, String> items, String selection) {
		if (items == null) {
			// A null map is replaced by a one-entry placeholder and the spinner is disabled, so
			// getValue and setEmptyValue never see a null items map.
			items = EMPTY;
			selector.setEnabled(false);
			SpannableString emptyString = new SpannableString(FieldSelector.EMPTY_LIST);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.t_edit_text_hint));
			emptyString.setSpan(colorSpan, 0, emptyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			adapter = MapAdapter.singleString(emptyString, R.layout.item_selector);
		} else {
			selector.setEnabled(true);
			// An empty selection adds the NOTHING entry into the caller's map itself, so the same
			// map passed again already contains it.
			if ("".equals(selection)) {
				items.put(NOTHING, NOTHING);
				selection = NOTHING;
			}
			adapter = new MapAdapter<>(items, sorted, R.layout.item_selector);
			adapter.declareNothingString(NOTHING);
		}
		this.items = items;

		adapter.setDropDownViewResource(R.layout.item_selector);
		selector.setAdapter(adapter);
		int index = adapter.getIndex(selection);
		// An unknown selection leaves the spinner at its default position instead of failing.
		if (index >= 0) selector.setSelection(index);
	}
	
	/**
	 * Marks the field as required: an empty value makes it invalid.
	 */
	public void setNoEmpty() {
		noEmpty = true;
	}
	
	/**
	 * Customise what value is stored under the {@link #NOTHING} item.
	 */
	public void setEmptyValue(String value) {
		items.put(NOTHING, value);
		// EMPTY is updated as well, so the value survives if the list later becomes null and is
		// rebuilt.
		EMPTY.put(NOTHING, value);
		if (adapter != null) {
			adapter.invalidate();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected boolean isValid() {
		return !noEmpty || !"".equals(getValue());
	}

	@Override
	public String errorMessage() {
		return "Поле " + label_TV.getText() + " не должно быть пустым";
	}

	@Override
	public String getValue() {
		String result = items.get(selector.getSelectedItem());
		// A value equal to NOTHING counts as empty, so the placeholder never validates as a real
		// choice.
		if (result == null || NOTHING.equals(result)) result = "";
		return result;
	}
	
	@Override
	protected List<NameValuePair> compileValues() {
		List<NameValuePair> result = new ArrayList<NameValuePair>(1);
		// Empty selections are left out of the submitted values entirely, not sent with an empty
		// string.
		if (!"".equals(getValue())) result.add(new Value(
				getName(), getValue()));
		return result;
	}
	
	public void setSelection(String name) {
		// Null or empty names select the placeholder entry, which exists only if one was added.
		if (name == null || "".equals(name)) name = NOTHING;
		SpinnerAdapter adapter = selector.getAdapter();
		if (adapter != null)
			selector.setSelection(((MapAdapter<?>) adapter).getIndex(name));
		// Called even when there is no adapter and nothing was selected.
		touch();
	}
	
	/**
	 * Makes the field to select the item which value is equal to the supplied value.
	 */
	public void setSelectionByValue(String value) {
		SpinnerAdapter adapter = selector.getAdapter();
		if (adapter != null)
			selector.setSelection(((MapAdapter<?>) adapter).getIndexByValue(value));
		touch();
	}

	/**
	 * Called after the selection is set through {@link #setSelection(String)}
	 * or {@link #setSelectionByValue(String)}. Does nothing by default.
	 */
	public void touch() {} 
	
}
