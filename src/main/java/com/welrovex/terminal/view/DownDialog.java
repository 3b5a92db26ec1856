/*
 * Builds a borderless popup, anchored to the top of the window, that stacks text items in a
 * vertical LinearLayout with one-pixel grey lines between them. Callers create it with offsets,
 * add each entry through addElement, then call show, which replays a slide-in animation on the
 * item container each time. Tapping an item dismisses the dialog before running that item's
 * listener, and a touch outside cancels it.
 */
package com.welrovex.terminal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Dropdown menu
 */
public class DownDialog extends Dialog {
    /**
     * Keyed by row text and read by the ListView click handler.
     */
    private final Map<String, View.OnClickListener> listeners;
    Animation animation;
    private LinearLayout base_LL;
    /**
     * Stays true until the first element is added, so no divider comes before the first item.
     */
    private boolean first = true;

    /**
     * y is the vertical offset from the top; an x of 0 anchors the popup to the right edge, and
     * any other x anchors it left and shifts it right by x pixels.
     */
    public DownDialog(Context context, int y, int x) {
        super(context, android.R.style.Theme_Panel);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        // Example: x = 0 gives TOP|RIGHT with no horizontal offset, while x = 120 gives TOP|LEFT
        // at 120 px.
        if (x == 0) {
            params.gravity |= Gravity.RIGHT;
        } else {
            params.gravity |= Gravity.LEFT;
            params.x = x;
        }
        params.y = y;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_context);

        base_LL = (LinearLayout) findViewById(R.id.ll_down_dialog_base);
        listeners = new HashMap<String, View.OnClickListener>(2);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_down_dialog);
        ListView lv = (ListView) findViewById(R.id.lv_dialog_down);
        lv.setAdapter(adapter);
        // The tapped row's text selects the listener; a text with no entry is ignored.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String label = ((TextView) view).getText().toString();
                View.OnClickListener click = listeners.get(label);
                if (click != null) {
                    click.onClick(view);
                }
            }
        });
    }

    public void addElement(final String label, final View.OnClickListener listener) {
        TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_down_dialog, null);
        // Every item is as tall as the head bar dimension and fills the dialog's width.
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.h_head)));
        tv.setText(label);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it is already closing when the listener runs;
                // a null listener only closes it.
                DownDialog.this.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        // With three items the container ends up as item, divider, item, divider, item.
        if (!first) {
            ImageView div = new ImageView(getContext());
            div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            div.setBackgroundColor(Color.rgb(150, 150, 150));
            base_LL.addView(div);
        } else {
            first = false;
        }

        base_LL.addView(tv);
    }

    /**
     * Measures each adapter row with unspecified constraints, reusing one view as convertView, and
     * returns the largest width; an empty adapter gives 0.
     */
    private static int getWidestView(Context context, Adapter adapter) {
        int maxWidth = 0;
        View view = null;
        FrameLayout fakeParent = new FrameLayout(context);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            view = adapter.getView(i, view, fakeParent);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    @Override
    public void show() {
        super.show();
        // Loaded once and reused across shows.
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.down_dialog_show);
        }
        // startAnimation resets the start time, so a finished animation plays again on each show.
        base_LL.startAnimation(animation);
    }
}
