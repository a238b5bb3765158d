/*
 * Builds a diagnostic report and the email intents that send it to support. getLogReportIntent
 * joins the application label and version with the device, permission and notification details,
 * then passes that text to getLogs as the header. getLogs writes the header and the config dump
 * into report file 0, appends up to two debug log files oldest first, then appends a logcat dump.
 * The report file is attached through FileProvider content URIs to a multi-attachment email
 * addressed to the support address stored in preferences. getFeedbackIntent builds a lighter email
 * that carries only the user's comment.
 */
package com.normetix.utils;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CollectLogs {

	private static final String THIS_FILE = "Collect Logs";
	/**
	 * Declared as Object, so StringBuilder.append uses its toString, while Writer.write needs an
	 * explicit toString() call.
	 */
	public static final Object LINE_SEPARATOR = "\n";
	public static final String logNameRegex = "CommunicatorClient_[01].txt";
	/**
	 * Compiled once from logNameRegex, which accepts names ending in _0 or _1 before the
	 * extension.
	 */
	public static Pattern logNamePattern = Pattern.compile(logNameRegex);

	/**
	 * Holds the report header plus either the list of attachment files or a single report file;
	 * each constructor sets only one of the two, so the other stays null.
	 */
	static public class LogResult {
		public StringBuilder head;
		public List<File> files;
		public File report;
		public LogResult(StringBuilder head, List<File> files){
			this.head = head;
			this.files = files;
		}
		public LogResult(StringBuilder head, File report){
			this.head = head;
			this.report = report;
		}

	}
	/**
	 * Get the log file to export.
	 * This file contains the header, the debug log files ordered by modification time
	 * and then the logcat output.
	 * @param ctxt the android context
	 * @param sb the information to put in the header
	 * @return the header and the exported text files
	 */
	public static final LogResult getLogs(Context ctxt, StringBuilder sb) {
		// The wrapper is passed to the config dump so that current preference values appear in the
		// header.
		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(ctxt);
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("****************************************************");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append(sb.toString());
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append(TangoConfigManager.dumpConfigSettings(preferencesWrapper));
		stringBuilder.append(LINE_SEPARATOR);
		// The battery-optimization query needs API 23 (M), so older devices get no such line in
		// the header.
		if(Compatibility.isCompatible(Build.VERSION_CODES.M)) {
			PowerManager pm = (PowerManager) App.context.getSystemService(Context.POWER_SERVICE);
			boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations("com.cydefen");
			stringBuilder.append("isIgnoringBatteryOptimizations : " + pm.isIgnoringBatteryOptimizations("com.cydefen"));
			stringBuilder.append(LINE_SEPARATOR);
		}
		stringBuilder.append("****************************************************");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("Logfile:");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("------------");
		stringBuilder.append(LINE_SEPARATOR);

		// Created inside the try, so the caller receives an empty list only if that allocation
		// fails, and otherwise receives the list even when a later step throws.
		List<File> dbglist = null;
		FileWriter fwriter = null;
        BufferedWriter writer = null;

		try {
			dbglist = new ArrayList<>();
			// Prepare a BufferedWriter to get the logs
			List<File> logFiles = PreferencesWrapper.getDebugLogs(ctxt);
			Iterator<File> it = logFiles.iterator();

            // Index 0 selects the report file. It is overwritten (append=false) so that each
            // export starts from the new header and not from an older report.
            File logfile = PreferencesWrapper.getDebugLogReportFile(ctxt, 0);

            fwriter = new FileWriter(logfile, false);
            writer = new BufferedWriter(fwriter);

            writer.write(stringBuilder.toString());

            // The writers must be closed before copyFile opens its own append channel, or the
            // buffered header could land after the copied logs.
            writer.close();
            fwriter.close();

            File toFile = null;
            File fromFile = null;
			// Only the first two entries from getDebugLogs are looked at, which fits the two
			// rotating log names matched by logNameRegex.
			if(it.hasNext()) {
                toFile = it.next();
                if (it.hasNext()) {
                    fromFile = it.next();
				}
			}

			// With a single debug log it is copied as is. copyFile swallows failures and returns
			// false, so a missing source leaves the report with only the header.
			if (fromFile == null) {
				copyFile(toFile, logfile);
			}else if(toFile.lastModified() < fromFile.lastModified()) {
				copyFile(toFile, logfile);
				copyFile(fromFile, logfile);
			}else {
				copyFile(fromFile, logfile);
				copyFile(toFile, logfile);
			}

			// Write into the logfile
			List<String> lcmdList = new ArrayList<>();
			lcmdList.add("logcat");
			lcmdList.add("-d");
			if(logfile != null) {
				// Reopened in append mode (true) so the logcat section follows the header and the
				// copied logs.
				fwriter = new FileWriter(logfile, true);
                writer = new BufferedWriter(fwriter);

				writer.write("\nLogCat info: \n--------------------\n");
				// The arguments form "logcat -d -v time D": -d dumps the buffer and exits, -v time
				// adds timestamps, and D is passed as the last argument.
				lcmdList.add("-v");
				lcmdList.add("time");
				String storedLevel = "D";
				lcmdList.add(storedLevel);
                // Runs logcat as a child process and streams its stdout line by line into the
                // report.
                Process process = Runtime.getRuntime().exec(lcmdList.toArray(new String[0]));
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

				String line = null;
				// Because -d makes logcat exit after the dump, readLine eventually returns null
				// and the loop ends.
				while ((line = bufferedReader.readLine()) != null) {
					writer.write(line);
					writer.write(LINE_SEPARATOR.toString());
				}
				writer.close();
				fwriter.close();
			}
			// Only reached when all steps succeed, so after an IOException the list stays empty.
			dbglist.add(logfile);

		} catch (IOException e) {
			Log.e(THIS_FILE, "Collect logs failed : ", e);
			stringBuilder.append("Unable to get logs : " + e.toString());
		}
		return new LogResult(stringBuilder, dbglist);
	}

	/**
	 * Clear the dbg log file
	 * @param ctxt Application context
	 */
	public static final void clearLogs(Context ctxt) {
		PreferencesWrapper.cleanLogsFiles(ctxt);
	}

	/**
	 * Appends the whole of fromFile to the end of toFile. It returns true on success and false on
	 * any exception, and it never throws.
	 */
	public static boolean copyFile(File fromFile, File toFile) {
		FileChannel destination = null;
		FileChannel source = null;
		try {
			source = new FileInputStream(fromFile).getChannel();
			// Opening the output stream with append=true positions the channel at the current end
			// of the file, so the transfer lands after the existing content.
			destination = new FileOutputStream(toFile, true).getChannel();
			// transferFrom is given a position of 0 and the full source size, so the whole source
			// file is copied in one call.
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();
			return true;
		} catch(Exception e) {
			return false;
		}finally {
			try {
				source.close();
				destination.close();
			}catch(Exception e) {

			}
		}
	}

	/**
	 * Builds the plain-text device section of the report: model and OS, raw android.os.Build
	 * fields, the grant state of three permissions, and notification status.
	 */
	public static final StringBuilder getDeviceInfo(Context ctx) {
        StringBuilder stringBuilder = new StringBuilder();
		PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(ctx);
		stringBuilder.append("Information about Device : ");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("Device : ");
		stringBuilder.append(PreferencesProviderWrapper.getDeviceName());
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("OS : ");
		stringBuilder.append(prefWrapper.getOSVersion());
		stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("Device Details:");
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.MANUFACTURER : " + Build.MANUFACTURER);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.BOARD : " + Build.BOARD);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.BRAND : " + Build.BRAND);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.DEVICE : " + Build.DEVICE);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.ID : " + Build.ID);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.MODEL : " + Build.MODEL);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.PRODUCT : " + Build.PRODUCT);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.TAGS : " + Build.TAGS);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.VERSION.RELEASE : " + Build.VERSION.RELEASE);
        stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append("android.os.Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
		stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append(LINE_SEPARATOR);

		stringBuilder.append("Permissions Settings");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("--------------------");
		// Uses App.context instead of the ctx argument, so the result reflects the application's
		// own permission state.
		int permissionStatus = ContextCompat.checkSelfPermission(App.context, Manifest.permission.CALL_PHONE);
		if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Phone permissions are granted");
		}else {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Phone permissions are NOT granted");
		}
		permissionStatus = ContextCompat.checkSelfPermission(App.context, Manifest.permission.READ_CONTACTS);
		if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Contacts permissions are granted");
		}else {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Contacts permissions are NOT granted");
		}
		permissionStatus = ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO);
		if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Microphone permissions are granted");
		}else {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Microphone permissions are NOT granted");
		}

		stringBuilder.append(LINE_SEPARATOR);
        stringBuilder.append(LINE_SEPARATOR);

		stringBuilder.append("Notification Settings");
		stringBuilder.append(LINE_SEPARATOR);
		stringBuilder.append("---------------------");

		// On API 26 (O) and later, notifications are controlled per channel, so each of the four
		// channel ids is reported separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Call Notifications are " + ((isNotificationChannelEnabled(App.context, "Calls")) ? "enabled" : "disabled"));
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Message Notifications are " + ((isNotificationChannelEnabled(App.context, "Messages")) ? "enabled" : "disabled"));
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Permissions Notifications are " + ((isNotificationChannelEnabled(App.context, "Permissions")) ? "enabled" : "disabled"));
			stringBuilder.append(LINE_SEPARATOR);
			stringBuilder.append("Misc Notifications are " + ((isNotificationChannelEnabled(App.context, "Misc")) ? "enabled" : "disabled"));
			stringBuilder.append(LINE_SEPARATOR);
		}else {
			if(isNotificationChannelEnabled(App.context, "Calls")) {
				stringBuilder.append(LINE_SEPARATOR);
				stringBuilder.append("Notifications are enabled");
				stringBuilder.append(LINE_SEPARATOR);
			}
		}

		return stringBuilder;
	}

	/**
	 * Returns the application label followed by " version : " and the version name. When no
	 * package info is found, the text ends right after the colon.
	 */
	public static final String getApplicationInfo(Context ctx) {
		
		PackageManager pm = ctx.getPackageManager();
		String appLabel = ctx.getApplicationInfo().loadLabel(pm).toString();
		appLabel += " version : ";
		// On a null result the label still gets the " version : " suffix, just with no version
		// name after it.
		PackageInfo pInfos = PreferencesProviderWrapper.getCurrentPackageInfos(ctx);
		if(pInfos != null) {
			appLabel += pInfos.versionName;
		}
		return appLabel;
	}

    /**
     * On API 26 and later, a channel counts as enabled when its importance is anything but
     * IMPORTANCE_NONE, and an empty id gives false. On older versions the channel id is ignored
     * and the app-wide notification setting is returned.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            return false;
        } else {

			return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

	/**
	 * Combines application info and device info into the header, runs getLogs, and wraps the
	 * result in an ACTION_SEND_MULTIPLE email intent with the log files attached.
	 */
	public static Intent getLogReportIntent(String comment, Context ctx) {
		
		StringBuilder sb = new StringBuilder();
        sb.append(getApplicationInfo(ctx));
        sb.append(LINE_SEPARATOR);
        sb.append(getDeviceInfo(ctx));
        sb.append(LINE_SEPARATOR);
		// getLogs writes the report file to storage as a side effect, so every call to this method
		// regenerates the attachment.
		LogResult logResult = getLogs(ctx, sb);

		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(ctx);
		String license = preferencesWrapper.getPreferenceStringValue("pref_tango_license_domain_key");

		Resources resources = ctx.getResources();

		StringBuilder buff = new StringBuilder(resources.getString(R.string.tango_issue_report,
				resources.getString(R.string.app_name)));

		// The subject always includes a license segment. For example, an empty license gives the
		// formatted report title followed by ":No License)".
		if (license.isEmpty()) {
			license = "No License";
		}

		buff.append(":");
		buff.append(license);
		buff.append(")");

		// ACTION_SEND_MULTIPLE is used because EXTRA_STREAM carries an ArrayList of URIs here.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        String subject = buff.toString();
        emailIntent.putExtra(
				Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(
				Intent.EXTRA_TEXT,
				comment);

		// EXTRA_EMAIL expects a String array, so the single support address is wrapped in a
		// one-element array.
		String[] to = {preferencesWrapper.getPreferenceStringValue("pref_tango_support_email_key")};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		StringBuilder bodyBuilder = new StringBuilder();
		bodyBuilder.append(comment);
        bodyBuilder.append(LINE_SEPARATOR);
        bodyBuilder.append(LINE_SEPARATOR);

		ArrayList<Uri> uris = new ArrayList<>();

		// Files are exposed as content URIs through the FileProvider authority, because receiving
		// apps cannot read files in the app's private storage directly.
		if (logResult.files != null) {
			for(File file : logResult.files) {
				Uri contentUri = FileProvider.getUriForFile(App.context, "com.cydefen.provider", file);
				uris.add(contentUri);
			}

			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}else {
			uris.add(Uri.fromFile(logResult.report));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}

		// The message/rfc822 type narrows the chooser to email apps.
		// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the attached content URIs.
		emailIntent.setType("message/rfc822");
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		return emailIntent;
	}

	/**
	 * Builds a single-send email with the same subject format and support address as the log
	 * report, but with no attachments.
	 */
	public static Intent getFeedbackIntent (String comment, Context ctx) {

		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(ctx);

		String license = preferencesWrapper.getPreferenceStringValue("pref_tango_license_domain_key");

		StringBuilder builder = new StringBuilder(ctx.getResources().getString(R.string.tango_issue_report,
				ctx.getResources().getString(R.string.app_name)));

		// Unlike the log report, an empty license is left out, so the subject ends with just ")"
		// after the formatted title.
		if (!license.isEmpty()) {
			builder.append(":");
			builder.append(license);
		}

		builder.append(")");

		Intent mailer = new Intent(Intent.ACTION_SEND);
		mailer.putExtra(Intent.EXTRA_SUBJECT, builder.toString());

		String[] to = {preferencesWrapper.getPreferenceStringValue("pref_tango_support_email_key")};
		mailer.putExtra(Intent.EXTRA_EMAIL, to);
		mailer.setType("message/rfc822");

		// The builder is reused for the body, which holds only the user's comment.
		builder = new StringBuilder();
		builder.append(comment);

		mailer.putExtra(Intent.EXTRA_TEXT, builder.toString());

		return mailer;
	}

}
