/*
 * Sets up process-wide state when the process starts and stores itself in a static field so static
 * helpers can reach system services. It installs the crash handler and obtains the preference,
 * image-cache and app repositories. It then applies logging and ad settings based on the
 * debuggable flag and a stored preference, passes the screen size to the bitmap loader, and starts
 * the media server service. Version code and name are read lazily from the package manager and
 * cached, and the preference repository is closed on termination.
 */
package zendatix.android.dunemediacontroller;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import zendatix.android.dunemediacontroller.cache.AppRepository;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.BitmapLoader;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.mediaserver.MediaServerService;
import zendatix.android.dunemediacontroller.files.FileFactory;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class DMCApplication extends Application {

	// 自身のインスタンス
	private static DMCApplication instance = null;

	/** バージョンコード */
	private int versionCode = -1;

	/** バージョンネーム */
	private String versionName = null;

	/**
	 * Returns null until onCreate has run, so isWifiConnected and getWifiIpAddress may only be
	 * called after the application is created.
	 */
	public static synchronized DMCApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Lock extended logging for debuggable builds and install the crash
		// handler.
		final boolean debuggable = isDebuggable();
		Logger.lockExtendedLogging(debuggable);
		// The crash handler is installed before the repositories and services are set up, so
		// failures in the rest of onCreate reach it.
		CrashHandler.install(this);

		preferences = Repository.getInstance(this);
		imageCache = ImageCache.getInstance();
		repository = AppRepository.getInstance();

		// The preference is read only after the Repository exists at the line above, and it counts
		// as false when it is unset.
		final boolean extendedLogging = preferences.getPreferenceBoolean(
				"repository_extended_logging", false);
		Logger.setExtendedLogging(extendedLogging);

		// Ads are enabled only in builds that are not debuggable.
		Utils.setAdsEnabled(!debuggable);
		FileFactory.configureSmb();

		DisplayMetrics metrics = ColorHelper
				.getDisplayMetrics((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		// The player size is taken from the display metrics in pixels at application creation.
		BitmapLoader.setPlayerSize(metrics.widthPixels, metrics.heightPixels);

		startMediaServer();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Repository repository;
		if ((repository = Repository.getInstance()) != null)
			repository.close();
	}

	/** パッケージのバージョンコードを取得する */
	public int getVersionCode() {
		// -1 means the code has not been read yet. If the lookup fails, the field stays -1, so
		// every later call retries and returns -1.
		if (versionCode == -1) {
			try {
				final PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				versionCode = info.versionCode;
			} catch (final NameNotFoundException e) {
				if (Logger.isDebugEnabled())
					Log.e("DMCApplication", "Name not found", e);
			}
		}
		return versionCode;
	}

	/** パッケージのバージョンネームを取得する */
	public String getVersionName() {
		// null means the name has not been read yet. A failed lookup leaves it null, so later
		// calls retry.
		if (versionName == null) {
			try {
				final PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				versionName = info.versionName;
			} catch (final NameNotFoundException e) {
				if (Logger.isDebugEnabled())
					Log.e("DMCApplication", "Name not found", e);
			}
		}
		return versionName;
	}

	/**
	 * 現在WIFIに接続しているかどうかを返す
	 * 
	 * @return WIFIに接続しているかどうか
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	public static InetAddress getWifiIpAddress() throws UnknownHostException {
		WifiManager wifiManager = (WifiManager) getInstance()
				.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

		// Convert little-endian to big-endian if needed
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
			ipAddress = Integer.reverseBytes(ipAddress);

		// 0xC0A80105 is negative as an int, and toByteArray yields the four bytes C0 A8 01 05,
		// which getByAddress reads as the address.
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

		return InetAddress.getByAddress(ipByteArray);
	}

	public boolean isDebuggable() {
		// The result is nonzero when the installed package is marked debuggable.
		int flags = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
		return flags != 0;
	}

	private void startMediaServer() {
		Intent intent = new Intent(getApplicationContext(),
				MediaServerService.class);
		// The service is started on every process start. If it is already running, Android
		// delivers the new start to the existing instance.
		startService(intent);
	}

	/** アプリの設定値を管理する */
	private Repository preferences;

	private ImageCache imageCache;

	private AppRepository repository;
}
