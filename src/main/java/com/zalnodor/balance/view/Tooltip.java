/*
 * Shows a text bubble pointing at a view, built as a full-screen transparent dialog. show inflates
 * the bubble, records the anchor's window position and registers TooltipLayoutListener to place it
 * once the bubble has been measured. The anchor stays selected while the dialog is open. Empty or
 * null text shows nothing.
 */
package com.zalnodor.balance.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalnodor.balance.view.drawable.TooltipBackground;
import com.zalnodor.balancepro.R;

public final class Tooltip {
    private final String text;

    Tooltip(String text) {
        this.text = text;
    }

    public final void show(Context context, final View view) {
        if (!TextUtils.isEmpty(text)) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = dialog.getWindow().getDecorView();
            // The decor view serves only to give the inflated root its layout params. attachToRoot
            // is false, so the root is added by setContentView below.
            View rootView = LayoutInflater.from(context).inflate(R.layout.view_tooltip, (ViewGroup) contentView, false);
            // A tap anywhere on the full-screen root goes to TooltipClickListener along with the
            // dialog.
            rootView.setOnClickListener(new TooltipClickListener(this, dialog));
            TextView textView = rootView.findViewById(R.id.tooltip_text);
            textView.setText(text);
            TooltipBackground background = new TooltipBackground(context);
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // setBackground exists from API 16 (JELLY_BEAN); older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackground(background);
            } else {
                textView.setBackgroundDrawable(background);
            }

            int[] location = new int[2];
            // The anchor's position is taken now, in window coordinates, before the dialog is
            // shown.
            view.getLocationInWindow(location);
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new TooltipLayoutListener(this, textView, location, context, view, contentView, background));
            dialog.setContentView(rootView);
            Window window = dialog.getWindow();
            // The dialog covers the window. With a transparent background and no dimming, only the
            // text bubble is visible.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialogInterface) {
                    view.setSelected(false);
                }
            });
            // Set before showing and cleared in onDismiss, so the anchor looks selected only while
            // the tooltip is up.
            view.setSelected(true);
            dialog.show();
        }
    }
}
