// Stand-in for Android Maps Extensions' com.androidmapsextensions.SupportMapFragment: a support-v4 Fragment whose
// view is the map stand-in's plain view (com.androidmapsextensions.GoogleMap).
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    public GoogleMap getExtendedMap() {
        return map;
    }
}
