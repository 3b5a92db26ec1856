/*
 * Contract for fields whose items come from named key-value clusters: store a cluster, switch the
 * shown one, and reach the view's Context.
 */
package com.welrovex.terminal.field;

import android.content.Context;

import java.util.Map;

public interface Clustered {

    void addCluster(String category, Map<String, String> data);

    void setCluster(String category);

    Context getContext();
}
