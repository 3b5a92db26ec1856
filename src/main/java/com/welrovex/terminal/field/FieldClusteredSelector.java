/*
 * A selector whose item list is swapped by cluster key. Clusters can arrive after construction.
 * The last selection by key or by value is remembered and applied again each time the list is
 * rebuilt for a cluster.
 */
package com.welrovex.terminal.field;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FieldClusteredSelector extends FieldSelector implements Clustered {

    private Map<String, Map<String, String>> clusters;
    private String selected;
    private String externalSelection;
    private String externalSelectionValue;

    public FieldClusteredSelector(Context context,
                                  String name,
                                  String label,
                                  Map<String, String> items,
                                  String selected) {
        super(context, name, label, items, selected);
        clusters = new HashMap<>();
        this.selected = selected;
        // Until setCluster is called, the current cluster is "", so addCluster refreshes the view
        // only for the key "".
        cluster = "";
    }

    private String cluster;

    @Override
    public void addCluster(String key, Map<String, String> items) {
        clusters.put(key, items);
        // A cluster stored under the shown key rebuilds the list at once. Clusters for other keys
        // are only stored until setCluster picks them.
        if (cluster.equals(key)) { // update view with current cluster
            setCluster(cluster);
        }
    }

    @Override
    public void setCluster(String cluster) {
        this.cluster = cluster;
        // selected is the constructor's initial selection and is never changed here. A key with no
        // stored cluster passes null to createAndSetItems.
        createAndSetItems(clusters.get(cluster), selected);
        // Selections made before the cluster's items existed are applied again here on every
        // rebuild. The super calls are used so the remembered values are not overwritten.
        if (externalSelection != null) {
            super.setSelection(externalSelection);
        }
        if (externalSelectionValue != null) {
            super.setSelectionByValue(externalSelectionValue);
        }
        touch();
    }

    @Override
    public void setSelection(String key) {
        // Stored so that the next setCluster applies this key again after the items are replaced.
        externalSelection = key;
        super.setSelection(key);
    }

    @Override
    public void setSelectionByValue(String value) {
        externalSelectionValue = value;
        super.setSelectionByValue(value);
    }
}
