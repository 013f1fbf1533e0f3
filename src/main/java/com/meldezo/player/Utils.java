/*
 * Static helpers for the player screens: a themed error dialog, a date-text reformatter, PNG
 * saving of a bitmap and a network vote call that reads an XML-like reply. They share no state,
 * and castVote writes its outcome into ActivityPlayer.voteWasCast.
 */
package com.meldezo.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Utils {	
	/**
	 * Shows a non-cancelable dialog titled with the sorry text and tinted with app_base_color,
	 * which must be a hex colour without the leading #. Only the button closes it, and when
	 * shouldFinishActivity is set it also finishes context, which must then be an Activity.
	 */
	public static void showAlert(final Context context, String message, final boolean shouldFinishActivity) {
		final Dialog myDialog = new Dialog(context);

		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.dialog_custom);
		myDialog.setCancelable(false);
		myDialog.show();

		View dialogView = myDialog.findViewById(R.id.dialog_view);
		dialogView.setBackgroundColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));

		TextView dialogTitle = (TextView)myDialog.findViewById(R.id.dialog_title);
		dialogTitle.setText(context.getResources().getString(R.string.text_sorry));
		dialogTitle.setTextColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));

		TextView dialogMessage = (TextView)myDialog.findViewById(R.id.dialog_message);
		dialogMessage.setText(message);

		Button dialogButton = (Button)myDialog.findViewById(R.id.dialog_button);
		dialogButton.setBackgroundColor(Color.parseColor("#" + context.getResources().getString(R.string.app_base_color)));
		dialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();

				if (shouldFinishActivity) {
					((Activity)context).finish();
				}
			}
		});
	}

	/**
	 * Turns a 24-hour stamp such as one ending 14:07:00 into the output pattern, giving 02:07 PM
	 * with the month as a short name in the default locale; returns null if the input does not
	 * parse.
	 */
	public static String changeDateFormat(String dateTime) {
		String inputPattern = "yyyy-MM-dd HH:mm:ss";
		String outputPattern = "MMM dd, yyyy  hh:mm a";

		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

		Date date = null;
		String str = null;

		try {
			date = inputFormat.parse(dateTime);
			str = outputFormat.format(date);
		} 
		catch (ParseException e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * Writes the bitmap as PNG, which is lossless, so the quality value 90 is ignored; a null file
	 * writes nothing and I/O errors are only logged.
	 */
	public static void storeImage(Bitmap imageData, File pictureFile) {
		if (pictureFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				imageData.compress(Bitmap.CompressFormat.PNG, 90, fos);		
				fos.close();
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Makes a blocking HTTP GET through Jsoup, so it must run off the main thread. It returns the
	 * text of the message element and sets voteWasCast to true unless the error element reads
	 * exactly true; any exception returns the rating-error string and sets voteWasCast to false.
	 */
	public static String castVote(Context mContext, String voteUrl) {
		boolean wasError;
		String voteResponse;

		Log.d(ActivityPlayer.TAG, "voteUrl = " + voteUrl);

		try {
			Document myDoc = Jsoup.connect(voteUrl).get();
			voteResponse = myDoc.getElementsByTag("message").text();
			wasError = myDoc.getElementsByTag("error").text().equals("true");

			ActivityPlayer.voteWasCast = !wasError;
		} 
		catch (Exception e) {
			e.printStackTrace();

			voteResponse = mContext.getResources().getString(R.string.text_rating_error);
			ActivityPlayer.voteWasCast = false;
		}

		Log.d(ActivityPlayer.TAG, "voteResponse = " + voteResponse);

		return voteResponse;
	}
}
