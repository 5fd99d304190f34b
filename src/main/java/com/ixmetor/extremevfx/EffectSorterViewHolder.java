package com.ixmetor.extremevfx;

import android.widget.TextView;

/**
 * View-holder for each row of the effect order list
 */
class EffectSorterViewHolder {

    final VideoDetailActivity activity;

    TextView itemPosition;
    TextView text;

    /**
     * Holds a row's two text views so they need not be looked up again.
     */
    EffectSorterViewHolder(VideoDetailActivity parent) {
        activity = parent;
    }
}
