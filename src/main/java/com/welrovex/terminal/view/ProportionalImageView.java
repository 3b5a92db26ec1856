package com.welrovex.terminal.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView whose height is its width times the proportion; proportion 0 measures as a plain
 * ImageView.
 */
public class ProportionalImageView extends ImageView {

    private double proportion;

    public ProportionalImageView(Context context) {
        super(context);
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure runs first, so the width follows the usual rules and only the height is
        // replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (proportion > 0) {
            int width = getMeasuredWidth();
            // Worked example: width 400 with proportion 0.75 gives height 300, whatever the height
            // spec allows.
            setMeasuredDimension(width, (int) (width * proportion));
        }
    }
}
