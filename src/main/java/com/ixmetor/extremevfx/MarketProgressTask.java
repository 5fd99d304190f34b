/*
 * Shows per-row download progress in the market list on the UI thread, and refreshes the whole
 * list when the task ends.
 */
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
        parent.marketActivity.effectsAdapter.notifyDataSetChanged();
    }

    protected void updateRow(Integer... progress)
    {
        // Progress values arrive as a row index followed by a value. The value 101 sets that row's
        // downloadState to 2 and refreshes the list; any other value is written as text into the
        // row's progressText.
        if (progress[1] == 101) {
            parent.marketActivity.effects.get(progress[0]).downloadState = 2;
            parent.marketActivity.effectsAdapter.notifyDataSetChanged();
        } else {
            parent.marketActivity.effects.get(progress[0]).progressText.setText(""+progress[1]);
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
