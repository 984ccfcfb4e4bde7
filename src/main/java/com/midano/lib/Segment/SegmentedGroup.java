package com.midano.lib.Segment;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Segmented radio group of the start screen (Windows/Mac selection).
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {
    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
