/*
 * Completes a buy request on the UI thread. It always dismisses the progress dialog, then either
 * stores the JSON as effectInfo and shows the details, or shows a network error when the result is
 * null.
 */
package com.ixmetor.extremevfx;

import org.json.JSONObject;

class EffectBuyResultTask extends BuyRequestTask {
	
	EffectBuyResultTask(EffectBuyActivity effectBuyActivity) {
		super(effectBuyActivity);
		buyActivity = effectBuyActivity;
	}
	final EffectBuyActivity buyActivity;

    protected void showResult(JSONObject result)
    {
    	buyActivity.progressDialog.dismiss();
        if (result != null) {
        	buyActivity.effectInfo = result;
        	buyActivity.showEffectDetails();
        } else {
        	buyActivity.showNetworkError();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        showResult(result);
    }

}
