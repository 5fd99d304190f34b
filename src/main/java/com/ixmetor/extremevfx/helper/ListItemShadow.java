/*
 * Builds a drag shadow for a ListView row: createShadow copies the visible row into a bitmap shown
 * in one reused ImageView, and releaseShadow detaches and recycles whichever bitmap the latest
 * createShadow made.
 */
package com.ixmetor.extremevfx.helper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixmetor.extremevfx.views.ShadowProvider;

public class ListItemShadow implements ShadowProvider {
    private int backgroundColor = Color.BLACK;
    private ImageView imageView;
    private Bitmap bitmap;
    private ListView listView;

    /**
     * Constructor.
     *
     * @param v The list view
     */
    public ListItemShadow(ListView v) {
        listView = v;
    }

    /**
     * Sets the background color of the shadow image.
     *
     * @param color The color
     */
    public void setColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void measureShadow(View shadow, Point outTouch, Point outShadow) {
        return;
    }

    @Override
    public View createShadow(int position) {
        // List view offset
        position += listView.getHeaderViewsCount();

        // Get the list item
        View item = listView.getChildAt(position - listView.getFirstVisiblePosition());

        // Rows scrolled off screen have no child view.
        if (item == null) {
            return null;
        }

        // Cleared so the pressed highlight is not captured.
        item.setPressed(false);

        // Create bitmap from list item
        item.setDrawingCacheEnabled(true);
        // Copied before the cache is disabled, since disabling destroys the cached bitmap.
        bitmap = Bitmap.createBitmap(item.getDrawingCache());
        item.setDrawingCacheEnabled(false);

        // Create image view and set the bitmap
        if (imageView == null) {
            imageView = new ImageView(listView.getContext());
        }

        imageView.setBackgroundColor(backgroundColor);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageBitmap(bitmap);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));

        return imageView;
    }

    @Override
    public void releaseShadow(View shadow) {
        ((ImageView) shadow).setImageDrawable(null);
        bitmap.recycle();
        bitmap = null;
    }
}
