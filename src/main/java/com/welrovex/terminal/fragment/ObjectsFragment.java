/*
 * Shows the objects of a ListHolder in a ListView, with a text filter over address and station, an
 * empty-state panel, a last-update line and a footer that asks for more objects. onCreateView
 * wires the views and listeners, setNewList installs a holder behind a fresh adapter, and
 * invalidate refreshes the current one. More objects are requested either when scrolling reaches
 * the last data row or when an upward drag past the list end stretches the footer indicator to
 * screen width. Both paths call list.listener.onLoadMore, and both are blocked while the shared
 * filtering flag is set.
 */
package com.welrovex.terminal.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.holder.ListHolder;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.view.RealtyListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ObjectsFragment extends Fragment {

    /**
     * Kept across view recreation: a holder passed in before the views exist is only stored, then
     * applied from onCreateView.
     */
    private ListHolder list;
    /**
     * Adapter over the full list; filtered adapters are never stored here, which is how an empty
     * filter gets back to the full list.
     */
    private RealtyListAdapter realtyListAdapter;

    private EMLSActivity parent;
    private EditText filter_ET;
    private ListView objects_LV;
    private TextView updateInfo_TV;
    private TextView footerInfo_TV;
    private View footer_V;

    private ImageView emptyList_IV;
    private TextView emptyList_TV;
    private View emptyList_V;
    /**
     * True while the filter text is non-empty; it suppresses both load-more paths because they
     * would page the unfiltered list.
     */
    private boolean filtering;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout base_LL = (LinearLayout) inflater.inflate(R.layout.fragment_objects, null);

        parent = (EMLSActivity) getActivity();
        filter_ET = (EditText) base_LL.findViewById(R.id.et_objectlist_filter);
        emptyList_V = base_LL.findViewById(R.id.rl_objects_empty);
        emptyList_IV = (ImageView) base_LL.findViewById(R.id.iv_objects_empty);
        emptyList_TV = (TextView) base_LL.findViewById(R.id.tv_main_empty_list);
        updateInfo_TV = (TextView) base_LL.findViewById(R.id.tv_objects_information);

        objects_LV = (ListView) base_LL.findViewById(R.id.lv_objects_objects);

        // The footer is added before any adapter is set; ListView before API 19 only accepts
        // footers added that way.
        footer_V = LayoutInflater.from(parent).inflate(R.layout.view_footer_pull_to_load, null);

        footerInfo_TV = (TextView) footer_V.findViewById(R.id.tv_footer_info);
        objects_LV.addFooterView(footer_V);
        objects_LV.setItemsCanFocus(true);
        filter_ET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed and lowercased so it matches the lowercased fields compared in filter.
                filter(s.toString().trim().toLowerCase());
            }
        });

        filter_ET.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    parent.closeKeyBoard(filter_ET);
                    // Returning true consumes Enter so the field only hides the keyboard.
                    return true;
                }
                return false;
            }
        });

        objects_LV.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Previous visible positions, so each edge fires once on arrival instead of on every
            // onScroll callback.
            int lastFirst = 0;
            int lastLast = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (realtyListAdapter != null) {
                    // The adapter is flagged as scrolling only during a fling; any other state
                    // clears the flag and refreshes the rows.
                    if (scrollState == SCROLL_STATE_FLING) {
                        realtyListAdapter.scrolling(true);
                    } else {
                        realtyListAdapter.scrolling(false);
                        realtyListAdapter.notifyDataSetChangedNotRecompile();

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (realtyListAdapter != null) {
                    final int first = objects_LV.getFirstVisiblePosition();
                    final int last = objects_LV.getLastVisiblePosition();

                    // Uses the full adapter's count, not the footer-wrapped one. With 20 objects,
                    // last moving from 18 to 19 gives true; staying at 19 gives false.
                    boolean endScrolled = last + 1 == realtyListAdapter.getCount() && last != lastLast;

                    // && binds first, so this is (reached top just now) or endScrolled.
                    if (first == 0 && first != lastFirst || endScrolled) {
                        realtyListAdapter.scrolling(false);
                        // Posted so the refresh runs after the current scroll callback has
                        // finished.
                        objects_LV.post(new Runnable() {
                            @Override
                            public void run() {
                                realtyListAdapter.notifyDataSetChangedNotRecompile();
                            }
                        });
                    }

                    if (endScrolled && !filtering && list.needLoad()) {
                        list.listener.onLoadMore(list);
                        footerInfo_TV.setText(R.string.be_loading);
                    }
                    lastFirst = first;
                    lastLast = last;
                }
            }
        });
        // With no holder yet an empty one is created; otherwise the stored holder is applied now
        // that the views exist.
        if (list == null) {
            list = new ListHolder(null, 0);
        } else {
            setNewList(list);
        }

        // Needs footer_V and a non-null list, so it runs after both are set.
        setOnLoadMoreListener();
        Easy.logD(getClass().getSimpleName(), "initialised");
        return base_LL;
    }

    public void setNewList(ListHolder list) {
        this.list = list;
        // Before the fragment is added there are no views, so only the holder is stored.
        if (isAdded()) {
            // Fires filter("") synchronously, clearing filtering and setting the old adapter,
            // which is replaced a few lines below.
            filter_ET.setText("");
            updateInfo_TV.setText(getString(R.string.last_update) + list.lastUpdate);
            realtyListAdapter = new RealtyListAdapter(list.objects, "", list.spanned, parent);
            if (list.itemClick != null)
                realtyListAdapter.setOnItemClickListener(list.itemClick);
            objects_LV.setAdapter(realtyListAdapter);
            // Shown only when the holder allows filtering and has more than five objects: 6 shows
            // it, 5 hides it.
            filter_ET.setVisibility(list.filtering && list.objects.size() > 5 ? View.VISIBLE : View.GONE);
            invalidateListInfo();
            objects_LV.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.attributes_appear));
            footerInfo_TV.setText(list.needLoad() ? parent.getString(R.string.pull_up_to_load) : parent.getString(R.string.all_objects_number) + list.objects.size());
            footerInfo_TV.setVisibility(list.objects.size() > 5 ? View.VISIBLE : View.GONE);
        }
    }

    // Pulling up past the list end stretches the footer indicator; at screen width more objects are loaded
    private void setOnLoadMoreListener() {
        // The screen width becomes the drag length at which a load is triggered.
        DisplayMetrics dm = new DisplayMetrics();
        parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;

        final View line = footer_V.findViewById(R.id.iv_footer_indicator);

        objects_LV.setOnTouchListener(new View.OnTouchListener() {
            // Y where the drag was armed at the list end; started marks the arming and params
            // caches the indicator's layout.
            float start = 0;
            boolean started;
            ViewGroup.LayoutParams params;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!filtering) {
                    if (list.needLoad()) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            // getAdapter() here is the footer-wrapped adapter, so with 20 objects
                            // the count is 21 and this holds when position 20, the footer, is
                            // visible.
                            if (objects_LV.getLastVisiblePosition() == objects_LV.getAdapter().getCount() - 1)
                                if (!started) {
                                    started = true;
                                    start = event.getY();
                                } else {
                                    if (event.getY() < start) {
                                        if (params == null)
                                            params = line.getLayoutParams();
                                        // The indicator grows at twice the upward drag: on a
                                        // 1080-pixel screen, dragging 540 pixels up reaches the
                                        // threshold.
                                        params.width = (int) (start - event.getY()) * 2;
                                        line.setLayoutParams(params);
                                        if (params.width >= screenWidth) {
                                            list.listener.onLoadMore(list);
                                            footerInfo_TV.setText(R.string.be_loading);
                                            // Collapsing and disarming means each further load
                                            // needs a fresh drag.
                                            params.width = 0;
                                            line.setLayoutParams(params);
                                            started = false;
                                        }
                                    }
                                }
                        } else {
                            // Any non-move action, such as down, up or cancel, disarms the gesture
                            // and collapses the indicator.
                            started = false;
                            if (params == null)
                                params = line.getLayoutParams();
                            params.width = 0;
                            line.setLayoutParams(params);
                        }
                    }
                }
                // Never consumes the touch, so the ListView still scrolls normally.
                return false;
            }
        });
    }

    private void filter(String text) {
        // Empty text restores the full adapter and the unfiltered footer state.
        if (text.equals("")) {
            objects_LV.setAdapter(realtyListAdapter);
            if (list != null) {
                footerInfo_TV.setText(list.needLoad() ? parent.getString(R.string.pull_up_to_load) : getString(R.string.all_objects_number) + list.objects.size());
                footerInfo_TV.setVisibility(list.objects.size() > 5 ? View.VISIBLE : View.GONE);
                filtering = false;
            }
        } else {
            filtering = true;

            // An object matches if its lowercased "_address" or "_station" entry contains the
            // text; "park" matches an address "Park Lane 5".
            final List<RealtyObject> old = list.objects;
            if (old != null) {
                List<RealtyObject> matched = new ArrayList<>(old.size());
                for (RealtyObject object : old) {
                    String address = object.attributesShort.get("_address");
                    String station = object.attributesShort.get("_station");
                    if (address != null && address.toLowerCase().contains(text)
                            || station != null && station.toLowerCase().contains(text)) {
                        matched.add(object);
                    }
                }
                // A new adapter is built on each change with the matches and the text;
                // realtyListAdapter stays untouched.
                objects_LV.setAdapter(new RealtyListAdapter(matched, text, list.spanned, parent));
                // While filtering the footer is always shown, with the match count or a no-objects
                // message.
                footerInfo_TV.setVisibility(View.VISIBLE);
                footerInfo_TV.setText(matched.isEmpty() ? getString(R.string.no_objects) : getString(R.string.all_objects_number) + matched.size());
            }
        }
    }

    /**
     * emptyList_TV is set only in onCreateView, so nothing happens before the views exist; the
     * holder's state supplies the message and an optional image.
     */
    public void invalidateListInfo() {
        if (emptyList_TV != null) {
            emptyList_V.setVisibility(list.emptyViewVisibility() ? View.VISIBLE : View.GONE);
            ListHolder.InfoState state = list.getState();
            if (state != null) {
                emptyList_TV.setText(state.info);
                if (state.image == null) {
                    emptyList_IV.setVisibility(View.GONE);
                } else {
                    emptyList_IV.setVisibility(View.VISIBLE);
                    emptyList_IV.setImageDrawable(state.image);
                }
            }
        }
    }

    /**
     * A non-null value is also saved into the holder so setNewList shows it again later; null only
     * hides the line.
     */
    public void lastUpdateShowing(String info) {
        if (info != null) {
            updateInfo_TV.setVisibility(View.VISIBLE);
            updateInfo_TV.setText(info);
            list.lastUpdate = info;
        } else {
            updateInfo_TV.setVisibility(View.GONE);
        }
    }

    public void invalidate(boolean scrollToTop) {
        invalidate();
        if (scrollToTop) {
            // Position 0 jumps back to the first row after the refresh.
            objects_LV.setSelection(0);
        }
    }

    public void invalidate() {
        // Skips the refresh once the fragment is detached or the activity is finishing.
        if ((!isAdded() || isDetached()) || (parent != null && parent.isFinishing())) {
            Easy.logD("Invalidate after detaching");
            return;
        }

        if (realtyListAdapter != null) {
            // A full notify here, unlike the scroll paths, which use
            // notifyDataSetChangedNotRecompile.
            realtyListAdapter.notifyDataSetChanged();
        }
        invalidateListInfo();
        // Same views-created check as invalidateListInfo before touching the filter field and
        // footer.
        if (emptyList_TV != null) {
            filter_ET.setVisibility(list.filtering && list.objects.size() > 5 ? View.VISIBLE : View.GONE);
            footerInfo_TV.setText(list.needLoad() ? getString(R.string.pull_up_to_load) : getString(R.string.all_objects_number) + list.objects.size());
            footerInfo_TV.setVisibility(list.objects.size() > 5 ? View.VISIBLE : View.GONE);
        }

    }

    public ListHolder getList() {
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume so changes made while paused are shown.
        invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Easy.logD("Fragment change configuration");
        // Rebuilds the adapter, footer and filter for the new configuration, which also clears any
        // filter text.
        setNewList(list);
    }

    /**
     * Callback on the holder's listener used by both load-more paths; it receives the same holder
     * whose objects are shown.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(ListHolder list);
    }
}
