/*
 * Collects the device log and sends it with build details by email. On first creation it clears
 * stale sticky events and shows dialog 13 if the intent carries "args_exception", or dialog 14
 * otherwise. A StopEvent with either id starts collectLogcat on a background thread. That method
 * posts FlagEvent true and then false around the logcat read, and finally a sticky
 * NamedBundleEvent with the log. Handling that event calls sendReport, which opens a mail chooser
 * whose result finishes the activity. A StartEvent with either id finishes without a report.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.FlagEvent;
import zendatix.android.dunemediacontroller.events.NamedBundleEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.StartEvent;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReportActivity extends AppCompatActivity {

	/**
	 * Used both to join log lines and to separate the exception text in the mail body.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Progress overlay shown while collectLogcat runs, switched by FlagEvent.
	 */
	LinearLayout progressLayout;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		progressLayout = (LinearLayout)findViewById(R.id.progress_bar);

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if(savedInstanceState == null) {

			// Clears leftovers from an earlier report, so registerSticky does not resend an old
			// log or show a stale spinner.
			EventBus.getDefault().removeStickyEvent(NamedBundleEvent.class);
			EventBus.getDefault().removeStickyEvent(FlagEvent.class);

			final Bundle args = getIntent().getExtras();

			if(args != null && args.getString("args_exception") != null) {
				AppDialogFragment.showDialog(getSupportFragmentManager(), 13, args);
			} else {
				AppDialogFragment.showDialog(getSupportFragmentManager(), 14, args);
			}
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onPause() {
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		// Unregisters before super, so no handler runs once the state is being saved.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = true;

		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	/**
	 * Runs on a background thread because collectLogcat blocks while it reads the whole log. Ids
	 * 13 and 14 are handled the same way.
	 */
	public void onEventAsync(final StopEvent event) {

		switch(event.getId()) {

			case 13: {
				collectLogcat(event.getExtras());
				break;
			}

			case 14: {
				collectLogcat(event.getExtras());
				break;
			}
		}
	}

	/**
	 * Finishes for ids 13 or 14 without collecting a log.
	 */
	public void onEvent(final StartEvent event) {

		switch(event.getId()) {

			case 13: {
				finish();
				break;
			}

			case 14: {
				finish();
				break;
			}
		}
	}

	/**
	 * Runs on the posting thread, or on resume through registerSticky if the activity was paused
	 * while the log was collected. Removing the event stops a second report being sent.
	 */
	public void onEvent(final NamedBundleEvent event) {
		EventBus.getDefault().removeStickyEvent(event);

		final Bundle bundle = event.getExtras();
		String description = null;

		if(bundle != null) {
			description = bundle.getString("args_exception");
		}

		sendReport(event.getName(), description);
	}

	public void onEventMainThread(final SnackbarMessage event) {
		final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
				event.getText(), event.getDuration() == SnackbarMessage.Duration.SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);

		snackbar.setAction(event.getActionText(), event.getListener());
		snackbar.show();
	}

	/**
	 * If the activity was paused during collection, only the last posted FlagEvent (false) is
	 * delivered on resume, so the overlay ends up hidden.
	 */
	public void onEventMainThread(final FlagEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		progressLayout.setVisibility(event.getEnabled() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the mail body from build info plus any exception text followed by two separators. The
	 * log is attached as a file only when it is non-empty, so an empty or null log sends the body
	 * alone.
	 */
	private void sendReport(final String logcat, final String exceptionMessage) {

		final String subject = getString(R.string.mail_subject);
		final String receiver = getString(R.string.mail_receiver);

		final DMCApplication application = DMCApplication.getInstance();

		final StringBuilder info = new StringBuilder();
		info.append(getString(R.string.build_info_format,
				application.getVersionName(), application.getVersionCode(),
				android.os.Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY));

		if(exceptionMessage != null) {
			info.append(exceptionMessage).append(lineSeparator).append(lineSeparator);
		}

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { receiver });

		sendIntent.putExtra(Intent.EXTRA_TEXT, info.toString());

		if(logcat != null && logcat.length() > 0) {

			// The fixed path is deleted and rewritten on each report. Its parent directory is
			// created first.
			final File logfile = new File(application.getExternalCacheDir(), "log/device_log.txt");

			try {

				logfile.delete();
				logfile.getParentFile().mkdirs();

				final FileWriter writer = new FileWriter(logfile);
				try {
					writer.write(logcat);
				} finally {
					writer.close();
				}

				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile));

			} catch (final IOException ignored) {
			}

			// the mail client needs to read the attachment
			logfile.setReadable(true, false);
		}

		// The "message/rfc822" type narrows the chooser to apps that handle mail messages.
		sendIntent.setType("message/rfc822");

		try {
			final Intent selector = Intent.createChooser(sendIntent, getString(R.string.mail_chooser_title));
			// Request code 9. onActivityResult finishes the activity for any code and result.
			startActivityForResult(selector, 9);
		} catch (final ActivityNotFoundException ex) {
			// When no app can handle the intent, a snackbar is shown through
			// onEventMainThread(SnackbarMessage).
			EventBus.getDefault().post(new SnackbarMessage(R.string.mail_no_clients));
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		finish();
	}

	/**
	 * Posts FlagEvent true and then false around the read, and last a sticky NamedBundleEvent that
	 * carries the log text and the given extras.
	 */
	private void collectLogcat(final Bundle extras)
	{
		EventBus.getDefault().postSticky(new FlagEvent(true));

		final StringBuilder log = new StringBuilder();

		Process process = null;

		try {
			// With "-d", logcat dumps the buffer and exits, so readLine reaches the end. Error
			// output is merged into the same stream.
			process = new ProcessBuilder().command("logcat", "-d", "-v", "time")
				.redirectErrorStream(true).start();

			final BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line;

			while((line = in.readLine()) != null) {
				log.append(line).append(lineSeparator);
			}

		} catch(final IOException e) {
		} finally {
			// The process is destroyed whether the read ended normally or with an IOException.
			// After an IOException the log holds only the lines read so far.
			if(process != null) {
				process.destroy();
			}
		}

		EventBus.getDefault().postSticky(new FlagEvent(false));

		EventBus.getDefault().postSticky(new NamedBundleEvent(log.toString(), extras));
	}
}
