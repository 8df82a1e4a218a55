/*
 * Draws the tooltip bubble inside its bounds. The box gives up arrowSize of height on the arrow's
 * side, and a triangle fills that gap. setArrow sets the side, size and x offset and redraws;
 * until it is called, the arrow sits at the bottom, at offset 0, with a size of 8 dp. getPadding
 * keeps content 8 dp in from the sides and 16 dp in from the top and bottom.
 */
package com.zalnodor.balance.view.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The tooltip's bubble: a rounded box with an arrow on one side (2 the bottom, else the top)
 * whose left end lies at the point's x.
 */
public final class TooltipBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private int side = 2;
    private int arrowSize;
    private int arrowX;

    public TooltipBackground(Context context) {
        paint.setColor(0xEE37474F);
        // 8 dp in pixels, which is also the default arrow size; the corner radius is half of it.
        // Example: density 2 gives 16 px.
        padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        arrowSize = padding;
    }

    public void setArrow(int side, int size, Point point) {
        this.side = side;
        this.arrowSize = size;
        // Only the point's x is used, as an offset from the left edge of the bounds; its y is
        // ignored.
        this.arrowX = point.x;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        boolean bottom = side == 2;
        // Example: bounds 0 to 100 high with arrowSize 10 and side 2 give a box from 0 to 90, with
        // the arrow's tip at 100.
        RectF box = new RectF(b.left, b.top + (bottom ? 0 : arrowSize), b.right, b.bottom - (bottom ? arrowSize : 0));
        canvas.drawRoundRect(box, padding / 2f, padding / 2f, paint);
        Path arrow = new Path();
        float edge = bottom ? box.bottom : box.top;
        arrow.moveTo(b.left + arrowX, edge);
        // The base is 2 * arrowSize wide and the tip sits in its middle. Example: arrowX 30 and
        // size 10 give a base from 30 to 50 and the tip at 40.
        arrow.lineTo(b.left + arrowX + 2 * arrowSize, edge);
        arrow.lineTo(b.left + arrowX + arrowSize, bottom ? b.bottom : b.top);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }

    @Override
    public boolean getPadding(Rect rect) {
        // The padding is the same whichever side the arrow is on; returning true tells the view to
        // use it.
        rect.set(padding, 2 * padding, padding, 2 * padding);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners and the space beside the arrow leave parts of the bounds
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
