package com.ixmetor.extremevfx;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmetor.extremevfx.widget.ProgressWatcher;

/**
 * View-holder object for each item in list-view
 */
class ViewHolder {

    /**
     * Kept only as a reference to the parent activity; the view fields are filled by the adapter.
     */
    final EffectMarketActivity activity;

    TextView nameView;
    TextView priceView;
    TextView typeView;
    ImageView thumbnail;
    ProgressBar progressBar;
    /**
     * One watcher per row, which the adapter moves between items as the row is recycled.
     */
    ProgressWatcher watcher;

    /**
     *
     * @param parent : parent activity instance
     */
    ViewHolder(EffectMarketActivity parent) {
        activity = parent;
    }
    
}
