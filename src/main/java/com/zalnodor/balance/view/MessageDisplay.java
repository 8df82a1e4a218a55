/*
 * One static method that shows a long toast, built with the application context.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short message to the user from any thread: the toast is posted to the main looper.
 */
public final class MessageDisplay {

    public static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context lets the toast outlive a finished activity. Because the
                // toast is posted, it appears after show() returns, even when show() is called on
                // the main thread.
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
