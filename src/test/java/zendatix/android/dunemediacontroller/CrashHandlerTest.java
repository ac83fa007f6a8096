/*
 * Checks the application's uncaught-exception handler under Robolectric. Each case throws on a
 * fresh thread, waits for it to end, and then reads the next activity the application started. An
 * ordinary exception must open the report with the stack trace and kill the process. An
 * out-of-memory error must restart the main activity and record a flag in the preferences.
 */
package zendatix.android.dunemediacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowProcess;

import zendatix.android.dunemediacontroller.activities.DuneMediaControllerActivity;
import zendatix.android.dunemediacontroller.activities.ReportActivity;

@RunWith(CrashHandlerTest.ExitlessRunner.class)
public class CrashHandlerTest {

	/** Robolectric's runner, which also makes CrashHandler's System.exit a no-op, so the handler cannot end the test JVM. */
	public static class ExitlessRunner extends RobolectricTestRunner {
		public ExitlessRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The base configuration is extended rather than replaced, so the usual Robolectric
			// instrumentation still applies.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(CrashHandler.class.getName())
					.addInterceptedMethod(new MethodRef("java.lang.System", "exit")).build();
		}
	}

	private static Intent crash(Application app, Runnable failing) throws InterruptedException {
		Thread thread = new Thread(failing);
		thread.start();
		// join ensures the thread's uncaught exception, and so the handler, has finished before
		// the started activity is read.
		thread.join();
		// Null when the handler started no activity; the caller's getComponent would then throw.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The handler DMCApplication installs reports a crash through ReportActivity, or restarts after out-of-memory. */
	@Test
	public void uncaughtExceptionStartsTheReportAndEndsTheProcess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent report = crash(app, () -> { throw new IllegalStateException("boom"); });
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra("args_exception").contains("IllegalStateException: boom"));
		// The shadow records Process.killProcess instead of carrying it out, so the kill can be
		// asserted.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		CrashHandler.install(app);
		Intent restart = crash(app, () -> { throw new OutOfMemoryError(); });
		assertEquals(DuneMediaControllerActivity.class.getName(), restart.getComponent().getClassName());
		// The flags must match exactly: a new task with the old one cleared, so the restart begins
		// on a fresh back stack.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		// The out-of-memory case must leave repository_low_memory set to true in the default
		// preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("repository_low_memory", false));
	}
}
