/*
 * Replaces the process-wide default uncaught-exception handler so a crash ends in one of two ways.
 * After an out-of-memory error, it sets a low-memory flag in shared preferences and restarts the
 * main activity. After any other throwable, it opens a report activity with the stack trace as
 * text. In both cases it then kills the process. The handler that was the default before the first
 * install is kept in a static field and is called only if one of these steps throws.
 */
package zendatix.android.dunemediacontroller;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import zendatix.android.dunemediacontroller.activities.DuneMediaControllerActivity;
import zendatix.android.dunemediacontroller.activities.ReportActivity;

import java.lang.Thread.UncaughtExceptionHandler;

/** アプリの異常終了を処理する */
public class CrashHandler implements UncaughtExceptionHandler {

	/** クラッシュの重複を防ぐ */
	private boolean mCrashed = false;

	/** 既定のハンドラ */
	private static UncaughtExceptionHandler sDefaultHandler;

	/** コンテキスト */
	private Context context;

	private CrashHandler() {
	}

	/** キャッチャをインストールする */
	public static void install(Context context) {
		final CrashHandler handler = new CrashHandler();
		handler.context = context;
		// Only the first captured handler is kept, so a second install call cannot store an
		// earlier CrashHandler as the fallback and send the fallback back into this class.
		if (sDefaultHandler == null)
			sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/** 例外を捕まえる */
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// 複数スレッドで例外が起きた場合、二回ハンドルしてしまうので防ぐ
		if (!mCrashed) {
			mCrashed = true;

			// ログを出力する
			exception.printStackTrace();

			try {
				// Out of memory: sets the low-memory preference and restarts the main activity
				// in a cleared task instead of showing the report.
				if (exception instanceof OutOfMemoryError) {
					PreferenceManager
							.getDefaultSharedPreferences(this.context).edit()
							.putBoolean("repository_low_memory", true)
							.apply();

					Intent intent = new Intent(this.context,
							DuneMediaControllerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					this.context.startActivity(intent);
				} else {
					// アクティビティを起動する
					Intent intent = new Intent(this.context,
							ReportActivity.class);
					// Starting an activity from a non-activity context, such as the Application
					// that install receives, requires FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("args_exception",
							Log.getStackTraceString(exception));
					this.context.startActivity(intent);
				}

				// 自分を終了させる
				android.os.Process.killProcess(android.os.Process.myPid());
				// killProcess normally ends the process here, and System.exit with status 10 is a
				// second attempt to end it.
				System.exit(10);
			} catch (Throwable ex) {
				// 何か失敗したのだから可能な限り既定に聞いてみる
				if (sDefaultHandler != null)
					sDefaultHandler.uncaughtException(thread, exception);
			}
		}
	}
}
