// Stand-in for Android Maps Extensions' com.androidmapsextensions.ClusteringSettings: whether markers near each
// other on screen are taken as one cluster, from how many, and how near (px).
package com.androidmapsextensions;

public class ClusteringSettings {
    boolean enabled;
    int minMarkersCount;
    double clusterSize;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings minMarkersCount(int minMarkersCount) {
        this.minMarkersCount = minMarkersCount;
        return this;
    }

    /** Adding only the markers in view is a rendering matter; the stand-in renders nothing. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }
}
