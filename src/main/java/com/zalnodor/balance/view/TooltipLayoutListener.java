/*
 * Places the tooltip bubble over its anchor after the first layout pass, once the bubble's size is
 * known. It sets the bubble's top and left margins and the position of the background's arrow.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zalnodor.balance.view.drawable.TooltipBackground;

final class TooltipLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Tooltip tooltip;
    final TextView textView;
    final int[] anchorLocation;
    final Context context;
    final View anchor;
    final View parent;
    final TooltipBackground background;

    TooltipLayoutListener(Tooltip tooltip, TextView textView, int[] anchorLocation, Context context, View anchor, View parent, TooltipBackground background) {
        this.tooltip = tooltip;
        this.textView = textView;
        this.anchorLocation = anchorLocation;
        this.context = context;
        this.anchor = anchor;
        this.parent = parent;
        this.background = background;
    }

    @Override
    public final void onGlobalLayout() {

        // Removed first, so the margin change and requestLayout below don't trigger it again.
        textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        int measuredHeight = textView.getMeasuredHeight();
        int measuredWidth = textView.getMeasuredWidth();
        int statusBarHeight = 0;
        if (context != null) {
            Resources r = context.getResources();
            // The status bar height is read from the platform dimen. It stays 0 when the resource
            // is missing or the context is null.
            int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = r.getDimensionPixelSize(resourceId);
        }
        // The bubble sits just above the anchor. For example, anchor y 500, bubble height 80 and
        // status bar 24 give a top margin of 396.
        int top = anchorLocation[1] - measuredHeight - statusBarHeight;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        params.topMargin = top;
        // Centres the bubble on the anchor. For example, anchor x 100, anchor width 40 and bubble
        // width 120 give 100 + 20 - 60 = 60.
        int left = anchorLocation[0] + anchor.getMeasuredWidth() / 2 - measuredWidth / 2;

        // keep the tooltip inside the parent horizontally
        if (left < 0) {
            left = 0;
        } else if (left + measuredWidth > parent.getMeasuredWidth()) {
            left = parent.getMeasuredWidth() - measuredWidth;
        }
        params.leftMargin = left;
        // The arrow's x is the anchor's centre measured from the bubble's left edge, minus 8.
        // Continuing the example, 120 - 60 - 8 = 52.
        background.setArrow(2, 8, new Point(anchorLocation[0] + anchor.getMeasuredWidth() / 2 - params.leftMargin - 8, anchorLocation[1]));
        textView.requestLayout();
    }
}
