package com.welrovex.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/** An agent's steps on own objects: the card from the cabinet list, taps by text, returning results. */
abstract class ObjectJobs extends AgentJobs {

    /** Opens the cabinet list of the category and the card of the object with that address. */
    Activity card(String category, String headline) throws Exception {
        drawer(category);
        return card(headline);
    }

    /** Opens the card of the object with that address from the list on screen. */
    Activity card(String headline) throws Exception {
        click(main.findViewById(R.id.lv_objects_objects), headline);
        Activity card = host.follow(main);
        work();
        host.advance(300); // the card lays itself out 200 ms after it opens
        return card;
    }

    /** Taps the view showing that text (the nearest one that takes taps). */
    void click(View root, String text) {
        View view = find(root, text);
        // Climbs from the matched text to the nearest ancestor with a click listener. If no shown
        // view holds the text, or no ancestor takes taps, this throws a NullPointerException.
        while (view != null && !view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        work();
    }

    private static View find(View root, String text) {
        // Hidden subtrees are skipped, so text in an invisible view is never tapped.
        if (!root.isShown())
            return null;
        // A substring match. The first hit in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the list's row holding that item. */
    void tapItem(ListView list, Object item) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == item)
                list.performItemClick(null, i, 0);
        work();
    }

    /** The finished screen's result goes to the one that started it, which comes back to the front. */
    void returned(Activity finished, Activity caller) {
        // The result is handed over before going back, so the caller already has it when it
        // returns to the front.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        host.back();
        work();
    }
}
