/*
 * Wraps ViewPager touch handling so that an IllegalArgumentException thrown by either touch method
 * is logged instead of propagating to the caller.
 */
package com.welrovex.terminal.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BugFixedViewPager extends ViewPager {

    public BugFixedViewPager(Context context) {
        super(context);
    }

    public BugFixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Defaults to true, so an event whose handling threw is reported as consumed.
        boolean result = true;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Easy.logE("ViewPager bug intercepted");
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also defaults to true, so an intercept that threw claims the gesture for the pager
        // instead of passing it on to the children.
        boolean result = true;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Easy.logE("ViewPager bug intercepted");
        }
        return result;
    }
}
