package com.welrovex.terminal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.holder.Cartage;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.FieldsDescriptor;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

	private List<SearchItem> list;
	private Drawable pencil;

	public SearchHistoryAdapter(List<Cartage> serialized) {
		list = new ArrayList<SearchHistoryAdapter.SearchItem>(serialized.size());
		parseSerialized(serialized);
	}

	/**
	 * Rebuilds list from database rows. Each row is read by column index: 0 name, 1 query text, 2
	 * "; "-separated description, 3 result count, 4 id (Long), 5 params, 6 category, 7 favorite
	 * flag (Boolean). Reordering the query's columns breaks the casts below.
	 */
	private void parseSerialized(List<Cartage> serialized) {
		list.clear();
		for (Cartage databaseResult : serialized) {
			SearchItem item = new SearchItem();
			item.name = databaseResult.getString(0);
			// The query text's first line selects rent or sale, the second is the category key
			// looked up in the descriptor. A query with one line makes lines[1] throw.
			String[] lines = databaseResult.getString(1).split("\n");
			if (lines[0].equals("rent")) {
				item.category = "Аренда";
			} else {
				item.category = "Продажа";
			}
			// The descriptor is rebuilt from the raw resource for every row.
			FieldsDescriptor descriptor = new FieldsDescriptor(
					EMLSApp.getAppContext().getResources().openRawResource(R.raw.category_descriptor_depended),
					":", false);
			item.category +=  " " + descriptor.getDescription(lines[1]);
			String[] descriptionItems = databaseResult.getString(2).split("; ");
			SpannableStringBuilder description = new SpannableStringBuilder();
			for (String line : descriptionItems) {
				if (line != null && line.length() != 0) {
					// Capitalises the first letter. replaceFirst treats the letter as a regex, so
					// a leading character such as '(' or '*' throws or is matched wrongly.
					String firstLetter = line.substring(0, 1);
					SpannableString string =
							new SpannableString(line.replaceFirst(firstLetter, firstLetter.toUpperCase()));
					StyleSpan span = new StyleSpan(Typeface.BOLD);
					// Bolds the label up to and including the first ':'. With no ':' indexOf gives
					// -1, so the span is 0..0 and nothing is bolded.
					string.setSpan(span, 0, line.indexOf(':') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					description.append(string).append("\n");
				}
			}
			// Drops the trailing newline left after the last appended line; an empty description
			// is left as is.
			if (description.length() > 0) {
				description.delete(description.length() - 1, description.length());
			}
			item.description = description;
			item.query = databaseResult.getString(1);
			item.resultNumber = databaseResult.getString(3);
			item.id = (Long)databaseResult.get(4);
			item.queryParams = databaseResult.getString(5);
			item.queryCat = databaseResult.getString(6);
			item.isFavorite = (Boolean)databaseResult.get(7);
			list.add(item);
		}
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param i
	 *            Position of the item whose data we want within the adapter's
	 *            data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set whose
	 *            row id we want.
	 * @return Always 0.
	 */
	@Override
	public long getItemId(int position) {
		// Row ids are not stable, so callers must locate items by position or by the view tags.
		return 0;
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set. You can either create a View manually or inflate it from an XML
	 * layout file. When the View is inflated, the parent View (GridView,
	 * ListView...) will apply layout parameters using the layout parameters
	 * provided by the adapter.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose view we want.
	 * @param convertView
	 *            The old view to reuse, if possible. Note: You should check
	 *            that this view is non-null and of an appropriate type before
	 *            using. If it is not possible to convert this view to display
	 *            the correct data, this method can create a new view.
	 * @param parent
	 *            The parent that this view will eventually be attached to.
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		SearchItem item = list.get(position);
		View view = convertView;
		ContentHolder ch;

		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it. We only inflate a new View when the
		// convertView supplied by ListView is null.
		if (convertView == null) {
			ch = new ContentHolder();

			// Inflate a new view hierarchy from the specified xml resource.
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_search_history, null);

			// Set up the ViewHolder.
			ch.name = (TextView)view.findViewById(R.id.tv_search_history_name);
			ch.category = (TextView)view.findViewById(R.id.tv_search_history_category);
			ch.description = (TextView)view.findViewById(R.id.tv_search_history_description);
			ch.number = (TextView)view.findViewById(R.id.tv_search_history_number);
			ch.favorite = (CheckBox)view.findViewById(R.id.cb_search_history_favorite);
			// Clickable children left focusable would take focus from the row, so list item clicks
			// would stop firing.
			ch.name.setFocusable(false);
			ch.favorite.setFocusable(false);
			ch.name.setOnClickListener(editNameClick);
			ch.favorite.setOnClickListener(favoriteClick);

			// Cache the ViewHolder object inside the fresh view.
			view.setTag(ch);
		} else {
			// View is being recycled, retrieve the ViewHolder object from
			// the tag.
			ch = (ContentHolder)view.getTag();
		}
		// Listeners are shared by every row, so the current item and position are put in view tags
		// on each bind, including recycled views.
		ch.name.setTag(item);
		ch.favorite.setTag(position);
		setSpannedName(item.name, ch.name);
		ch.category.setText(item.category);
		ch.description.setText(item.description);
		ch.number.setText(item.resultNumber);
		ch.favorite.setChecked(item.isFavorite);

		return view;
	}

	private void setSpannedName(final String text, final TextView tv) {
		// Two trailing spaces: the last one is replaced by the pencil image, the other keeps it
		// apart from the name.
		SpannableString ss = new SpannableString(text + "  ");
		// The pencil drawable is created once and sized from the first TextView's text size, e.g.
		// 20px text gives a 24x24 icon. All rows share that size afterwards.
		if (pencil == null) {
			pencil = tv.getResources().getDrawable(R.drawable.ic_action_edit);
			int h = (int)(tv.getTextSize() * 1.2);
			pencil.setBounds(0, 0, h, h);
		}
		ImageSpan is = new ImageSpan(pencil, ImageSpan.ALIGN_BOTTOM);
		ss.setSpan(is, ss.length() - 1, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}
	
	private OnClickListener editNameClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final TextView tv = (TextView)v;
			final SearchItem item = (SearchItem)v.getTag();

			// The text ends with the image-span space, so trim() recovers the plain name.
			final String oldName = tv.getText().toString().trim();
			final Dialog dialog = new Dialog(v.getContext());

			// requestFeature must run before setContentView, or the dialog throws.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.dialog_edit_name);
			final EditText name_ET = (EditText)dialog.findViewById(R.id.et_edit_name_name);
			Button ok_B = (Button)dialog.findViewById(R.id.b_message_ok);

			name_ET.setText(oldName);
			
			ok_B.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String newName = name_ET.getText().toString().trim();
					// An empty name is ignored and the dialog stays open.
					if (newName.equals("")) {
						return;
					}
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(name_ET.getWindowToken(), 0);
					dialog.dismiss();
					// Only a changed name is redrawn, stored on the item and written to the
					// database through a background task.
					if (!newName.equals(oldName)) {
						setSpannedName(newName, tv);
						item.name = newName;
						DatabaseInvoker.addTask(new DatabaseTask() {
							@Override
							protected Object run(DBAdapter db) {
								db.editSearchName(item.id, newName);
								return null;
							}
						}, "Редактирование имени запроса " + oldName + " на " + newName);
					}
				}
			});
			dialog.show();
			((EMLSActivity)v.getContext()).openKeyboard();

			// The cursor is placed at the end, then all text is selected so typing replaces the
			// old name.
			name_ET.setSelection(name_ET.length());
			name_ET.selectAll();
		}
	};

	private OnClickListener favoriteClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the row position from the last getView, so a list changed after binding
			// can point at another item.
			int position = (Integer)v.getTag();
			final SearchItem item = list.get(position);
			// The checkbox state is read at the click and kept on the item, so a rebind or a
			// recycled view shows and stores the state the user chose.
			item.isFavorite = ((CheckBox)v).isChecked();
			final boolean favorite = item.isFavorite;
			DatabaseInvoker.addTask(new DatabaseTask() {
				
				@Override
				protected Object run(DBAdapter db) {
					db.setSearchFavorite(item.id, favorite);
					return null;
				}
			}, "Избранный поисковый запрос " + item.name);
		}
	};

	public static class SearchItem {
		public String name;
		public String category;
		public CharSequence description;
		public String query;
		public String resultNumber;
		public Long id;
		public String queryParams;
		public String queryCat;
		public Boolean isFavorite;
	}

	static class ContentHolder {
		TextView name;
		TextView category;
		TextView description;
		TextView number;
		CheckBox favorite;
	}
}
