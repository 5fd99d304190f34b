/*
 * Loads the market's effect list while a non-cancelable loading dialog is shown. Each published
 * EffectItem gets an EditText for its progress and is appended to the activity's list, and the
 * adapter is notified. When loading ends, the dialog is dismissed and cleared. On success a
 * MarketProgressTask starts on the thread pool; otherwise a network error is shown.
 */
package com.ixmetor.extremevfx;

import android.os.AsyncTask;
import android.widget.EditText;

import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.dialog.LoadingDialog;

class MarketLoadTask extends EffectListTask {

	MarketLoadTask(EffectMarketActivity effectMarketActivity) {
		super(effectMarketActivity);
		this.marketActivity = effectMarketActivity;
	}

	final EffectMarketActivity marketActivity;

    protected void onCheckDone(Boolean result)
    {
        if (result) {
        	marketActivity.progressDialog.dismiss();
        	marketActivity.progressDialog = null;
            // Using THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            marketActivity.fetchTask = new MarketProgressTask(this, marketActivity);
            marketActivity.fetchTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	marketActivity.progressDialog.dismiss();
        	marketActivity.progressDialog = null;
        	marketActivity.showNetworkError();
        }
    }

    protected void addRow(EffectItem... items)
    {
        items[0].progressText = new EditText(marketActivity.getApplicationContext());
        marketActivity.effects.add(items[0]);
        marketActivity.effectsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreExecute()
    {
    	marketActivity.progressDialog =
        		LoadingDialog.show(marketActivity, R.string.contactingMarket, "", true, false, null, true);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        onCheckDone(result);
    }

    @Override
    protected void onProgressUpdate(EffectItem... progress)
    {
        addRow(progress);
    }
}
