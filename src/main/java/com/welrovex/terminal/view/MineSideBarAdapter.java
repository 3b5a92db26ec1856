/*
 * Fills a side-bar list from a list of row descriptors. Each descriptor is either a section
 * header, shown as a name with a divider, or an item, shown with an icon, a label, a count and an
 * archive text. getView inflates a row layout once, caches its child views in a holder stored as
 * the view's tag, and then switches visibility according to the row kind. For the balance item,
 * the count is always replaced with a value read from Storage.
 */
package com.welrovex.terminal.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.util.Storage;

import java.util.List;

public class MineSideBarAdapter extends BaseAdapter {

    /**
     * The caller's list is stored as given. Changes made to it show after the next redraw, and
     * duplicate shares the same list.
     */
    private final List<AdapterCat> categories;

    /**
     * Describes one row. The single-String constructor and the String-and-int constructor make
     * headers. The other constructors make items, whose label comes from header or, when header is
     * null, from code used as a string resource id.
     */
    public static class AdapterCat {
        public int icon;
        public String category, header, count, archive;
        public AdapterCat cat;
        public int code;
        public Runnable action;
        /**
         * True only for rows built by the header constructors, and it cannot change afterwards.
         */
        private boolean isCat;

        public AdapterCat(String headerCategory) {
            this(headerCategory, 0);
        }

        public AdapterCat(String headerCategory, int code) {
            this.header = headerCategory;
            this.code = code;
            isCat = true;
        }

        public AdapterCat(int code, int icon) {
            this.code = code;
            this.icon = icon;
        }

        public AdapterCat(String header, int resId, Runnable action) {
            this.header = header;
            this.action = action;
            this.icon = resId;
        }

        /**
         * An item created with a parent descriptor in cat is drawn without an icon.
         */
        public AdapterCat(String header, AdapterCat ofCat, String category) {
            this.header = header;
            this.cat = ofCat;
            this.category = category;
        }

        public boolean isCat() {
            return isCat;
        }
    }

    private static class ContentHolder {
        ImageView icon;
        TextView  label, catName, count, archive;
        View divider;
    }

    public MineSideBarAdapter(List<AdapterCat> categories) {
        this.categories = categories;
    }

    /**
     * The new adapter shares the same descriptor list, so changes through either one affect both.
     */
    public MineSideBarAdapter duplicate() {
        return new MineSideBarAdapter(categories);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final AdapterCat currCat = categories.get(i);
        final ContentHolder holder;
        // The layout is inflated only when no view is recycled, and the children found here are
        // cached in the tag so reused rows skip the lookups.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mine_side, null);

            holder = new ContentHolder();
            holder.icon = (ImageView)view.findViewById(R.id.iv_main_side_ico);
            holder.label = (TextView)view.findViewById(R.id.tv_main_side_name);
            // The typeface is fetched from Storage under a fixed key and cast, so whatever is
            // stored there must be a Typeface.
            holder.label.setTypeface((Typeface)Storage.get("myriadPro"));
            // The label and icon are made non-focusable so that focus goes to the row itself.
            holder.label.setFocusable(false);
            holder.icon.setFocusable(false);
            holder.catName = (TextView)view.findViewById(R.id.tv_side_cat_name);
            holder.count = (TextView)view.findViewById(R.id.tv_main_side_count);
            holder.archive = (TextView)view.findViewById(R.id.tv_main_side_archive);
            holder.divider = view.findViewById(R.id.iv_side_divider);
            holder.catName.setTypeface((Typeface)Storage.get("myriadPro"));
            holder.count.setTypeface((Typeface)Storage.get("myriadPro"));
            view.setTag(holder);
        } else {
            holder = (ContentHolder)view.getTag();
        }
        // Both branches set the visibility of all six child views, because a recycled view may
        // still hold the other kind's layout.
        if (currCat.isCat()) {
            holder.catName.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);
            holder.archive.setVisibility(View.GONE);
            holder.catName.setText(currCat.header);
        } else {
            holder.catName.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.count.setVisibility(View.VISIBLE);
            holder.archive.setVisibility(View.VISIBLE);

            // With no parent descriptor, a nonzero icon id loads that drawable and 0 clears it.
            // With a parent descriptor, the icon is always cleared.
            if (currCat.cat == null) holder.icon.setImageDrawable(currCat.icon!=0? viewGroup.getResources().getDrawable(currCat.icon) : null);
            else holder.icon.setImageDrawable(null);

            holder.label.setText(currCat.header == null? viewGroup.getContext().getString(currCat.code) : currCat.header);
            holder.count.setText(currCat.count);
            holder.archive.setText(currCat.archive);

            // The balance item's count is overwritten from Storage on every bind, replacing any
            // count set on the descriptor.
            if (currCat.code == R.string.balance) {
                holder.count.setText(Storage.balanceString());
            }
        }
        return view;
    }
}
