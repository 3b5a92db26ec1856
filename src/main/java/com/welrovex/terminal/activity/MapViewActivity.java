/*
 * Shows a single marker, built from the "lat" and "lon" extras, in an ExtensionMapFragment with
 * info windows disabled. The fragment is attached in init, and the marker is added in onPostCreate
 * once the map is confirmed to be available.
 */
package com.welrovex.terminal.activity;

import android.os.Bundle;

import com.welrovex.terminal.R;
import com.welrovex.terminal.fragment.ExtensionMapFragment;
import com.welrovex.terminal.holder.ListHolder;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;

import java.util.ArrayList;
import java.util.List;

public class MapViewActivity extends EMLSActivity
{
	ExtensionMapFragment mapFragment;
	
	@Override
	protected void init()
	{
		setContentView(R.layout.activity_map_view);
		
		mapFragment = new ExtensionMapFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_map_view_container, mapFragment).commit();
		
		mapFragment.setInfoWindowDisabled();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if(mapFragment.checkMapStatusAndShowMessageIfNotAvailable())
		{
			RealtyObject object = new RealtyObject();
			// The screen is left only when both extras are missing. If just one is present, the
			// other coordinate defaults to 0.0.
			if(!getIntent().hasExtra("lat") && !getIntent().hasExtra("lon"))
			{
				showToast("Нет информации о местоположении");
				onBackPressed();
				return;
			}
			object.latitude = getIntent().getDoubleExtra("lat", 0.0);
			object.longitude = getIntent().getDoubleExtra("lon", 0.0);
			List<RealtyObject> list = new ArrayList<>(1);
			list.add(object);
			// A one-element list holds the single marker, and invalidateMarkers then draws it.
			mapFragment.setMarkersList(new ListHolder(list, 1));
            mapFragment.invalidateMarkers();
			mapFragment.setInfoWindowDisabled();
		}
	}
}
