/*
 * Presents the entries of a map as a spinner or list: each row shows an entry's key as text, while
 * callers look positions up by key or by value. The constructor copies the map's entries into a
 * list, sorting them by the string form of each key when asked. invalidate rebuilds that list from
 * the map, so changes to the map show only after it runs. A key declared as the "nothing" string
 * is moved to the top of the list.
 */
package com.welrovex.terminal.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MapAdapter<V> extends BaseAdapter implements SpinnerAdapter {

    /**
     * Kept so that invalidate can rebuild the entry list from the map's current contents.
     */
    private final Map<? extends CharSequence,V> source;
    private final List<Entry> entries;
    private final int resId;
    private final boolean sorted;
    private String nothingString;
    private int dropDownViewId;
    /**
     * Set only when sorted is true, and used only in that case.
     */
    private Comparator<Entry> defaultComparator;

    /**
     * Builds a one-row adapter whose only key and value are the same text, left unsorted.
     */
    public static MapAdapter singleString(CharSequence string, int textViewResId) {
        Map<CharSequence,CharSequence> singleMap = new HashMap<>(1);
        singleMap.put(string, string);
        return new MapAdapter<>(singleMap, false, textViewResId);
    }

    public MapAdapter(Map<? extends CharSequence,V> source, boolean sorted, int textViewResId) {
        resId = textViewResId;
        this.sorted = sorted;
        this.source = source;

        dropDownViewId = android.R.layout.simple_dropdown_item_1line;
        this.entries = new ArrayList<Entry>(source.size());
        // Compares keys by their toString results, so the order is case-sensitive: "Zed" comes
        // before "apple".
        if (sorted) defaultComparator = new Comparator<Entry>() {
            @Override
            public int compare(Entry entry, Entry other) {
                return entry.getKey().toString().compareTo(other.getKey().toString());
            }
        };

        invalidate();
    }

    /**
     * Only moves a matching row to the top and notifies; the rest of the order is not rebuilt. A
     * null argument fails at toString.
     */
    public void declareNothingString(CharSequence nothingString) {
        this.nothingString = nothingString.toString();
        setNothingToTop();
        notifyDataSetChanged();
    }

    /**
     * Runs the steps in order: refill from the map, then sort, then move the "nothing" row so
     * sorting cannot push it back down.
     */
    public void invalidate() {
        entries.clear();
        entries.addAll(source.entrySet());
        if (sorted) Collections.sort(entries, defaultComparator);
        setNothingToTop();
    }

    private void setNothingToTop() {
        if (nothingString != null) {
            // The loop stops before index 0, because a match there is already on top. Only one
            // match is moved. Example: with sorted keys a, b, none and nothing string "none", the
            // match is found at index 2 and moved, giving none, a, b.
            for (int i = entries.size()-1; i > 0; i--) {
                Entry entry = entries.get(i);
                if (entry.getKey().toString().equals(nothingString)) {
                    entries.remove(entry);
                    entries.add(0,entry);
                    break;
                }
            }
        }
    }

    /**
     * Compares with the key's equals, so a lookup must use a key of the same kind as the map's
     * keys. Returns -1 when nothing matches.
     */
    public int getIndex(Object key) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.getKey().equals(key)) return i;
        }
        return -1;
    }

    /**
     * Compares each stored value with the argument using the stored value's equals. Returns -1
     * when nothing matches.
     */
    public int getIndexByValue(CharSequence value) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.getValue().equals(value)) return i;
        }
        return -1;
    }

    public void setDropDownViewResource(int dropDownViewId) {
        this.dropDownViewId = dropDownViewId;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        CharSequence key = (CharSequence)entries.get(position).getKey();
        TextView textView;
        // A recycled view is reused as it is, and only its text is replaced.
        if (view == null) textView = (TextView)LayoutInflater.from(parent.getContext()).inflate(dropDownViewId, null);
        else textView = (TextView)view;
        textView.setText(key);
        return textView;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // The list is rebuilt before observers are told, so they read the new rows.
        invalidate();
        super.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return entries.get(i).getKey();
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so the same entry can get a different id after a rebuild.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CharSequence key = (CharSequence)entries.get(position).getKey();
        TextView textView;
        if (view == null) textView = (TextView)LayoutInflater.from(parent.getContext()).inflate(resId, null);
        else textView = (TextView)view;
        textView.setText(key);
        return textView;
    }

}
