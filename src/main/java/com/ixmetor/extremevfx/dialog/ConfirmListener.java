/*
 * Handles the picker dialog's OK button by passing the chosen effect to the picker's listener,
 * using the index that SelectListener stored.
 */
package com.ixmetor.extremevfx.dialog;

import android.content.DialogInterface;

import com.ixmetor.extremevfx.model.EffectItem;

class ConfirmListener implements DialogInterface.OnClickListener {
    final EffectPicker picker;

    ConfirmListener(EffectPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is reported when no listener is set or no row was tapped, because selectedIndex
        // stays -1 until a row is chosen.
        if (picker.listener != null && picker.selectedIndex > -1)
            picker.listener.onEffectSelected((EffectItem) picker.items.get(picker.selectedIndex));
    }
}
