package com.ixmetor.extremevfx;

import com.ixmetor.extremevfx.model.EffectItem;

class MarketProgressTask extends ImageDownloadTask {
	final MarketLoadTask parent;
	MarketProgressTask(MarketLoadTask marketLoadTask, EffectMarketActivity effectMarketActivity) {
		super(effectMarketActivity);
		this.parent=marketLoadTask;
	}
    protected void onDone(Boolean result)
    {
        parent.activity4.effectsAdapter.notifyDataSetChanged();
    }

    protected void updateRow(Integer... progress)
    {
        if (progress[1] == 101) {
            parent.activity4.effects.get(progress[0]).index = 2;
            parent.activity4.effectsAdapter.notifyDataSetChanged();
        } else {
            parent.activity4.effects.get(progress[0]).noteEditor.setText(""+progress[1]);
        }
    }

    @Override
    protected void onPostExecute(Boolean done)
    {
        onDone(done);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateRow(progress);
    }
}
