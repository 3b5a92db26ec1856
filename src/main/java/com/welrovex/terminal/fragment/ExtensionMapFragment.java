/*
 * Shows realty objects as clustered markers on a map and reloads them through a content service
 * once the user stops moving the camera or changes the deal or category button. onCreateView
 * builds the layout, configures clustering and listeners, and restores the saved search choices.
 * startLoad arms a 500 ms timer that calls performLoadingMarkers once cameraChangeTime is at least
 * one second old; that method builds a request URL holding the visible region and starts the
 * service on the UI thread. invalidateMarkers redraws the map from the list last passed to
 * setMarkersList, updates the count text and moves the camera. noRegisterChangeTime lets the
 * camera move caused by opening an info window pass without starting a reload, and button choices
 * sit in a preferences editor until onPause commits them.
 */
package com.welrovex.terminal.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.holder.ListHolder;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the user interface of a map showing realty objects
 */
public class ExtensionMapFragment extends SupportMapFragment {
    /**
     * Link to parent object
     */
    private EMLSActivity parent;

    /**
     * Element that displays the map that is formed at the time of creation and manipulation with a fragment
     */
    private GoogleMap map;

    /**
     * Flag indicating whether info windows above markers are disabled
     */
    private boolean infoWindowDisabled;

    /**
     * The flag instructing not to register a DateTime update.
     */
    private boolean noRegisterChangeTime;

    /**
     * Stores the time of the last camera change on the map.
     */
    private volatile long cameraChangeTime = 0;

    /**
     * Display objects
     */
    private ListHolder markers;

    /**
     * Descriptor categories address
     */
    private FieldsDescriptor descriptor;

    /**
     * Screen width and height
     */
    private int mapWidth, mapHeight;

    /**
     * Timer timed loader markers
     */
    private Timer timer;

    /**
     * Manipulation of data loading. If this flag is raised, the timer checks every 0.5 s whether the camera
     * has moved.
     */
    private volatile boolean loadingRegime;

    /**
     * Switches the deal type
     */
    private Button dial_B;

    /**
     * Switches the object category
     */
    private Button category_B;

    /**
     * Text information about the number of objects displayed
     */
    private TextView info_TV;

    /**
     * Status meaning that Google Maps is not installed
     */
    public static final int GOOGLE_MAP_NOT_INSTALLED = -1;

    /**
     * The status of services map
     */
    private int servicesStatus;

    /**
     * Buffer for the visible map area sent with the request
     */
    private final StringBuffer geo = new StringBuffer();

    /**
     * Deal types and object types by key.
     */
    private Map<String, String> dialTypes, objectTypes;

    /**
     * Saver, for saving / loading search criteria
     */
    private SharedPreferences.Editor prefEditor;

