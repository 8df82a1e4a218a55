/*
 * Builds support e-mails and plain-text report files, and hands them to other apps through
 * intents. sendFeedback and sendEmail go straight to startEmailChooser, which wraps the intent
 * from buildEmailIntent in a chooser and shows a toast when no app can take it. sendProviderReport
 * and openProviderReport both write the report text to a dated file through writeReportFile and
 * turn files into URIs with getReportUri. The first attaches those files to an e-mail with a
 * provider and account summary; the second opens the report in a viewer.
 */
package com.zalnodor.balance.labels;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnodor.balance.PlatformUtils;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.repository.ProviderFileRepo;
import com.zalnodor.balance.core.repository.ProviderIcons;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.service.PushIds;
import com.zalnodor.balancepro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class FeedbackMailer {
	/**
	 * Opens an e-mail chooser with a rating feedback message.
	 *
	 * @param context ctx
	 */
	public static void sendFeedback(Context context, int versionCode) {
		// The subject is a formatted string resource that receives the package name and
		// versionCode.
		final String emailTitle = context.getString(R.string.feedback_email_rate_title,
                "com.zalnodor.balancepro", versionCode);

		new PushIds();
		StringBuilder text = new StringBuilder("Feedback:\n");
		text.append("PushID: ")
                .append(PushIds.getPushId(context))
                .append("\n");

        startEmailChooser(context, emailTitle, text.toString(), null);
	}

	public static void sendProviderReport(Context context, Provider provider, Account account,
                                          String reportTitle, String reportText) {
		try {
			File dir = new File(ReportDirs.getReportsDir());
			// Creates the reports directory when it is missing; the result of mkdirs is not
			// checked.
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}

			File reportFile = writeReportFile(dir, provider, reportText);
			ArrayList<Uri> uris = new ArrayList<>();
			// The report file is always the first attachment.
			uris.add(getReportUri(context, reportFile));

			// For sd-type providers, the provider's xml file from the providers directory is
			// attached too, along with its icon file when an icon is set.
			if (provider != null && provider.getType() == Provider.ProviderType.sd) {
				File dataDir = ProviderFileRepo.getProvidersDir();
				File providerXml = new File(dataDir, provider.getXml() + ".xml");
				uris.add(getReportUri(context, providerXml));

				if (!TextUtils.isEmpty(provider.getIcon())) {
					File providerIcon = ProviderIcons.getIconFile(provider.getIcon());
					uris.add(getReportUri(context, providerIcon));
				}
			}

			StringBuilder text = new StringBuilder();

			text.append("Provider info:");
			if (provider != null) {
				text.append("\n");
				text.append("\ttype:  ").append(provider.getType()).append("\n");
				text.append("\tid:  ").append(provider.getId()).append("\n");
				text.append("\trepo_id:  ").append(provider.getRepoId()).append("\n");
				text.append("\txml:  ").append(provider.getXml()).append("\n");
				SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				text.append("\tupdated:  ").append(fmt.format(provider.getUpdateTime())).append("\n");
			} else {
				// A null provider gives the line "Provider info: N\A".
				text.append(" N\\A\n");
			}

			new PushIds();
			String pushID = PushIds.getPushId(context);
			// The push id line is written only when the id is not empty.
			if (!TextUtils.isEmpty(pushID)) {
				text.append("\tpushId:  ").append(pushID).append("\n");
			}


			if (account != null) {
				text.append("\nAc\u0441ount info:\n");
				text.append("\tid:  ").append(account.getId()).append("\n");
				text.append("\tgroup_id:  ").append(account.getGroup()).append("\n");
				if (!TextUtils.isEmpty(account.getIconId())) {
					text.append("\ticonURL:  ").append(account.getIconId()).append("\n");
				}
			}

			text.append("\nReport attached.\n");

			startEmailChooser(context, reportTitle, text.toString(), uris);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Uri getReportUri(Context context, File reportFile) {
		Uri reportUri;
		// Uses a content URI under the app's FileProvider authority where supported, and a plain
		// file URI otherwise.
		if (PlatformUtils.isFileProviderSupported()) {
			reportUri = FileProvider.getUriForFile(context, "com.zalnodor.balancepro.provider", reportFile);
		} else {
			reportUri = Uri.fromFile(reportFile);
		}
		return reportUri;
	}

	public static void openProviderReport(Context context, Provider provider, String reportText) {
		try {
			File dir = new File(ReportDirs.getReportsDir());
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}

			File reportFile = writeReportFile(dir, provider, reportText);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(getReportUri(context, reportFile), "text/plain");
			// the viewer may read the content URI of the report
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File writeReportFile(File dir, Provider provider, CharSequence reportText) throws IOException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		// The name is REPORT_<xml>_<yyyy-MM-dd>.txt, with "null" in place of the xml for a null
		// provider. A second report for the same provider on the same day gets the same name, and
		// FileOutputStream then overwrites its contents.
		File file = new File(dir.getAbsolutePath(), String.format(
                "REPORT_%s_%s.txt", provider != null ? provider.getXml() : null, fmt.format(new Date())));
		file.createNewFile();

		// The writer uses the platform default charset and is closed by try-with-resources.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file))) {
			writer.append(reportText);
		}
		return file;
	}

	/**
	 * Opens an e-mail chooser with the given subject and message.
	 *
	 * @param context ctx
	 * @param subject msg subject
	 * @param message msg texts
	 */
	public static void sendEmail(Context context, String subject, String message) {
        startEmailChooser(context, subject, message, null);
	}

	private static void startEmailChooser(Context context, final String subject,
                                          final String message, ArrayList<Uri> uris) {
		Intent intent = buildEmailIntent(subject, message, uris);
		try {
			context.startActivity(Intent.createChooser(intent, "email…"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private static Intent buildEmailIntent(String subject, String message, ArrayList<Uri> uris) {
		// ACTION_SEND_MULTIPLE is used even without attachments; EXTRA_STREAM is added only when
		// there are URIs.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(
				android.content.Intent.EXTRA_EMAIL,
				new String[]{"support@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		if (uris != null && !uris.isEmpty()) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		return emailIntent;
	}
}
