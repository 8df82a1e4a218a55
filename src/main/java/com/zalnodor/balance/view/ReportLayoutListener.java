/*
 * Shows the send-report tooltip once the icon has been laid out and measured. It unregisters
 * itself first, so the tooltip appears on only one layout pass.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalnodor.balancepro.R;

final class ReportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View view;
    final Context context;

    ReportLayoutListener(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public final void onGlobalLayout() {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        new Tooltip(context.getString(R.string.send_report_menu_label)).show(context, view);

        view.requestLayout();
        view.invalidate();
    }
}
