/*
 * Draws a bitmap inside a box that the user can move or resize over an image, with a sizer handle
 * in the box's bottom-right corner and an optional horizontal mirror. A touch that starts on the
 * handle resizes the box, and one that starts inside the box moves it. Moves are kept inside
 * imageWidth by imageHeight. After each touch step the box corners are scaled from view
 * coordinates to source pixels with sourceWidth / imageWidth and sourceHeight / imageHeight,
 * stored in start and end, and sent to the listener. setImageSize and setSourceSize should be
 * called before setBoxImage and before any touch, since both the sizing and the ratios use them.
 */
package com.ixmetor.extremevfx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmetor.extremevfx.R;
import com.ixmetor.extremevfx.model.EffectBitmaps;

public class SpecialEffect extends View {
	
		/**
		 * May be null, and each notify method checks for that.
		 */
		protected BoxChangedListener listener;
		/**
		 * Bounds of the displayed image in view pixels, used for clamping and as the denominator
		 * of the scale ratios.
		 */
		private double imageWidth, imageHeight;
		private Point origin,start,end;
		private boolean initialized;
		private Paint paint ;
		private int boxWidth,boxHeight;
		private Bitmap boxImage ;
		private EffectBitmaps sizer ;
		private Rect boxRect;
		private boolean draggingCorner;
		private boolean draggingBox;
		/**
		 * Size of the source the box maps onto, and the numerator of the scale ratios.
		 */
		private int sourceWidth,  sourceHeight;
		private boolean flipped = false;
		
		public SpecialEffect(Context c){
			super(c);
			boxImage = null;
			sizer = null;
			setFocusable(true);
			sizer = new EffectBitmaps(c, R.drawable.sizer, R.drawable.sizer_dn, R.drawable.sizer_blnk);
			origin = new Point();
			start = new Point();
			end = new Point();
		}
		
		public SpecialEffect(Context context, AttributeSet attrs) {
			super(context, attrs);
			boxImage = null;
			sizer = null;
			setFocusable(true);
			sizer = new EffectBitmaps(context, R.drawable.sizer, R.drawable.sizer_dn, R.drawable.sizer_blnk);
			origin = new Point();
			start = new Point();
			end = new Point();
			initialized = false;
			draggingCorner = false;
			draggingBox = false;
			sourceWidth = 0;
			sourceHeight = 0;
		}
		
		// Notifies the listener of box events
		private void notifyDragEnd(Point startPoint, Point endPoint)
		{
			if (listener != null)
			{
				listener.onDragEnd(startPoint, endPoint);
			}
		}
		private void notifyDragStart(Point startPoint, Point endPoint)
		{
			if (listener != null)
			{
				listener.onDragStart(startPoint, endPoint);
			}
		}
		private void notifyDragging(Point startPoint, Point endPoint)
		{
			if (listener != null)
			{
				listener.onDragging(startPoint, endPoint);
			}
		}
		
		public void setImageSize(double width, double height)
		{
			this.imageWidth = width;
			this.imageHeight = height;
		}
		
		public void setSourceSize(int width, int height)
		{
			sourceWidth = width;
			sourceHeight = height;
		}
		
		// Sets the boolean used to control whether mirroring (flipping) is present
		public void setFlipped(boolean newFlipped)
		{
			this.flipped = newFlipped;
			invalidate();
		}
		
		/**
		 * Returns the field itself, so the caller sees later changes made during touches.
		 */
		public Point getEnd()
		{
			return this.end;
		}
		
		public Point getStart()
		{
			return this.start;
		}

		// Draws the bounding box for the selected area
		@Override
		protected void onDraw(Canvas c)
		{
			// The first draw places a 150 by 150 box at the top-left corner, creates the border
			// paint and the Rect, and sets start and end to 0.
			if (!this.initialized)
			{
				this.initialized = true;
				// Set the box to a default size.
				this.origin.x = 0;
				this.origin.y = 0;
				start.x = 0;
				start.y = 0;
				end.x = 0;
				end.y = 0;
				this.boxWidth = 150;
				this.boxHeight = 150;
				Point anchor = new Point(); // Anchor is the lower right corner.
				anchor.x = this.origin.x + this.boxWidth;
				anchor.y = this.origin.y + this.boxHeight;
				if (sizer == null)
				{
					this.sizer = new EffectBitmaps(getContext(), R.drawable.sizer, R.drawable.sizer_dn, R.drawable.sizer_blnk, anchor);
				}
				this.sizer.setX(anchor.x);
				this.sizer.setY(anchor.y);
				// Draw the sizer inside the box's corner.
				int sizerX = anchor.x - this.sizer.getCurrentBitmap().getWidth();
				this.sizer.setX(sizerX);
				// The default box is square, so the x value also places the handle vertically.
				// With a 30-pixel handle it ends up at (120, 120).
				this.sizer.setY(sizerX);
				this.paint = new Paint();
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.parseColor("#fff6ff00"));
				this.paint.setStrokeWidth(2);
				this.boxRect = new Rect();
			}
			
