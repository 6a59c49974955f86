/*
 * Builds and launches a feedback email as an ACTION_SEND intent. The body is the caller's text,
 * then a separator, then a device report, then optional log text. The device report is built from
 * Build fields, display metrics, the time and time zone, and the Android ID. If the debug log file
 * exists, it is attached through a FileProvider URI with read permission for the receiving app.
 * Failures while attaching or starting the activity are logged and swallowed, so callers see no
 * exception from them.
 */
package org.valrimex.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackClass {

	private static String getApplicationName(Context context) {
		// Reads the label through the application info's label resource id rather than a loaded
		// label string.
		return context.getString(context.getApplicationInfo().labelRes);
	}

	private static String getFeedbackDeviceInformation(Context context) {
		// The separator block keeps the generated device report apart from the user's own text.
		return "\n\n" + "_________________\n\n" + "Device info:\n\n"
				+ getHandsetInformation(context)

		;
	}

	private static String getHandsetInformation(Context context) {
		String model = "Model: " + Build.MODEL;
		String version = "\nVersion: " + Build.VERSION.RELEASE;
		String time = "\nTime: " + new Date().toString();
		String timezone = "\nTimeZone: "
				+ new SimpleDateFormat("Z").format(new Date());
		String brand = "\nBrand: " + Build.BRAND;
		String device = "\nDevice: " + Build.DEVICE;
		String manufacturer = "\nManufacturer: " + Build.MANUFACTURER;
		String bootloader = "\nBootloader: " + Build.BOOTLOADER;

		// Produces pixel width by height, e.g. "1080x1920".
		String screenresolution = "\nScreen Resolution: "
				+ getScreenResolution(context);

		String screendensity = "\nScreen Density: "
				+ getDeviceDensity(context);
		
		String sdk_int = "\nVersion SDK int: " + Build.VERSION.SDK_INT;
		String codename = "\nVersion codename: " + Build.VERSION.CODENAME;
		String incremental = "\nVersion incremental: " + Build.VERSION.INCREMENTAL;

		String android_id = "\nAndroid ID: "
				+ Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		return model + version + time + timezone + brand + device
				+ manufacturer + bootloader + screenresolution + screendensity
				+ sdk_int + codename + incremental + android_id + "\n";
	}

	/**
	 * This is the scale factor against the 160 dpi baseline, e.g. 2.0 on a 320 dpi screen.
	 */
	private static float getDeviceDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	private static String getScreenResolution(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;

		return width + "x" + height;
	}

	/**
	 * 
	 * @param context
	 *            The context of the activity.
	 * @param subject
	 *            The subject of the intent.
	 * @param body
	 *            The body of the email.
	 */
	public static void sendFeedback(Context context, String subject,
			String body) {
		// An empty log adds nothing after the device report.
		sendFeedback(context, subject, body, "");
	}

	/**
	 * 
	 * @param context
	 *            The context of the activity.
	 * @param subject
	 *            The subject of the intent.
	 * @param body
	 *            The body of the email.
	 * @param log
	 *            Text appended after the device information.
	 */
	public static void sendFeedback(Context context, String subject,
			String body, String log) {
		Intent sendAllFeedbackIntent = new Intent(Intent.ACTION_SEND);

		sendAllFeedbackIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "Feedback <feedback@mail.example>" });

		// trim drops leading whitespace of the body and the trailing newline of the device report
		// when the log is empty.
		sendAllFeedbackIntent.putExtra(Intent.EXTRA_TEXT, (body + "\n"
				+ getFeedbackDeviceInformation(context) + log).trim());
		sendAllFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendAllFeedbackIntent.setType("plain/text");

		try {
			// A null path from getLogFile makes new File throw NullPointerException, which the
			// catch turns into sending without an attachment.
			File log_file = new File(DebugClass.getLogFile(context));
			// Always attach the logs, if they are available
			if (log_file.exists()) {
				
				// The authority must match a provider declared as the package name plus
				// ".provider". A file outside that provider's configured paths makes getUriForFile
				// throw, which is caught here.
				Uri uri = FileProvider.getUriForFile(
						context,
						context.getApplicationContext().getPackageName()
								+ ".provider", log_file);
				sendAllFeedbackIntent.putExtra(Intent.EXTRA_STREAM,
						uri);
				// Without this grant the receiving mail app could not open the content URI.
				sendAllFeedbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} catch (Exception e) {
			LogClass.d(FeedbackClass.class, "", e);
		}
		
		try {
			// If no app handles the intent, startActivity throws ActivityNotFoundException, which
			// is only logged.
			context.startActivity(sendAllFeedbackIntent);
		} catch (Exception e) {
			LogClass.d(FeedbackClass.class, "", e);
		}
	}
}
