/*
 * Draws the hint over the view's normal text in onDraw, after the superclass has painted, with a
 * smaller paint in the hint text colour.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A card balance that shows the balance's label in small letters above its value.
 */
public class HintableTextView extends AppCompatTextView {
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String balanceHint;

    public HintableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: 20 px text gives a 16 px hint. The size is set only here, so a later
        // setTextSize does not resize the hint.
        hintPaint.setTextSize(getTextSize() * 4 / 5);
    }

    public void setBalanceHint(String hint) {
        balanceHint = hint;
        // The hint also becomes the content description for accessibility services; invalidate
        // makes onDraw run again with it.
        setContentDescription(hint);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(balanceHint)) {
            hintPaint.setColor(getCurrentHintTextColor());
            // The baseline sits one hint text size below the top, at the left padding, so the
            // hint's letters start near the top edge and the view's own padding has to leave room
            // for them.
            canvas.drawText(balanceHint, getPaddingLeft(), hintPaint.getTextSize(), hintPaint);
        }
    }
}
