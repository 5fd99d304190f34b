/*
 * Callback through which the effect picker hands back the effect chosen on OK.
 */
package com.ixmetor.extremevfx.dialog;

import com.ixmetor.extremevfx.model.EffectItem;

public interface EffectListener {

    void onEffectSelected(EffectItem item);
}
