/*
 * A progress dialog that neither the back key nor an outside touch cancels, so the caller must
 * dismiss it; setMessage changes its single text line.
 */
package com.ralvetia.liveclubs.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;

public class CustomProgressDialog extends Dialog {
	
	private TextView infoText;

	public CustomProgressDialog(Context context) {
		super(context, R.style.LiveclubsDialogTheme);
		setContentView(R.layout.progress_dialog);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		infoText = (TextView) findViewById(R.id.customProgressText);
	}
	
	public void setMessage(String message) {
		// findViewById gives null when the layout lacks this id, and then the message is ignored.
		if (infoText != null) {
			infoText.setText(message);
		}
	}

}
