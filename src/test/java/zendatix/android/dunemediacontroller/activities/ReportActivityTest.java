/*
 * Drives ReportActivity under Robolectric through its dialogs. open builds the activity, idles the
 * main looper and checks which dialog title is showing; press clicks a button on the newest dialog
 * and idles again; await polls for results that arrive from other threads. One test follows a
 * crash report to the mail chooser and its attachment, the other follows the settings entry into
 * the report dialog and both of its buttons.
 */
package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import zendatix.android.dunemediacontroller.R;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	/** Idles the main looper until the value shows up (log collection runs on EventBus's background thread). */
	private static <T> T await(Supplier<T> value) {
		// Each pass idles the main looper and then asks the supplier. The first non-null value
		// ends the wait, and after 20000 ms of uptime the loop gives up with an AssertionError.
		for (long end = SystemClock.uptimeMillis() + 20000; SystemClock.uptimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			T found = value.get();
			if (found != null) return found;
			// Yielding between passes lets the thread that produces the value get a turn.
			Thread.yield();
		}
		throw new AssertionError("timed out");
	}

	private static ReportActivity open(Intent intent, int title) {
		// setup() takes the activity through create, start and resume. The idle that follows lets
		// posted work show the dialog before its title is read.
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// alertTitle is the title view inside an appcompat AlertDialog. Comparing it with the
		// string resource shows which of the activity's dialogs opened.
		TextView shown = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertEquals(report.getString(title), shown.getText().toString());
		return report;
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The idle runs work the click posted, so the caller sees its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A crash report (dialog 13) mails the build info and trace with the collected log attached (logcat here is stubs/bin/logcat on the tests' PATH). */
	@Test
	public void proceedMailsTheTraceAndTheLog() throws Exception {
		ReportActivity report = open(new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
				.putExtra("args_exception", "java.lang.IllegalStateException: boom"), R.string.dialog_title_crash_report);
		press(DialogInterface.BUTTON_POSITIVE);
		// The chooser starts only after the log has been collected, so it is polled for rather
		// than read right after the click.
		ShadowActivity.IntentForResult chooser = await(() -> shadowOf(report).getNextStartedActivityForResult());
		// The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent holds
		// the text and attachment checked below.
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(Build.MODEL) && text.contains("java.lang.IllegalStateException: boom"));
		// The attachment URI's path is opened as a local file so the collected log's content can
		// be checked.
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("logcat -d -v time"));
		// Answering the chooser request with RESULT_OK is what finishes the activity.
		shadowOf(report).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertTrue(report.isFinishing());
	}

	/** "Contact developer" in settings opens dialog 14: Cancel leaves; Proceed with no mail app shows the snackbar. */
	@Test
	public void contactDeveloperFromSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_contact_developer).performClick();
		// The click only records a started intent. That same intent opens the report activity
		// twice, once for each button.
		Intent contact = shadowOf(settings).getNextStartedActivity();
		ReportActivity cancelled = open(contact, R.string.dialog_title_report);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());

		// From here Robolectric throws ActivityNotFoundException for any intent that no activity
		// resolves. The mail intent therefore finds no client, and the activity has to fall back
		// to the snackbar.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ReportActivity report = open(contact, R.string.dialog_title_report);
		press(DialogInterface.BUTTON_POSITIVE);
		// The snackbar's text view appears after the click has been handled, so it is awaited.
		TextView text = await(() -> report.findViewById(android.support.design.R.id.snackbar_text));
		assertEquals(report.getString(R.string.mail_no_clients), text.getText().toString());
	}
}