    /**
     * With the help of callback is monitored when you finish zooming if the zoom then significantly reduces
     */
    GoogleMap.CancelableCallback bigZoomCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            // Runs after the animation started by moveCameraToObserve ends. Fitting bounds around
            // one marker, or markers very close together, can zoom in very far, so anything above
            // 17.1 is animated back to zoom 17.
            if (map.getCameraPosition().zoom > 17.1) {
                CameraUpdate zoomBack = CameraUpdateFactory.zoomTo(17);
                map.animateCamera(zoomBack);
            }
        }

        @Override
        public void onCancel() {
        }

    };

    /**
     * Builds custom information windows above the markers.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        private View marker_V;
        private TextView cluster_TV;
        private TextView address_TV;
        private TextView info_TV;
        private ImageView photo_IV;
        private ElGreco.Container loader;
        private Bitmap broken;

        @Override
        public View getInfoWindow(final Marker marker) {
            // Returning null keeps the map's default window frame and makes it call
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            // Opening a window moves the camera to show it. With the flag raised, the next
            // onCameraChange only clears the flag and does not stamp cameraChangeTime, so tapping
            // a marker does not start a reload.
            noRegisterChangeTime = true;
            View result;
            if (marker.isCluster()) {
                // The views are built once and reused for every window. The map draws the returned
                // view as a static image, which is why a photo that arrives later needs
                // showInfoWindow again.
                if (cluster_TV == null) {
                    cluster_TV = new TextView(parent);
                    cluster_TV.setTextColor(Color.BLACK);
                    cluster_TV.setGravity(Gravity.CENTER);
                }
                cluster_TV.setText("Несколько объектов\nПосмотреть все");
                result = cluster_TV;
            } else {
                if (marker_V == null) {
                    marker_V = LayoutInflater.from(parent).inflate(R.layout.view_map_marker, null);
                    address_TV = (TextView) marker_V.findViewById(R.id.tv_map_marker_address);
                    info_TV = (TextView) marker_V.findViewById(R.id.tv_map_marker_info);
                    photo_IV = (ImageView) marker_V.findViewById(R.id.iv_map_marker_photo);
                    // The broken bitmap replaces a photo that failed to load; load_photo is handed
                    // to the loader as the temporary image shown while loading.
                    broken = BitmapFactory.decodeResource(parent.getResources(), R.drawable.broken_small);
                    loader = ElGreco.withContainer();
                    loader.setTmp(BitmapFactory.decodeResource(parent.getResources(), R.drawable.load_photo));
                }
                // addMarker attaches the RealtyObject with setData, which is what this cast relies
                // on.
                final RealtyObject r = (RealtyObject) marker.getData();
                if (r.hasPhoto()) {
                    photo_IV.setVisibility(View.VISIBLE);
                    // Posting defers the callback setup and the load request until getInfoContents
                    // has returned its view.
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is replaced each time a window opens, so it always
                            // refers to the marker whose window was opened last.
                            loader.setCallback(new ElGreco.Callback() {
                                @Override
                                public void onImageSets(Bitmap result, ImageView holder, String urlTag) {
                                    // Results delivered on the UI thread are not handled here;
                                    // only results from another thread lead to the broken image or
                                    // a redraw.
                                    if (!parent.isUIThread()) {
                                        if (result == null) {
                                            // The broken image is set only while the holder's tag
                                            // still equals the URL passed back, so a failure for
                                            // an earlier marker's photo does not overwrite a newer
                                            // one.
                                            if (urlTag.equals(holder.getTag()))
                                                holder.setImageBitmap(broken);
                                        } else {
                                            parent.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Redraws only if the window is still open; this
                                                    // avoids reopening a window the user has closed.
                                                    // The redraw moves no camera, so the skip flag is
                                                    // left as it was before it.
                                                    if (marker.isInfoWindowShown()) {
                                                        boolean noRegister = noRegisterChangeTime;
                                                        marker.showInfoWindow();
                                                        noRegisterChangeTime = noRegister;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            // Only the first photo of the object is shown in the window.
                            loader.obtain(r.photos.get(0), photo_IV);
                        }
                    });
                } else {
                    // Without photos the image view is hidden, and its image is still set to the
                    // small logo.
                    photo_IV.setVisibility(View.GONE);
                    photo_IV.setImageDrawable(parent.getResources().getDrawable(R.drawable.logo_small_2));
                }
                // The address comes from forMap, falling back to attributesShort. The first line
                // is the category description looked up by the id base in the named descriptor.
                String address = r.forMap.get("_address");
                if (address == null) address = r.attributesShort.get("_address");
                address = descriptor.getDescription(r.id.getBase()) + '\n' + address;
                address_TV.setText(address);
                StringBuilder infoBuilder;
                // Two layouts: when forMap has _price, there are three lines (price and two map
                // info values); otherwise there is one "key: value" line for each attributesShort
                // entry whose key does not start with an underscore.
                if (r.forMap.containsKey("_price")) {
                    infoBuilder = new StringBuilder("цена: " + r.forMap.get("_price"));
                    infoBuilder.append('\n').append(r.forMap.get("_map_info_1"));
                    infoBuilder.append('\n').append(r.forMap.get("_map_info_2"));
                } else {
                    infoBuilder = new StringBuilder();
                    for (Map.Entry<String, String> e : r.attributesShort.entrySet()) {
                        if (e.getKey().startsWith("_")) continue;
                        infoBuilder.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
                    }
                    // Drops the trailing newline. For example, entries rooms=2 and area=40 give
                    // "rooms: 2\narea: 40".
                    if (infoBuilder.length() > 0)
                        infoBuilder.delete(infoBuilder.length() - 1, infoBuilder.length());
                }
                info_TV.setText(infoBuilder);
                result = marker_V;
            }
            return result;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an EMLSActivity, or this cast throws.
        parent = (EMLSActivity) getActivity();
        servicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent);
        Easy.logD("Play services status:", servicesStatus);
        View v;
        // When Play services are not available, a bare View is returned and map and the other
        // fields set below stay null; checkMapStatusAndShowMessageIfNotAvailable reports that
        // case.
        if (servicesStatus != ConnectionResult.SUCCESS) {
            v = new View(parent);
        } else {
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_map, null);
            v = ll;
            dial_B = (Button) ll.findViewById(R.id.b_map_dial);
            category_B = (Button) ll.findViewById(R.id.b_map_category);
            info_TV = (TextView) ll.findViewById(R.id.tv_map_info);
            View mapView = super.onCreateView(inflater, container, savedInstanceState);
            RelativeLayout rl = (RelativeLayout) ll.findViewById(R.id.rl_map_base);
            // Inserted at index 0, the map is the first child of the RelativeLayout and is drawn
            // under the buttons and info text from the layout.
            rl.addView(mapView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // getExtendedMap may return null, and then an empty view is returned as well.
            map = getExtendedMap();
            if (map == null) {
                v = new View(parent);
            } else {
                // Clustering groups two or more nearby markers into one cluster marker with size
                // setting 96. addMarkersDynamically lets the library add markers as they come into
                // view instead of all at once.
                ClusteringSettings settings = new ClusteringSettings();
                settings.enabled(true);
                settings.minMarkersCount(2);
                settings.addMarkersDynamically(true);
                settings.clusterSize(96);
                map.setClustering(settings);
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the click, so no info window opens and the
                        // camera stays put; false keeps the default behaviour of showing the
                        // window.
                        return infoWindowDisabled;
                    }
                });
                map.setInfoWindowAdapter(infoWindowAdapter);
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        //The content for a single-subject context and for properties clusters
                        List<RealtyObject> objects;
                        // A cluster opens all of its objects; a single marker opens only its own.
                        // The list always starts at index 0.
                        if (marker.isCluster()) {
                            List<Marker> markers = marker.getMarkers();
                            objects = new ArrayList<RealtyObject>(markers.size());
                            for (Marker m : markers)
                                objects.add((RealtyObject) m.getData());
                        } else {
                            objects = new ArrayList<RealtyObject>(1);
                            RealtyObject ro = (RealtyObject) marker.getData();
                            objects.add(ro);
                        }
                        Bundle b = new Bundle();
                        b.putBoolean("show_list", true);
                        b.putInt("index", 0);
                        b.putParcelableArray("ids", Utils.getIds(objects));
                        parent.goTo(RealtyViewActivity.class, b);
                    }
                });
                // The named descriptor gives the category labels used as window and marker titles.
                // category_descriptor below gives the texts of the category button.
                descriptor = new FieldsDescriptor(getResources().openRawResource(R.raw.category_descriptor_named), ":", false);
                DisplayMetrics metrics = new DisplayMetrics();
                parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mapWidth = metrics.widthPixels;
                // The header height is subtracted from the display height. These sizes are passed
                // to newLatLngBounds in moveCameraToObserve as the map area.
                mapHeight = metrics.heightPixels - (int) parent.getResources().getDimension(R.dimen.h_head);
                dialTypes = new HashMap<String, String>(2);
                dialTypes.put("sale", "Продажа");
                dialTypes.put("rent", "Аренда");
                // The category button cycles through this map in its iteration order. Removing
                // rent and foreign keeps the button from ever reaching them.
                objectTypes = new FieldsDescriptor(parent.getResources().openRawResource(R.raw.category_descriptor), ":", false);
                objectTypes.remove("rent");
                objectTypes.remove("foreign");
                /** Loading the save and information, if it available. */
                SharedPreferences pref = parent.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Context.MODE_PRIVATE);
                prefEditor = pref.edit();
                String dialType = pref.getString("search_dial_type", null);
                String objectType = pref.getString("search_object_type", null);
                // A saved foreign category is discarded, so the defaults below are used instead.
                if ("foreign".equals(objectType)) objectType = null;
                // Both saved values are needed; if either is missing, both buttons fall back to
                // sale and flats. Restored keys are used as they are, and a key missing from the
                // maps gives null text.
                if (objectType == null || dialType == null) {
                    dial_B.setText("Продажа");
                    dial_B.setTag("sale");
                    category_B.setText("Квартир");
                    category_B.setTag("flats");
                } else {
                    dial_B.setTag(dialType);
                    dial_B.setText(dialTypes.get(dialType));
                    category_B.setTag(objectType);
                    category_B.setText(objectTypes.get(objectType));
                }
                dial_B.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentDialType = (String) dial_B.getTag();
                        String newDialType;
                        // Toggles between the two deal types: rent becomes sale, and anything
                        // else, including a null tag, becomes rent.
                        if ("rent".equals(currentDialType)) {
                            newDialType = "sale";
                        } else {
                            newDialType = "rent";
                            // The category new is skipped under rent (see the category cycle), so
                            // switching to rent while on new moves the category to flats.
                            if (String.valueOf(category_B.getTag()).equals("new")) {
                                category_B.setTag("flats");
                                category_B.setText(objectTypes.get("flats"));
                            }
                        }
                        dial_B.setTag(newDialType);
                        dial_B.setText(dialTypes.get(newDialType));
                        // Only written to the editor; onPause commits it.
                        prefEditor.putString("search_dial_type", newDialType);
                        // Stamping the time makes the timer reload within about one to one and a
                        // half seconds, the same path as a camera move.
                        cameraChangeTime = System.currentTimeMillis();
                    }
                });
                category_B.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentObjectType = (String) category_B.getTag();
                        // Finds the current key and takes the entry after it, skipping new under
                        // rent. For example, with order flats, new, rooms and deal rent, flats is
                        // followed by rooms. A current key that is last, or is not found at all,
                        // wraps to the first entry.
                        Map.Entry<String, String> first = null, current = null, next = null;
                        Iterator<Map.Entry<String, String>> it = objectTypes.entrySet().iterator();
                        /** Take an object whose value is the next to the current. */
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            if (first == null) first = entry;
                            if (entry.getKey().equals(currentObjectType)) {
                                current = entry;
                                if (it.hasNext()) {
                                    next = it.next();
                                    if (String.valueOf(dial_B.getTag()).equals("rent") && next.getKey().equals("new")) {
                                        next = it.hasNext() ? it.next() : null;
                                    }
                                }
                                break;
                            }
                        }
                        if (current == null) {
                            current = first;
                        } else if (next == null) {
                            current = first;
                        } else {
                            current = next;
                        }
                        category_B.setTag(current.getKey());
                        category_B.setText(current.getValue());
                        // Stored in the editor until onPause commits it; the time stamp below
                        // starts a reload as the deal button does.
                        prefEditor.putString("search_object_type", current.getKey());
                        cameraChangeTime = System.currentTimeMillis();
                    }
                });
                // A marquee TextView only scrolls while it is selected.
                info_TV.setSelected(true);
                // An empty holder lets invalidateMarkers run before any data arrives and show a
                // zero count.
                markers = new ListHolder(Collections.<RealtyObject>emptyList(), 0);
            }
        }
        return v;
    }

    /**
     * Sets the objects to display
     * @param holder Object contains data to display
     */
    public void setMarkersList(ListHolder holder) {
        // Only stores the holder; the map is redrawn from it by invalidateMarkers.
        markers = holder;
    }

    /**
     * Terminates the upload
     */
    public void stopLoad() {
        // With the flag cleared, timer ticks stop loading even though the timer keeps running, and
        // moveCameraToObserve may move the camera again.
        loadingRegime = false;
        dial_B.setVisibility(View.GONE);
        category_B.setVisibility(View.GONE);
    }

    /**
     * Launches periodic data update on the properties of the map.
     */
    public void startLoad() {
        info_TV.setText(R.string.be_loading);
        // With no markers, the camera is moved to the markers' bounds or the default view while
        // loadingRegime is still false; the listener set below reports that move and so leads to
        // the first load. Otherwise the map is cleared and the time stamped directly, so a reload
        // follows about a second later.
        if (map.getMarkers().isEmpty()) {
            moveCameraToObserve();
        } else {
            map.clear();
            noRegisterChangeTime = false;
            cameraChangeTime = System.currentTimeMillis();
        }
        loadingRegime = true;
        dial_B.setVisibility(View.VISIBLE);
        category_B.setVisibility(View.VISIBLE);
        if (map != null) {
            // Periodically check whether the camera has settled and reload the markers. A timer
            // left by an earlier call is cancelled, so only one task checks the camera.
            if (timer != null) timer.cancel();
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (loadingRegime) {
                        // Debounce: if the camera stopped at 10.0 s, the tick at 10.5 s sees only
                        // 500 ms and waits, and the tick at 11.0 s loads. A value of 0 means no
                        // reload is pending.
                        if (cameraChangeTime != 0 && System.currentTimeMillis() - cameraChangeTime >= 1000) {
                            performLoadingMarkers();
                        }
                    }
                }
            };
            // The first check runs after 500 ms and then every 500 ms on the timer's own thread,
            // which is why the shared fields are volatile and performLoadingMarkers posts its work
            // to the UI thread.
            timer.schedule(task, 500, 500);
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The flag swallows exactly one camera change and then clears itself.
                    if (noRegisterChangeTime) {
                        noRegisterChangeTime = false;
                    } else {
                        cameraChangeTime = System.currentTimeMillis();
                    }
                }
            });
        }
    }

    /**
     * Run the download content
     */
    private void performLoadingMarkers() {
        // Cleared first so the following ticks do not start a second request for the same
        // position; a camera move meanwhile sets it again.
        cameraChangeTime = 0;
        Easy.logD("Загружаю маркеры");
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                info_TV.setText(R.string.be_loading);
                // Starts the loading indicator in the parent's header before the request is sent.
                parent.head.startLoading();
                Intent service = new Intent(parent, ContentService.class);
                service.putExtra("part", "map");
                service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
                service.putExtra("save", false);
                String currentDialType = String.valueOf(dial_B.getTag());
                String currentObjectType = (String) category_B.getTag();
                String subName;
                // The path is rent for any rented category except commercial and foreign, and the
                // category key otherwise. For example, rent with rooms gives "v1.1/rent/", sale
                // with flats gives "v1.1/flats/", and rent with commercial gives
                // "v1.1/commercial/".
                if ("rent".equals(currentDialType) && !"commercial".equals(currentObjectType)
                        && !"foreign".equals(currentObjectType)) {
                    subName = currentDialType;
                } else {
                    subName = currentObjectType;
                }
                RequestExecutor.URLBuilder url = RequestExecutor.buildUrl("v1.1/" + subName + '/');
                // Under rent, the category is passed as a type parameter: flats 2, rooms 1,
                // country 5. Other categories get no type.
                if ("rent".equals(dial_B.getTag())) {
                    String objectType = String.valueOf(category_B.getTag());
                    if ("flats".equals(objectType)) {
                        url.addParams("type", "2");
                    } else if ("rooms".equals(objectType)) {
                        url.addParams("type", "1");
                    } else if ("country".equals(objectType)) {
                        url.addParams("type", "5");
                    }
                }
                if ("commercial".equals(subName)) {
                    // Commercial requests carry the deal as a price parameter: a for rent, s for
                    // sale.
                    url.addParams("price", "rent".equals(currentDialType) ? "a" : "s");
                }
                // Read on the UI thread inside this runnable, since the map's projection is read
                // there.
                final LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                // The shared buffer is cleared before each request. It then holds "lat;lng" pairs
                // separated by semicolons for the corners NE, NW, SW and SE, then NE again to
                // close the ring: five points, ten numbers.
                geo.delete(0, geo.length());
                geo.append(latLngBounds.northeast.latitude).append(';').append(latLngBounds.northeast.longitude).append(';');
                geo.append(latLngBounds.northeast.latitude).append(';').append(latLngBounds.southwest.longitude).append(';');
                geo.append(latLngBounds.southwest.latitude).append(';').append(latLngBounds.southwest.longitude).append(';');
                geo.append(latLngBounds.southwest.latitude).append(';').append(latLngBounds.northeast.longitude).append(';');
                geo.append(latLngBounds.northeast.latitude).append(';').append(latLngBounds.northeast.longitude);
                url.addParams("place", "map");
                url.addParams("geo", geo);
                url.addParams("map", 1);
                Easy.logD("Map area url:", url.getParams());
                service.putExtra("url", url.toString());
                parent.startService(service);
            }
        });
    }

    /**
     * Add an object on the map
     * @param ro The object to be added to the map
     * @return Whether the object has a location and was added
     */
    private boolean addMarker(RealtyObject ro) {
        boolean status;
        // Objects without a location are skipped and reported with false.
        if (!ro.isLocationAvailable()) {
            status = false;
        } else {
            MarkerOptions mo = new MarkerOptions();
            LatLng ll = new LatLng(ro.latitude, ro.longitude);
            mo.position(ll);
            // Title and snippet are set only while info windows are enabled, using the same
            // category description and address fallback as the window adapter.
            if (!infoWindowDisabled) {
                mo.title(descriptor.getDescription(ro.id.getBase()));
                String snippet = ro.forMap.get("_address");
                if (snippet == null) {
                    snippet = ro.attributesShort.get("_address");
                }
                mo.snippet(snippet);
            }
            // The attached object is what the info window adapter and the window click listener
            // read back.
            map.addMarker(mo).setData(ro);
            status = true;
        }
        return status;
    }

    /**
     * Resets the map objects loaded It is understood that objects are already indicated in the backplane shared data.
     */
    public void invalidateMarkers() {
        // Removes every marker before rebuilding the map from the current holder.
        map.clear();
        boolean markerStatus = true;
        int counter = 0;
        for (RealtyObject r : markers.objects) {
            // Custom objects are counted but not drawn. The count then becomes the number of
            // objects that are not custom.
            if (r.isCustom()) {
                counter++;
            } else {
                // Uses &= rather than &&, so addMarker runs for every object, and the status turns
                // false if any object lacks a location.
                markerStatus &= addMarker(r);
            }
        }
        // Does nothing while loadingRegime is raised, so during periodic loading the camera stays
        // where the user left it.
        moveCameraToObserve();
        counter = markers.objects.size() - counter;
        // With 10 objects, 2 of them custom, and total 50, the text is "Показано 8 объектов из 50.
        // …". When total is 0 or equals the count, only the count is shown.
        if (markers.total == 0 || markers.total == counter) {
            info_TV.setText(objectsString("" + counter));
        } else {
            info_TV.setText("Показано " + objectsString("" + counter) + " из " + markers.total
                    + ". Увеличте масштаб");
        }
        if (!markerStatus) parent.showToast(R.string.not_all_of_object_has_location);
    }

    /**
     * Sets the view of the card using the geography of St. Petersburg For cases when the map is not initialized up
     * to the objects (for example, when requesting a card at a disadvantage)
     * @return Camera position
     */
    private CameraUpdate getSaintPetersburg() {
        // Fixed fallback view at zoom about 8.9, used when there are no markers to frame.
        CameraPosition cmSPb = new CameraPosition(new LatLng(59.92177090843699, 30.342320501804352), 8.914928f, 0, 0);
        return CameraUpdateFactory.newCameraPosition(cmSPb);
    }

    /**
     * Moves maps for the presentation of all objects This is swapping the camera to the center of the metric
     * edges adjacent markers.
     */
    public void moveCameraToObserve() {
        if (!loadingRegime) {
            List<Marker> list = map.getMarkers();
            if (!list.isEmpty()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : list) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds latLngBounds = builder.build();
                // Frames all markers with 80 px padding inside the stored map size. Passing
                // explicit sizes lets this work before the map view has been laid out, and
                // bigZoomCallback limits the resulting zoom.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, mapWidth, mapHeight, 80);
                map.animateCamera(cu, bigZoomCallback);
            } else {
                CameraUpdate spbUpdate = getSaintPetersburg();
                map.animateCamera(spbUpdate);
            }
        }
    }

    /**
     * Matching the count value to a grammatically correct string
     * @param countString The value string
     * @return According residual string
     */
    private String objectsString(String countString) {
        String result;
        // Numbers ending in 11..14 always take the plural genitive form
        boolean teens = countString.length() > 1 && countString.charAt(countString.length() - 2) == '1';
        switch (teens ? '0' : countString.charAt(countString.length() - 1)) {
            case '1':
                result = " объект";
                break;
            case '2':
            case '3':
            case '4':
                result = " объекта";
                break;
            default:
                result = " объектов";
        }
        return countString + result;
    }

    /**
     * Disables the information window for the map extension objects
     */
    public void setInfoWindowDisabled() {
        // Nothing here clears the flag again. It makes marker clicks skip the info window and
        // omits titles on markers added afterwards.
        infoWindowDisabled = true;
    }

    /**
     * Check is there an ability to work with a map On the basis of this code makes a decision whether to show the map
     * or warning
     * @return Whether there is the fact that the card is available for use
     */
    public boolean checkMapStatusAndShowMessageIfNotAvailable() {
        boolean mapStatus = true;
        // A non-null map counts as available. When Play services report success but the map is
        // still null, the check falls back to whether the Maps app is installed.
        if (map == null) {
            switch (servicesStatus == ConnectionResult.SUCCESS ? getGoogleMapsStatus() : servicesStatus) {
                case ConnectionResult.SUCCESS:
                    break;
                case ConnectionResult.SERVICE_MISSING:
                // A missing or outdated Play services install gets a message in which the word
                // ссылке from the resource text opens the services' store page.
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    String string = getString(R.string.update_play_services);
                    SpannableString ss = new SpannableString(string);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Uri market = Uri.parse("market://details?id=com.google.android.gms");
                            Intent intent = new Intent(Intent.ACTION_VIEW, market);
                            startActivity(intent);
                        }
                    };
                    int indexOf = string.indexOf("ссылке");
                    ss.setSpan(clickableSpan, indexOf, indexOf + "ссылке".length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    parent.showMessage(ss);
                    mapStatus = false;
                    break;
                // Returned by getGoogleMapsStatus; the clickable part runs from "Google Play" to
                // the end of the text and opens the Maps app's store page.
                case GOOGLE_MAP_NOT_INSTALLED:
                    string = getString(R.string.install_google_maps);
                    ss = new SpannableString(string);
                    clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Uri market = Uri.parse("market://details?id=com.google.android.apps.maps");
                            Intent intent = new Intent(Intent.ACTION_VIEW, market);
                            startActivity(intent);
                        }
                    };
                    int index = string.indexOf("Google Play");
                    ss.setSpan(clickableSpan, index, string.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    parent.showMessage(ss);
                    mapStatus = false;
                    break;
                default:
                    // Any other status gets a plain message without a link.
                    parent.showMessage(R.string.play_services_not_available);
                    mapStatus = false;
            }
        }
        return mapStatus;
    }

    /**
     * Includes or shuts off my location for maps
     * @param enable TRUE enables, FALSE disables my location
     */
    public void enableLocation(boolean enable) {
        // Does nothing when the map was never created.
        if (map != null) {
            map.setMyLocationEnabled(enable);
            Easy.logD("Enable map location:", enable);
        }
    }

    /**
     * Determines whether there is a possibility of a map on the device, if not, you can prompt the user to visit
     * Google Play
     * @return By what error map may not appear or map services and related errors are ok.
     */
    private int getGoogleMapsStatus() {
        // Returns ConnectionResult.SUCCESS when the Maps app is found.
        int state = ConnectionResult.SUCCESS;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which is mapped to GOOGLE_MAP_NOT_INSTALLED.
            parent.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
        } catch (PackageManager.NameNotFoundException e) {
            state = GOOGLE_MAP_NOT_INSTALLED;
        }
        return state;
    }

    @Override
    public void onPause() {
        // Writes the deal and category choices stored by the button listeners; the editor is null
        // when the map was never set up.
        if (prefEditor != null) prefEditor.commit();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The camera check ends with the fragment; its timer thread would otherwise hold it.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

}
