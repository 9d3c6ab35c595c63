/*
 * Builds the dialog's content from the rate_dialog layout in the constructor, so the setters,
 * which find their views by id in that content, work only after construction. Both button setters
 * go through one private helper that wraps the caller's listener in a click listener of its own.
 */
package com.torneto.ufoinphoto;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The rate prompt: a message and two buttons. A click runs the button's listener, if any, then
 * closes the dialog.
 */
public class RateDialog extends Dialog {

	public RateDialog(Activity activity) {
		super(activity);
		// This must come first: every setter looks up its view in this content, and an id missing
		// from it would make findViewById return null and the setter fail.
		setContentView(R.layout.rate_dialog);
	}

	public void setMessageText(String text) {
		((TextView) findViewById(R.id.rate_message)).setText(text);
	}

	public void setOkButton(String text, View.OnClickListener listener) {
		setButton(R.id.rate_ok, text, listener);
	}

	public void setCancelButton(String text, View.OnClickListener listener) {
		setButton(R.id.rate_cancel, text, listener);
	}

	private void setButton(int id, String text, final View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// This runs after the caller's listener, so that listener still sees the dialog
				// showing. It also runs when no listener was given.
				dismiss();
			}
		});
	}
}
