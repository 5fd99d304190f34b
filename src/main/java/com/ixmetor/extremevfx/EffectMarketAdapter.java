package com.ixmetor.extremevfx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.widget.ProgressWatcher;

/**
 * Custom adapter for the effects in market
 */
class EffectMarketAdapter extends BaseAdapter {

    final EffectMarketActivity activity;
    private final LayoutInflater inflater;

    public EffectMarketAdapter(EffectMarketActivity parent, Context context) {
        /*
         * Cache the layout inflater to be used when creating individual view items
         */
        activity = parent;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        /*
         * Number of EffectItem instances
         */
        return activity.effects.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself instead of the item; callers use it as an index into
        // activity.effects.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        /*
         * A ViewHolder keeps references to children views to avoid unnecessary calls
         * to findViewById() on each row.
         */
        if (convertView == null) {
            // Inflated with a null parent, so layout params from the row XML root are not applied.
            convertView = inflater.inflate(R.layout.effect_market_items, null);

            /*
             * Creates a ViewHolder and store references to the children views
             */
            viewHolder = new ViewHolder(activity);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
            // The thumbnail is fixed to the same size that ImageDownloadTask samples toward.
            viewHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(activity.thumbWidth, activity.thumbHeight));
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.imgDnPg);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.effect_name);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.effect_type);
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.effect_price);
            viewHolder.watcher = new ProgressWatcher();

            convertView.setTag(viewHolder);

        } else {
            /*
             * Get the ViewHolder back to get fast access to the TextViews.
             */
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still be wired to another item's editor; resetting the bar and
        // removing the watcher from every editor starts every row from a neutral state.
        viewHolder.progressBar.setIndeterminate(true);
        viewHolder.watcher.setProgressBar(null);
        for (EffectItem effect : activity.effects) {
            effect.progressText.removeTextChangedListener(viewHolder.watcher);
        }

        // Guards against the adapter being asked for a position after the list has shrunk.
        if (position < activity.effects.size()) {

            if (activity.effects.get(position).thumbnail != null) {
                // With the thumbnail ready, the watcher stays detached from the editors above, so
                // later progress text no longer drives the hidden bar.
                viewHolder.thumbnail.setImageBitmap(activity.effects.get(position).thumbnail);
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (activity.effects.get(position).downloadState == 1){
                /*
                 * Download in progress: show a determinate progress bar
                 */
                viewHolder.thumbnail.setImageBitmap(null);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setIndeterminate(false);

                /*
                 * Attach this row's watcher to the item's progress text so it drives this row's progress bar
                 */
                viewHolder.watcher.setProgressBar(viewHolder.progressBar);
                // The watcher is removed from every editor above, so it follows this item alone.
                activity.effects.get(position).progressText.addTextChangedListener(viewHolder.watcher);
            } else {
                /*
                 * Image not ready to be downloaded yet. Show loading
                 */
                viewHolder.thumbnail.setImageBitmap(null);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setIndeterminate(true);
            }

            viewHolder.nameView.setText(activity.effects.get(position).label);
            // Only the exact type "paid" shows the paid label.
            if (activity.effects.get(position).type.equals("paid")) {
                viewHolder.typeView.setText(R.string.paid);
            } else {
                viewHolder.typeView.setText(R.string.free);
            }
            // The price is a float, so 2 displays as "$2.0".
            viewHolder.priceView.setText("$" + activity.effects.get(position).price);
        } else {
            /*
             *  Remove the thumbnail image and clear the texts
             */
            viewHolder.thumbnail.setImageBitmap(null);

            viewHolder.nameView.setText("");
            viewHolder.typeView.setText("");
            viewHolder.priceView.setText("");

        }

        return convertView;
    }

}
