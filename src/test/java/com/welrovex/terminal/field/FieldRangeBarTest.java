package com.welrovex.terminal.field;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.terminal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The range a user drags on the bar goes into the search request; a thumb at its end sends nothing for its side.
 * A clustered field shows the clusters a caller names without changing the caller's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FieldRangeBarTest {

    @Test
    public void draggedRangeIsSentAndAThumbBackAtItsEndDropsItsSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FieldRangeBar field = new FieldRangeBar(activity, "price", "Цена", 0, 100);
        field.setUnits("т.р.");
        // A 1000 px exact width gives the bar a real width, so touch x-coordinates map onto the
        // 0..100 range.
        field.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        field.layout(0, 0, field.getMeasuredWidth(), field.getMeasuredHeight());
        View bar = ((ViewGroup) field.findViewById(R.id.fl_rangebar_container)).getChildAt(0);
        TextView info = (TextView) field.findViewById(R.id.tv_rangebar_information);
        // Positions scale to the range: width / 2 lands on 50.
        int width = bar.getWidth();

        // Both thumbs at their ends: nothing is sent and the label reads "Любая".
        assertEquals("[]", pairs(field));
        assertEquals("Любая", info.getText().toString());

        // The max thumb from the right end to the middle of the bar.
        drag(bar, width - 1, width / 2f);
        assertEquals("[pricemax=50]", pairs(field));
        assertEquals(" до 50 т.р.", info.getText().toString());

        // The min thumb from the left end onto the max thumb; then the top one (the max) back to its end.
        drag(bar, 0, width / 2f);
        assertEquals("[pricemin=50, pricemax=50]", pairs(field));
        // The thumbs overlap at the middle; the drag takes the top one, the max, and back at its
        // end it drops pricemax.
        drag(bar, width / 2f, width);
        assertEquals("[pricemin=50]", pairs(field));
        assertEquals("от 50 т.р.", info.getText().toString());
    }

    @Test
    public void clusteredFieldLeavesTheCallersKeyListAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Map<String, String>> clusters = new HashMap<>();
        clusters.put("1", new LinkedHashMap<>(Map.of("Невский пр.", "21")));
        clusters.put("2", new LinkedHashMap<>(Map.of("Садовая ул.", "1")));
        FieldClusteredMultiSelection street = new FieldClusteredMultiSelection(activity, "street", "Улица", clusters, "");
        List<String> districts = new ArrayList<>(List.of("1")); // the district field's choice
        street.setClusters(districts);
        street.setCluster("2");
        // Neither call may add "2" to, or otherwise change, the caller's list.
        assertEquals(List.of("1"), districts);
    }

    /**
     * Down, one move halfway, then up at the target, 50 ms apart; y = 10 keeps the touch on the
     * bar.
     */
    private static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /**
     * Renders the values as a list of name=value, e.g. "[pricemin=50, pricemax=50]".
     */
    private static String pairs(Field field) {
        List<String> result = new ArrayList<>();
        for (NameValuePair p : field.getAllValues()) result.add(p.getName() + "=" + p.getValue());
        return result.toString();
    }
}
