/*
 * Shows a contest reward in a dialog that ignores touches outside it. The dialog holds the reward
 * image, the message followed by a courtesy line with the organizer in bold, and the reward code,
 * and the close button dismisses it.
 */
package com.ralvetia.liveclubs.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.model.ContestReward;

public class ContestDialog extends Dialog{

	public ContestDialog(Context context, ContestReward contestReward) {
		super(context, R.style.ProfileDialogTheme);
		setContentView(R.layout.contest_dialog);
		setCanceledOnTouchOutside(false);
		
		Button closeButton = (Button) findViewById(R.id.contestDialogClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ImageView rewardImage = (ImageView) findViewById(R.id.contestDialogImage);
		RalveTiaImageDownloader imageLoader = SCImageLoaderFactory.getLoader();
		// Loads the reward image through the shared loader from SCImageLoaderFactory, with a
		// transparent placeholder.
		imageLoader.download(contestReward.urlImage, rewardImage, android.R.color.transparent, false);
		
		TextView contestDialogMsg = (TextView) findViewById(R.id.contestDialogMsg);
		// The whole concatenated string is parsed as HTML, so any markup inside message or
		// organizer is rendered as well as the bold tags.
		contestDialogMsg.setText(Html.fromHtml(contestReward.message + ". " + context.getString(R.string.courtesy_of) + " " + "<b>" + contestReward.organizer + "</b>"));
		
		TextView contestDialogCode = (TextView) findViewById(R.id.contestDialogCode);
		contestDialogCode.setText(contestReward.code);
	}

}
