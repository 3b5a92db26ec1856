package com.welrovex.terminal.field;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Multi selection field whose items are taken from one or more named clusters.
 */
public class FieldClusteredMultiSelection extends FieldMultiSelection implements Clustered {

    private Map<String, Map<String, String>> clusters; // items by cluster key
    private List<String> category; // keys of the clusters currently shown
    private List<String> externalSelected;
    private List<String> externalSelectedValues;

    /**
     * @param clusters pass here NULL to have the list empty, and lately add clusters
     */
    public FieldClusteredMultiSelection(Context context, String name, String label,
                                        Map<String, Map<String, String>> clusters, String initialCluster) {
        // Items start as null here, and setCluster below fills them.
        super(context, name, label, null);
        if (clusters == null) {
            this.clusters = new HashMap<>(0);
        } else {
            this.clusters = clusters;
        }
        category = new LinkedList<>();
        setCluster(initialCluster);
    }

    @Override
    public void addCluster(String key, Map<String, String> items) {
        clusters.put(key, items);
        // Rebuilds only once every currently shown cluster key is present.
        if (clusters.keySet().containsAll(category)) {
            setClusters(category);
        }
    }

    @Override
    public void setCluster(String cluster) {
        category.clear();
        // An empty cluster name leaves nothing shown but still clears the items.
        if (!"".equals(cluster)) {
            category.add(cluster);
        }
        Map<String, String> itms = clusters.get(cluster);
        items.clear();
        if (itms != null) {
            items.putAll(itms);
        }
        createDialog();
        updateSelectedItems();
    }

    /**
     * @param keys of clusters
     */
    public void setClusters(List<String> keys) {
        // The keys are copied, so setCluster clearing the shown-key list leaves the caller's list
        // alone.
        category = new LinkedList<>(keys);
        items = new LinkedHashMap<>();
        for (String category : keys) {
            Map<String, String> itms = clusters.get(category);
            if (itms != null) {
                items.putAll(itms);
            }
        }
        createDialog();
        updateSelectedItems();
    }

    private void updateSelectedItems() {
        if (!items.isEmpty()) {
            if (externalSelected != null && !externalSelected.isEmpty()) {
                // Re-applies the selection made outside, because rebuilding the items loses it.
                super.setSelectedItems(externalSelected);
            }
            if (externalSelectedValues != null && !externalSelectedValues.isEmpty()) {
                super.setSelectedItemsByValues(externalSelectedValues);
            }
            touch();
        }
    }

    @Override
    public void setSelectedItems(List<String> items) {
        // Saved so the selection survives a later cluster change.
        externalSelected = items;
        super.setSelectedItems(items);
    }

    @Override
    public void setSelectedItemsByValues(List<String/*values*/> values) {
        externalSelectedValues = values;
        super.setSelectedItemsByValues(values);
    }
}
