package com.evrolor.icam.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.evrolor.icam.R;

public class ShareUtils {

	/**
	 * use this intent chooser to share content.
	 * @param activity		Activity
	 * @param title			title
	 * @param content		share content
	 * @param html		to use HTML format or TEXT format for content
	 * @param path			attachment uri
	 */
	public static void shareContent(Activity activity, String title, String content, boolean html, Uri path) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to email-capable apps.
		intent.setType("message/rfc822");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		
		if (html) {
			// HTML content is converted to styled text before it is put in the extra.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		
		// Attaches a stream only for a non-null, non-empty Uri.
		if (path != null && !path.toString().isEmpty()) {
			intent.putExtra(Intent.EXTRA_STREAM, path);
		}
		
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.common_share_passcode)));
	}
	
}
