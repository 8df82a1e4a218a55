/*
 * Shows a dialog with one text field asking the user to describe a problem, and passes the entered
 * text to the listener when OK is pressed.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.zalnodor.balancepro.R;

public final class ProblemReportDialog {
	public interface ProblemListener {
		void onProblemEntered(String text);
	}

	public static void showProblemDialog(Context context, int messageRes, ProblemListener listener) {
		final EditText input = new EditText(context);

		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.describe_your_problem))
				.setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The text is read at click time and may be empty; a null listener simply
						// gets nothing.
						String result = input.getText().toString();
						if (listener != null) {
							listener.onProblemEntered(result);
						}
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					// Cancel only dismisses the dialog.
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}
}
