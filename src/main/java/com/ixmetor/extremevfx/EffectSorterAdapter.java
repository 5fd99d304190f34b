/*
 * Lists the app-wide effectBuilders held in MainApp for the video detail screen. Adding or
 * removing through this adapter changes that shared list directly. Each row shows its one-based
 * position and the effect label. The label is followed by (LOOP) for looping effects, or by the
 * trim start time otherwise. Rows are recycled, with a view holder stored as each row's tag.
 */
package com.ixmetor.extremevfx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmetor.extremevfx.helper.EffectBuilder;

class EffectSorterAdapter extends BaseAdapter {

    //~ Fields ----------------------------------------------------------------

	final VideoDetailActivity activity;
    private final LayoutInflater inflater;

    //~ Constructors ----------------------------------------------------------

    public EffectSorterAdapter(
        VideoDetailActivity activity, Context context)
    {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    //~ Methods ---------------------------------------------------------------

    private String formatTime(long time)
    {
    	// Splits milliseconds into hours, minutes and fractional seconds. For example, 3725500 ms
    	// gives 3725.5 s with remainder 125.5, so hour 01, minute 02 and second 5.50. The result
    	// is 01:02:5.50, since a %02.2f width of 2 adds no padding to a four-character value.
    	float total_seconds = (float)time / 1000;
        float mod = total_seconds % 3600;
        String hour = "" + String.format("%02d",(int)(total_seconds / 3600));
        String minute = String.format("%02d",(int)(mod / 60));
        String second = String.format("%02.2f",mod % 60);
        return hour + ":" + minute + ":" + second;
    }
    
    public int getCount() {
        return MainApp.effectBuilders.size();
    }

    public EffectBuilder getEffect(int position){
        return MainApp.effectBuilders.get(position);
    }

    public void removeEffect(EffectBuilder effect){
        MainApp.effectBuilders.remove(effect);
    }

    public void addEffect(EffectBuilder effect, int position){
        MainApp.effectBuilders.add(position, effect);
    }

    public Object getItem(int position) {
        return getEffect(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(
        int position, View convertView, ViewGroup parent)
    {
        EffectSorterViewHolder viewHolder;

        // A row is inflated and its holder built only when there is no view to recycle; otherwise
        // the holder saved in the tag is reused.
        if (convertView == null) {
            convertView =
                inflater.inflate(R.layout.effect_sorter_item, null);

            viewHolder = new EffectSorterViewHolder(activity);

            viewHolder.itemPosition =
                    (TextView) convertView.findViewById(R.id.itemPosition);
            viewHolder.text =
                (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EffectSorterViewHolder) convertView.getTag();
        }

        // Positions are shown one-based, so position 0 appears as "1 : ".
        viewHolder.itemPosition.setText((position+1) + " : ");
        viewHolder.text.setText(MainApp.effectBuilders.get(position).effectLabel
                + (MainApp.effectBuilders.get(position).loopEnabled ? " (LOOP)" : " ("
                + formatTime(MainApp.effectBuilders.get(position).trimStartMs) + ")"));
        return convertView;
    }
}