			// set the box area to the bmp;
			this.boxRect.set(this.origin.x, this.origin.y, (this.origin.x + this.boxWidth), (this.origin.y + this.boxHeight));
			
			// Draw the bmp into the box area (stretches if needed)
			if (this.boxImage != null)
			{
				// scale(-1, 1) followed by translate(-(2 * origin.x + boxWidth)) mirrors the
				// bitmap within its own box. With origin.x 10 and width 100, x 10 maps to 110 and
				// x 110 maps to 10.
				if (flipped)
				{
					c.save(); 
					c.scale(-1, 1); 
					c.translate((this.origin.x * 2 + boxWidth) * -1 , 0); 
					c.drawBitmap(this.boxImage, null, this.boxRect, null);
					c.restore();
				}
				else
				{
					c.drawBitmap(this.boxImage, null, this.boxRect, null);
				}
				
				
				// draw highlighted border box around the graph box
				c.drawRect(
					this.boxRect,
					this.paint);

				// draw the sizer at the bottom right corner
				c.drawBitmap(
					this.sizer.getCurrentBitmap(),
					this.sizer.getX(),
					this.sizer.getY(),
					null);
			}
		}
		
		// Allows the user to resize or move the box.
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Get the required horizontal and vertical measurements.
			int action = event.getAction();
			int x = (int)event.getX();
			int y = (int)event.getY();

			// Half the handle's width, used both to clamp the handle's centre and to size the box
			// around it.
			int sizerRadius = this.sizer.getCurrentBitmap().getWidth() / 2;
			int boxHalfWidth = (int)Math.ceil((double)this.boxWidth / 2);
			int boxHalfHeight = (int)Math.ceil((double)this.boxHeight / 2);
			
			// For example, a 1920-pixel source shown 480 pixels wide gives an xRatio of 4, so
			// origin.x 50 reports start.x 200.
			double xRatio = (double)this.sourceWidth / this.imageWidth;
			double yRatio = (double)this.sourceHeight / this.imageHeight;
			
			switch (action)
			{
			// Allow the user to either drag the sizer or the box itself.
			case MotionEvent.ACTION_DOWN:
				// The handle is tested first, so a press where it overlaps the box resizes the box
				// rather than moving it.
				if (x >= this.sizer.getX() &&
					x <= this.sizer.getX() + this.sizer.getCurrentBitmap().getWidth() &&
					y >= this.sizer.getY() &&
					y <= this.sizer.getY() + this.sizer.getCurrentBitmap().getHeight())
				{
					this.sizer.setFlags(true, false);
					this.paint.setColor(Color.parseColor("#ff00ffe1"));
					this.draggingCorner = true;
				}
				else if (x >= this.origin.x && x <= this.origin.x + this.boxWidth &&
					y >= this.origin.y && y <= this.origin.y + this.boxHeight)
				{
					this.sizer.setFlags(false, true);
					this.paint.setColor(Color.parseColor("#ff00ffe1"));
					this.draggingBox = true;
				}
				// A press outside both the handle and the box starts neither mode and reports
				// nothing.
				if (draggingCorner || draggingBox)
				{
					this.start.x = (int)(this.origin.x * xRatio);
					this.start.y = (int)(this.origin.y * yRatio);
					
					this.end.x = (int)((this.origin.x + this.boxWidth) * xRatio);
					this.end.y = (int)((this.origin.y + this.boxHeight) * yRatio);
					
					this.notifyDragStart(this.start, this.end);
				}
				break;

			// User is done dragging
			case MotionEvent.ACTION_UP:
				// Both modes are cleared on release even when no drag was active, and the handle
				// and border colour go back to normal.
				if (draggingCorner || draggingBox)
				{
					this.start.x = (int)(this.origin.x * xRatio);
					this.start.y = (int)(this.origin.y * yRatio);
					this.end.x = (int)((this.origin.x + this.boxWidth) * xRatio);
					this.end.y = (int)((this.origin.y + this.boxHeight) * yRatio);
					this.notifyDragEnd(this.start, this.end);
				}
				this.draggingCorner = false;
				this.draggingBox = false;
				this.sizer.setFlags(false, false);
				this.paint.setColor(Color.parseColor("#fff6ff00"));
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (this.draggingCorner)
				{
					
					// The handle's centre stays at least one radius right of and below the origin,
					// which keeps the box at least 2 * sizerRadius wide and tall. It also stays
					// one radius inside the image edge, so the box's right edge (x + radius) never
					// passes imageWidth.
					if (x < this.origin.x + sizerRadius)
					{
						x = this.origin.x + sizerRadius;
					}					
					
					if (y < this.origin.y + sizerRadius)
					{
						y = this.origin.y + sizerRadius;
					}
					
					if (x > this.imageWidth - sizerRadius)
					{
						x = (int)(this.imageWidth - sizerRadius);
					}					
					
					if (y > this.imageHeight - sizerRadius)
					{
						y = (int)(this.imageHeight - sizerRadius);
					}
					
					// Adjust the center of the sizer image to the touch locations
					
					this.sizer.setX(x - sizerRadius);
					this.sizer.setY(y - sizerRadius);
					
					// Adjust the dimensions of the box to fit the new location.
					this.boxWidth = ((x + sizerRadius) - this.origin.x);
					this.boxHeight = ((y + sizerRadius) - this.origin.y);
				}
				
				else if (this.draggingBox)
				{
					// The touch point is treated as the box centre and kept half a box from every
					// edge, and the origin is also floored at 0 for boxes larger than the image.
					if (x < boxHalfWidth)
					{
						x = boxHalfWidth;
					}					
					
					if (y < boxHalfHeight)
					{
						y = boxHalfHeight;
					}
					
					if (x > this.imageWidth - boxHalfWidth)
					{
						x = (int)(this.imageWidth - boxHalfWidth);
					}					
					
					if(y > this.imageHeight - boxHalfHeight)
					{
						y = (int)(this.imageHeight - boxHalfHeight);
					}
					// Move the box and the sizer to the dragged location
					this.origin.x = (x - boxHalfWidth) > 0? (x - boxHalfWidth) : 0;
					this.origin.y = (y - boxHalfHeight) > 0? (y - boxHalfHeight) : 0;
					// Places the handle fully inside the bottom-right corner, using 2 *
					// sizerRadius as its width.
					this.sizer.setX(this.origin.x + boxWidth - sizerRadius * 2);
					this.sizer.setY(this.origin.y + boxHeight - sizerRadius * 2);
				}
				if (this.draggingCorner || this.draggingBox)
				{
					this.start.x = (int)(this.origin.x * xRatio);
					this.start.y = (int)(this.origin.y * yRatio);
					this.end.x = (int)((this.origin.x + this.boxWidth) * xRatio);
					this.end.y = (int)((this.origin.y + this.boxHeight) * yRatio);
					this.notifyDragging(this.start, this.end);
				}
				break;
			}
			
			// Request that this View be redrawn
			invalidate();
			// Every event is consumed and triggers a redraw, including events that started no
			// drag.
			return true;
		}

		// Sets the bitmap that is to be inside the box
		public void setBoxImage(Bitmap boxImage){
			// clear old values
			this.boxImage = boxImage;
			// Resets the box to cover the whole image from the origin, so end becomes the full
			// source size, for example (1920, 1080), and the handle moves into the new
			// bottom-right corner.
			this.origin.x = 0;
			this.origin.y = 0;
			this.start.x = 0;
			this.start.y = 0;
			this.boxWidth = (int)this.imageWidth;
			this.boxHeight = (int)this.imageHeight;
			double xRatio = (double)this.sourceWidth / this.imageWidth;
			double yRatio = (double)this.sourceHeight / this.imageHeight;
			this.end.x = (int)(xRatio * (this.origin.x + this.boxWidth));
			this.end.y = (int)(yRatio * (this.origin.y + this.boxHeight));
			
			Point anchor = new Point(); // Anchor is the lower right corner.
			anchor.x = this.origin.x + this.boxWidth;
			anchor.y = this.origin.y + this.boxHeight;
			
			// Draw the sizer inside the box's corner.
			anchor.x -= this.sizer.getCurrentBitmap().getWidth();
			// The handle is offset by its full width and height so it sits inside the box, not
			// beyond its corner.
			this.sizer.setX(anchor.x);
			anchor.y -= this.sizer.getCurrentBitmap().getHeight();
			this.sizer.setY(anchor.y);
			
			invalidate();
		}

		public void setOnBoxChangedListener(BoxChangedListener boxChangedListener){
			this.listener = boxChangedListener;
		}
}
