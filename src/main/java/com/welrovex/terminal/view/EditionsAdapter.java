/*
 * Renders a caller-owned list of editions as list rows, each either a category header or an
 * edition entry. getView reuses recycled rows through a ContentHolder tag and sets the visibility
 * of both row parts on every call, so a recycled view never keeps the previous row's layout. For
 * entries it builds a subtitle and an optional comment. It then shows either a price tinted
 * against Storage.balance() or an edit/stopped status taken from the edition's first history
 * value. clear empties the very list the caller passed in and invalidates the adapter.
 */
package com.welrovex.terminal.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.Edition;
import com.welrovex.terminal.util.Storage;

import java.util.List;

public class EditionsAdapter extends BaseAdapter {
    private final List<Edition> editions;

    public EditionsAdapter(final List<Edition> data) {
        editions = data;
    }

    @Override
    public int getCount() {
        return editions.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes past the end return null instead of throwing.
        return i >= editions.size() ? null : editions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        // Positions past the end return the recycled view unchanged, which may be null.
        if (pos >= getCount()) {
            return view;
        }

        Edition item = editions.get(pos);
        ContentHolder holder;

        if (convertView == null) {
            holder = new ContentHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edition, null);
            holder.content = view.findViewById(R.id.rl_edition_item_content);
            holder.divider = view.findViewById(R.id.ll_edition_item_divider);
            holder.edit = view.findViewById(R.id.iv_editions_edit);
            holder.category = (TextView) view.findViewById(R.id.tv_editionlist_category);
            holder.name = (TextView) view.findViewById(R.id.tv_editionlist_name);
            holder.subName = (TextView) view.findViewById(R.id.tv_editionlist_subname);
            holder.price = (TextView) view.findViewById(R.id.tv_editionlist_price);
            holder.interval = (TextView) view.findViewById(R.id.tv_editionslist_interval);
            holder.comment = (TextView) view.findViewById(R.id.tv_editionlist_comment);

            view.setTag(holder);
        } else {
            holder = (ContentHolder) view.getTag();
        }
        // Header rows hide the entry content and show only the uppercased category name.
        if (item.cat == Edition.DIVIDER) {
            holder.content.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.category.setTypeface((Typeface) Storage.get("myriadPro"));
            holder.category.setText(item.name.toUpperCase());
            // Setting a click listener makes the header clickable, so taps on it are consumed and
            // do nothing.
            holder.category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);
            holder.name.setText(item.name);

            // Example: subtype "Basic" with no module gives "Basic " and the line is shown; when
            // both are null the result is "" and the line is hidden.
            String subName = (item.subtype__name == null ? "" : item.subtype__name + " ") + (item.modul__name == null ? "" : item.modul__name);
            if (subName.length() == 0) {
                holder.subName.setVisibility(View.GONE);
            } else {
                holder.subName.setVisibility(View.VISIBLE);
                holder.subName.setText(subName);
            }

            if (item.history__comment != null && !item.history__comment.equals("")) {
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(item.history__comment);
            } else {
                holder.comment.setVisibility(View.GONE);
            }

            // The price is shown when the edition has a with__date or no history; otherwise the
            // row shows the edit icon and a status. historyValues must not be null here.
            if (item.with__date != null || item.historyValues.isEmpty()) {
                holder.edit.setVisibility(View.GONE);

                String period = "";
                Float price = 0f;

                // Without a known balance or a price, both price fields are blanked.
                if (Storage.balance() != null && item.price != null) {
                    try {
                        // An unparseable price leaves 0, which only affects the colour below,
                        // because the raw price string is what gets displayed.
                        price = Float.valueOf(item.price);
                    } catch (Exception e) {
                    }

                    int days = 0;
                    try {
                        // A missing or unparseable day count stays 0 and falls through to the
                        // default suffix.
                        days = Integer.parseInt(item.day);
                    } catch (Exception e) {
                    }

                    // 1, 7 and 30 days select the per-day, per-week and per-month suffixes; for
                    // example "7" yields " руб/неделя", while 14 gives plain " руб".
                    switch (days) {
                        case 1:
                            period = " руб/день";
                            break;
                        case 7:
                            period = " руб/неделя";
                            break;
                        case 30:
                            period = " руб/месяц";
                            break;
                        default:
                            period = " руб";
                    }

                    holder.price.setText(item.price);
                    holder.interval.setText(period);

                    // Example: a price of 150 against a balance of 100 uses t_payments; a price of
                    // 100 or less uses bg_na_button.
                    int color = price > Storage.balance() ? R.color.t_payments : R.color.bg_na_button;
                    holder.price.setTextColor(parent.getResources().getColor(color));
                    holder.interval.setTextColor(parent.getResources().getColor(color));
                } else {
                    holder.price.setText("");
                    holder.interval.setText("");
                }
            } else {
                // Only the first history value decides: a state of exactly "active" shows the edit
                // label, and anything else shows stopped.
                boolean active = "active".equals(item.historyValues.get(0).state);

                holder.price.setText("");
                holder.edit.setVisibility(View.VISIBLE);
                if (active) {
                    holder.interval.setText(parent.getContext().getString(R.string.edit));
                } else {
                    holder.interval.setText(parent.getContext().getString(R.string.stopped));
                }
                holder.interval.setTextColor(parent.getResources().getColor(R.color.t_payments));
            }
        }

        return view;
    }

    /**
     * Clear adapter`s data
     */
    public void clear() {
        // This is the list given to the constructor, so the caller's list is emptied too.
        editions.clear();
        notifyDataSetInvalidated();
    }

    static class ContentHolder {
        View content;
        View divider;
        View edit;
        TextView category;
        TextView name;
        TextView subName;
        TextView price;
        TextView interval;
        TextView comment;
    }
}
