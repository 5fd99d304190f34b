/*
 * Builds a single-choice dialog of the special effects whose image and video files exist on
 * storage and whose video matches its checksum. Calls must come in order: loadItems fills items
 * and the parallel names array, buildDialog gives those names and the two listeners to the
 * builder, and show displays it. SelectListener records the tapped row in selectedIndex, and
 * ConfirmListener reads that row when OK is pressed. The empty flag lets the caller learn that an
 * effect was dropped for a missing file or a checksum mismatch, or that none remained.
 */
package com.ixmetor.extremevfx.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;

import com.ixmetor.extremevfx.MainApp;
import com.ixmetor.extremevfx.R;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.util.Md5Utils;

import java.io.File;
import java.util.ArrayList;

public class EffectPicker {

    EffectListener listener = null;
    /**
     * Raw list from the database, cast to EffectItem on each access and filtered in place by
     * loadItems.
     */
    ArrayList items;
    private CharSequence[] itemNames;
    /**
     * Only ever set to true in this class, so once raised it stays raised across later loads.
     */
    public boolean empty = false;
    private AlertDialog.Builder builder;
    /**
     * -1 means no row is chosen, so setSingleChoiceItems starts with nothing checked; the value is
     * never reset, so a rebuilt dialog keeps the last tap.
     */
    int selectedIndex = -1;

    public EffectPicker(Context context) {

        Context themed = new ContextThemeWrapper(context, android.R.style.Theme_Holo);

        builder = new AlertDialog.Builder(themed);

        builder.setCancelable(true);
        builder.setTitle(R.string.selSpecialEffect);
    }

    /**
     * Scales by the ratio along the image's shorter side: for a 4000x3000 image on a 1080x1920
     * screen, 3000/1920 rounds to 2. Rounding can give 0, for example 2000x500 gives 500/1920
     * rounded to 0, and BitmapFactory treats any value below 1 as 1.
     */
    private int computeSampleSize(BitmapFactory.Options options) {

        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        int inSampleSize = 1;
        int reqHeight = 0;
        int reqWidth = 0;

        reqHeight = MainApp.instance.getScreenHeight();
        reqWidth = MainApp.instance.getScreenWidth();

        if (imgHeight > reqHeight || imgWidth > reqWidth) {

            if (imgWidth > imgHeight) {
                inSampleSize = Math.round((float) imgHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) imgWidth / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, so the sample size can be chosen
     * before any pixels are loaded, and the second decodes at that reduced scale. Any exception or
     * out-of-memory error yields null after a garbage-collection request.
     */
    private Bitmap decodeSampled(String file) {

        Bitmap b = null;

        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file, options);

            options.inSampleSize = computeSampleSize(options);

            options.inJustDecodeBounds = false;

            b = BitmapFactory.decodeFile(file, options);

        } catch (Exception | OutOfMemoryError ex) {

            Runtime.getRuntime().gc();

            return null;

        }

        return b;

    }

    /**
     * Each entry is checked and rewritten in place; after a removal the index steps back so the
     * entry that slid into slot i is not skipped.
     */
    public void loadItems() {

        items = MainApp.getDatabase().getEffects();

        for (int i = 0; i < items.size(); i++) {

            if (!(new File(StoragePath.SPIMG.getPath() + File.separator + ((EffectItem) items.get(i)).imageName)).exists() || !(new File(StoragePath.SPVDO.getPath()
                    + File.separator + ((EffectItem) items.get(i)).videoName)).exists()) {
                empty = true;
                items.remove(i);
                i--;
                continue;
            }

            // The checksum is compared against the video file, not the image.
            if (!Md5Utils.matchesMd5(((EffectItem) items.get(i)).checksum, new File(StoragePath.SPVDO.getPath()
                    + File.separator + ((EffectItem) items.get(i)).videoName))) {
                empty = true;
                items.remove(i);
                i--;
                continue;
            }

            ((EffectItem) items.get(i)).videoName = StoragePath.SPVDO.getPath() + File.separator + ((EffectItem) items.get(i)).videoName;
            ((EffectItem) items.get(i)).thumbnail = decodeSampled(StoragePath.SPIMG.getPath() + File.separator + ((EffectItem) items.get(i)).imageName);

            // A thumbnail that fails to decode drops the entry without raising empty; by then
            // videoName has already been rewritten to the full path.
            if (((EffectItem) items.get(i)).thumbnail == null) {
                items.remove(i);
                i--;
            }

        }

        // A list emptied by filtering, or empty from the start, also raises empty.
        if (items.size() == 0) {
            empty = true;
        }

        // Names are kept in the same order as items, so the row index the dialog reports is an
        // index into items.
        itemNames = new String[items.size()];

        for (int i = 0; i < items.size(); i++) {

            itemNames[i] = ((EffectItem) items.get(i)).label;

        }

    }

    public void setListener(EffectListener listener) {
        this.listener = listener;
    }

    public void buildDialog() {

        builder.setSingleChoiceItems(itemNames, selectedIndex, new SelectListener(this));

        builder.setPositiveButton(android.R.string.ok, new ConfirmListener(this));

        builder.setNegativeButton(android.R.string.cancel, null);
    }

    public void show() {
        builder.show();
    }
}
