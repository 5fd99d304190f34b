/*
 * Records the row tapped in the picker's single-choice list as selectedIndex, which
 * ConfirmListener reads when OK is pressed.
 */
package com.ixmetor.extremevfx.dialog;

import android.content.DialogInterface;

class SelectListener implements DialogInterface.OnClickListener {

    final EffectPicker picker;

    SelectListener(EffectPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        picker.selectedIndex = which;
    }
}
