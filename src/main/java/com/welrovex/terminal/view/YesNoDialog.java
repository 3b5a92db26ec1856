/*
 * A title-less dialog with a transparent background and two buttons, built from the dialog_yes_no
 * layout. Until setNoClick is called, the no button only dismisses the dialog, and the yes button
 * does nothing until setYesClick gives it a listener. setNoClick replaces the default dismiss
 * handler, so a listener passed there must dismiss the dialog itself if it should close.
 */
package com.welrovex.terminal.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.terminal.R;

public class YesNoDialog extends Dialog {
	private Button yes_B;
	private Button no_B;

	public YesNoDialog(Context context) {
		super(context);

		// Window features have to be requested before setContentView adds content, so these calls
		// come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_yes_no);
		yes_B = (Button)findViewById(R.id.b_yes_no_yes);
		no_B = (Button)findViewById(R.id.b_yes_no_no);

		no_B.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YesNoDialog.this.dismiss();
			}
		});
	}

	public void setMessage(CharSequence message) {
		((TextView)findViewById(R.id.tv_yes_no_message)).setText(message);
	}

	public void setMessage(int resId) {
		((TextView)findViewById(R.id.tv_yes_no_message)).setText(resId);
	}

	public void setButtonsMessages(String yes, String no) {
		yes_B.setText(yes);
		no_B.setText(no);
	}

	public void setYesClick(View.OnClickListener listener) {
		yes_B.setOnClickListener(listener);
	}

	public void setNoClick(final View.OnClickListener listener, boolean also_on_cancel) {
		no_B.setOnClickListener(listener);
		// With also_on_cancel set, touching outside the dialog or pressing back runs the same no
		// listener, passing the no button as the view.
		if (also_on_cancel) {
			setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onClick(no_B);
				}
			});
		}
	}
}
