package com.taltator.reddot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress maps onto the range given to setRange.
 */
public class FloatSeekBar extends SeekBar {

    private double min;
    private double max;

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getValue() {
        // Linear: progress 25 of max 100 on range 0..2 gives 0.5. Before setRange it is always 0.
        return min + (max - min) * getProgress() / getMax();
    }
}
