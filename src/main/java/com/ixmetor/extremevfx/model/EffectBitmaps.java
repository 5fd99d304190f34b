/*
 * Decodes three resource bitmaps at full size for a draggable sizer and stores an x,y position
 * beside them. setFlags replaces both drag flags together, and getCurrentBitmap chooses from them
 * alone; the position never affects which bitmap is returned.
 */
package com.ixmetor.extremevfx.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * Holds the sizer's three bitmaps and its position; the flags select which bitmap is current.
 */
public class EffectBitmaps {

    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;

    private Bitmap blankBitmap;

    /**
     * Stay 0 unless position or the setters give one.
     */
    private int x = 0;
    private int y = 0;

    /**
     * draggingCorner takes precedence over draggingBox when both are set.
     */
    private boolean draggingCorner = false;
    private boolean draggingBox = false;

    /**
     * Decodes all three resources with default options; the position stays at 0,0.
     */
    public EffectBitmaps(Context context, int normalResId, int pressedResId, int blankResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        this.normalBitmap = BitmapFactory.decodeResource(context.getResources(), normalResId);
        this.pressedBitmap = BitmapFactory.decodeResource(context.getResources(), pressedResId);
        this.blankBitmap = BitmapFactory.decodeResource(context.getResources(), blankResId);
    }

    /**
     * The start position is copied from the Point's fields, so later changes to that Point do not
     * move this object.
     */
    public EffectBitmaps(Context context, int normalResId, int pressedResId, int blankResId, Point position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        this.normalBitmap = BitmapFactory.decodeResource(context.getResources(), normalResId);
        this.pressedBitmap = BitmapFactory.decodeResource(context.getResources(), pressedResId);
        this.blankBitmap = BitmapFactory.decodeResource(context.getResources(), blankResId);
        x = position.x;
        y = position.y;
    }

    public int getX() {
        return x;
    }

    /**
     * Passing false, false returns getCurrentBitmap to the normal bitmap; passing true, true gives
     * the pressed one.
     */
    public void setFlags(boolean draggingCorner, boolean draggingBox) {
        this.draggingCorner = draggingCorner;
        this.draggingBox = draggingBox;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Returns pressed if draggingCorner, else blank if draggingBox, else normal.
     */
    public Bitmap getCurrentBitmap() {

        if (draggingCorner) return pressedBitmap;
        if (draggingBox) return blankBitmap;
        return normalBitmap;
    }
}
