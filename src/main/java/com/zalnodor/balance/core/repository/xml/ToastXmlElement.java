/*
 * Captures the text on the script's thread and posts the toast to the main looper, since Android
 * widgets must be shown from the UI thread. The script does not wait for the toast to appear.
 */
package com.zalnodor.balance.core.repository.xml;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalnodor.balance.core.repository.XmlRepository;

/**
 * Shows its value to the user in a toast.
 */
public class ToastXmlElement extends XmlElement {

    public ToastXmlElement(XmlRepository repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() {
        final String text = evaluateText();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The repository's context is read when the toast runs, not when it is posted.
                Toast.makeText(repository.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
