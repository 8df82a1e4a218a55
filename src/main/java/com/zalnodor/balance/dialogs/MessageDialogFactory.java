/*
 * Builds a plain message dialog: createDialog stores string resource ids in the arguments, and
 * MessageDialog resolves them only when its dialog is created, so a recreated fragment shows the
 * same text.
 */
package com.zalnodor.balance.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A title and a message with an OK button.
 */
public final class MessageDialogFactory {

    public static DialogFragment createDialog(int titleId, int messageId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("message", messageId);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Public and static with the implicit no-argument constructor, so the fragment manager can
     * recreate it; its content comes only from the arguments bundle.
     */
    public static final class MessageDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
