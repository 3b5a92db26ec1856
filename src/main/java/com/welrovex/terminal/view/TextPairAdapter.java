package com.welrovex.terminal.view;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.Attribute;

import java.util.List;

public class TextPairAdapter extends BaseAdapter {
	private final List<Attribute> attributes;
	private final int resourceId;

	public TextPairAdapter(List<Attribute> attributes, int resourceId) {
		this.attributes = attributes;
		this.resourceId = resourceId;
	}

	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		return attributes.size();
	}

	/**
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * @param position
	 *            Position of the item whose data we want within the adapter's
	 *            data set.
	 * @return The data at the specified position.
	 */
	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		return (position < attributes.size() ? attributes.get(position) : null);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ContentHolder ch;

		// Out-of-range positions return convertView unchanged, which may be null.
		if (position < getCount()) {
			String left = attributes.get(position).getName();
			SpannableString right = SpannableString.valueOf(attributes.get(position).getValue());
			if (right.length() > 0) {
				ForegroundColorSpan span;
				// Values starting with '-' get the bg_na_button colour, all others bg_head; empty
				// values get no span.
				if (right.charAt(0) == '-') {
					span = new ForegroundColorSpan(parent.getResources().getColor(R.color.bg_na_button));
				} else {
					span = new ForegroundColorSpan(parent.getResources().getColor(R.color.bg_head));
				}
				right.setSpan(span, 0, right.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it. We only inflate a new View when the
			// convertView supplied by ListView is null.
			if (convertView == null) {
				ch = new ContentHolder();

				// Inflate a new view hierarchy from the specified xml resource.
				view = LayoutInflater.from(parent.getContext()).inflate(resourceId, null);

				// Set up the ViewHolder.
				ch.left = (TextView)view.findViewById(R.id.tv_left);
				ch.right = (TextView)view.findViewById(R.id.tv_right);

				// Cache the ViewHolder object inside the fresh view.
				view.setTag(ch);
			} else {
				// View is being recycled, retrieve the ViewHolder object from
				// the tag.
				ch = (ContentHolder)view.getTag();
			}
			ch.left.setText(left);
			ch.right.setText(right);
		}
		return view;
	}

	static class ContentHolder {
		TextView left;
		TextView right;
	}
}
