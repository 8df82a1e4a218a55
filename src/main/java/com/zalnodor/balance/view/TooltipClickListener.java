/*
 * A click listener bound to one dialog: a click on any view it is set on dismisses that dialog,
 * whichever view was clicked.
 */
package com.zalnodor.balance.view;

import android.app.Dialog;
import android.view.View;

/**
 * A tap anywhere on the tooltip closes it.
 */
final class TooltipClickListener implements View.OnClickListener {
    final Tooltip tooltip;
    final Dialog dialog;

    TooltipClickListener(Tooltip tooltip, Dialog dialog) {
        this.tooltip = tooltip;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
