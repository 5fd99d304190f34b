package com.ixmetor.extremevfx.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * Holds three bitmaps and a size; the flags select which bitmap is current.
 */
public class EffectBitmaps {

    /**
     * Decoded at full size; the inJustDecodeBounds options in both constructors are never passed
     * to the decoder.
     */
    private Bitmap videoBitmap;
    private Bitmap overlayBitmap;

    private Bitmap imageBitmap;

    /**
     * Stay 0 unless desiredBounds or the setters give a size; they never resize the bitmaps.
     */
    private int width = 0;
    private int height = 0;

    /**
     * flagA takes precedence over flagB when both are set.
     */
    private boolean flagA = false;
    private boolean flagB = false;

    public EffectBitmaps(Context context, int videoBitmap, int overlayBitmap, int imageBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        this.videoBitmap = BitmapFactory.decodeResource(context.getResources(), videoBitmap);
        this.overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayBitmap);
        this.imageBitmap = BitmapFactory.decodeResource(context.getResources(), imageBitmap);
    }

    public EffectBitmaps(Context context, int videoBitmap, int overlayBitmap, int imageBitmap, Point desiredBounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        this.videoBitmap = BitmapFactory.decodeResource(context.getResources(), videoBitmap);
        this.overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayBitmap);
        this.imageBitmap = BitmapFactory.decodeResource(context.getResources(), imageBitmap);
        width = desiredBounds.x;
        height = desiredBounds.y;
    }

    public int getWidth() {
        return width;
    }

    public void setFlags(boolean first, boolean second) {
        this.flagA = first;
        this.flagB = second;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns overlay if flagA, else image if flagB, else video.
     */
    public Bitmap getCurrentBitmap() {

        if (flagA) return overlayBitmap;
        if (flagB) return imageBitmap;
        return videoBitmap;
    }
}
