package com.ixmetor.extremevfx;

import android.os.AsyncTask;
import android.widget.EditText;

import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.dialog.LoadingDialog;

class MarketLoadTask extends EffectListTask {

	MarketLoadTask(EffectMarketActivity effectMarketActivity) {
		super(effectMarketActivity);
		this.activity4 = effectMarketActivity;
	}

	final EffectMarketActivity activity4;

    protected void onCheckDone(Boolean result)
    {
        if (result) {
        	activity4.progressDialog.dismiss();
        	activity4.progressDialog = null;
            activity4.fetchTask = new MarketProgressTask(this, activity4);
            activity4.fetchTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	activity4.progressDialog.dismiss();
        	activity4.progressDialog = null;
        	activity4.showNetworkError();
        }
    }

    protected void addRow(EffectItem... items)
    {
        items[0].noteEditor = new EditText(activity4.getApplicationContext());
        activity4.effects.add(items[0]);
        activity4.effectsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreExecute()
    {
    	activity4.progressDialog =
        		LoadingDialog.show(activity4, R.string.contactingMarket, "", true, false, null, true);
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
