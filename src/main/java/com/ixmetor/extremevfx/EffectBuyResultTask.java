package com.ixmetor.extremevfx;

import org.json.JSONObject;

class EffectBuyResultTask extends BuyRequestTask {
	
	EffectBuyResultTask(EffectBuyActivity effectBuyActivity) {
		super(effectBuyActivity);
		effectBuyActivity3 = effectBuyActivity;
	}
	final EffectBuyActivity effectBuyActivity3;

    protected void showResult(JSONObject result)
    {
    	effectBuyActivity3.progressDialog.dismiss();
        if (result != null) {
        	effectBuyActivity3.effectInfo = result;
        	effectBuyActivity3.showEffectDetails();
        } else {
        	effectBuyActivity3.showNetworkError();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        showResult(result);
    }

}
