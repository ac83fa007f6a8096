/*
 * Stores player and media-collection records in a SQLite database, wraps the app's default shared
 * preferences, and keeps a few background images as private files, all through one process-wide
 * instance. Creating the instance starts a background thread. That thread opens the database,
 * which may run a schema migration, and then migrates preferences by comparing a stored version
 * key with the code's version. It also renders the scratch-board backgrounds, opens the image
 * cache and posts each state change on the event bus. Two latches hold callers back until the work
 * they depend on is finished: data methods wait for the database, and loadCachedBitmap waits for
 * the scratch boards. Rows are deleted softly through a _deleted flag, and a per-key lock map
 * makes access to each cached image file run one caller at a time.
 */
package zendatix.android.dunemediacontroller.connection;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.events.DeviceEvent;
import zendatix.android.dunemediacontroller.events.ShutdownEvent;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.FileUtils;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

/**
 * Instances come only from getInstance(Context), and the constructor returns before the database
 * is open. Every data method therefore waits on a latch first and returns a default (-1 id, false,
 * null or an empty array) when the database could not be opened.
 */
public class Repository extends SQLiteOpenHelper {

	private static final String TAG = "Repository";

	/**
	 * The SQLite schema version passed to the helper, which is also stored under the preference
	 * key "DuneMediaController". Raising it makes the helper call onUpgrade and makes initialize
	 * call upgradePreferences for the same old version.
	 */
	private static final int REPOSITORY_VERSION = 9;

	/**
	 * Positional arguments come from getCollectionSummaries, where %10$s is the server column and
	 * %11$s is _deleted. The result reads: SELECT _id, label AS title, CASE WHEN type = 'NETWORK'
	 * THEN '<network text>' || ' - ' || server ELSE '<local text>' END AS summary FROM collections
	 * WHERE _deleted = 0 ORDER BY title COLLATE LOCALIZED. The two texts are resource strings
	 * placed inside single quotes.
	 */
	private static final String selectCollectionTemplate = "SELECT %1$s, %2$s AS %3$s, " +
			"CASE WHEN %4$s = '%5$s' THEN '%6$s' || ' - ' || %10$s ELSE '%7$s' END AS %8$s " +
			"FROM %9$s WHERE %11$s = 0 ORDER BY %3$s COLLATE LOCALIZED";
	/**
	 * %9$s takes a whole WHERE clause built by the caller. Rows whose type equals %5$s get an
	 * empty summary, and every other row shows its host_name.
	 */
	private static final String selectPlayerTemplate = "SELECT %1$s, %2$s AS %3$s, " +
			"CASE WHEN %4$s = '%5$s' THEN '' ELSE %6$s END AS %7$s " +
			"FROM %8$s WHERE %9$s ORDER BY %2$s COLLATE LOCALIZED";

	public static final SlideAxis defaultSlideAxis = SlideAxis.HORIZONTAL;
	public static final OrientationMode defaultOrientationMode = OrientationMode.SENSOR;
	public static final IconLayout defaultIconLayout = IconLayout.ICON;

	/**
	 * Holds the context passed to the first getInstance(Context). It is used for preferences,
	 * private files, resources, the content resolver and system services.
	 */
	private static Context appContext;
	private static Repository instance = null;

	/**
	 * Stays null until the init thread's open attempt finishes, and remains null if that attempt
	 * fails. Read it only after waiting on databaseReady.
	 */
	private SQLiteDatabase database;
	private SharedPreferences preferences;

	/**
	 * Released exactly once, right after the open attempt, whether it succeeded or failed, so
	 * waiting callers never block forever on a failed open.
	 */
	private final CountDownLatch databaseReady = new CountDownLatch(1);
	/**
	 * Released after the scratch-board files are written, or straight away on the failure path. It
	 * is released before the image cache is opened.
	 */
	private final CountDownLatch cacheReady = new CountDownLatch(1);

	/**
	 * Holds one monitor object per file key, so reads and writes of the same private file run one
	 * at a time while different keys proceed in parallel. Entries are added on first use and never
	 * removed.
	 */
	private final ConcurrentMap<String, Object> keyLocks = new ConcurrentHashMap<String, Object>();

	private Repository(Context context) {
		// "DuneMediaController" is the database file name. onCreate, onUpgrade or onDowngrade run
		// later, on the init thread, inside getWritableDatabase.
		super(context, "DuneMediaController", null, REPOSITORY_VERSION);
		appContext = context;
		initialize();
	}

	private void initialize() {
		// Set synchronously, before the thread starts. Preference getters therefore work at once,
		// and onUpgrade and onDowngrade, which write preferences, find this field already
		// assigned.
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

		new Thread() {
			@Override
			public void run() {
				de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.INITIALIZING));

				try {
					// Opening may run onCreate, onUpgrade or onDowngrade. An SQLException closes
					// the helper and leaves database null, which sends the code down the CLOSED
					// path below.
					database = getWritableDatabase();
				} catch (SQLException e) {
					e.printStackTrace();
					close();
					database = null;
				}

				// Release callers waiting for the database
				databaseReady.countDown();

				if (database != null) {
					// A value of -1 means the key was never written, so no preference migration
					// runs. onUpgrade and onDowngrade store the old schema version here when the
					// key is missing. Example: an on-disk database at version 3 with no key makes
					// onUpgrade store 3; here 3 < 9, so upgradePreferences(3, 9) runs.
					int repositoryVersion = getPreferenceInt("DuneMediaController", -1);
					if (repositoryVersion != -1) {
						if (repositoryVersion < REPOSITORY_VERSION) {
							de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.UPGRADING));
							upgradePreferences(repositoryVersion, REPOSITORY_VERSION);
						} else if (repositoryVersion > REPOSITORY_VERSION) {
							de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.DOWNGRADING));
							downgradePreferences(repositoryVersion, REPOSITORY_VERSION);
						}
					}

					// Stamped after migration, so the next start sees the current version and
					// skips migration.
					setPreferenceInt("DuneMediaController", REPOSITORY_VERSION);

					if (DMCApplication.getInstance().isDebuggable())
						backupDatabase();

					de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.INITIALIZING_CACHE));

					// Runs before cacheReady is released, so loadCachedBitmap callers find the
					// scratch-board files already written.
					createScratchBoards();

					// Released before initCache, so bitmap loads from private files do not wait
					// for the image cache to open.
					cacheReady.countDown();

					initCache();

					de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.READY));
					// Posted sticky so subscribers that register after this point still receive
					// it. The failure path does the same with ShutdownEvent.
					de.greenrobot.event.EventBus.getDefault().postSticky(new ConnectEvent());
				} else {
					// Release callers waiting for the cache
					cacheReady.countDown();
					de.greenrobot.event.EventBus.getDefault().post(new DeviceEvent(RepositoryState.CLOSED));
					de.greenrobot.event.EventBus.getDefault().postSticky(new ShutdownEvent());
				}
			}
		}.start();
	}

	/**
	 * Synchronized lazy creation. The context passed on later calls is ignored once the instance
	 * exists.
	 */
	public static synchronized Repository getInstance(Context context) {
		if (instance == null) {
			instance = new Repository(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static synchronized Repository getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Enum fields are stored as their constant names in TEXT columns, and getCollection reads
		// them back with valueOf. The column order here must match the positional INSERT ...
		// SELECT statements in onUpgrade.
		db.execSQL("CREATE TABLE collections (_id INTEGER PRIMARY KEY AUTOINCREMENT, _deleted INTEGER NOT NULL DEFAULT 0, " +
				"label TEXT NOT NULL, type TEXT NOT NULL , server TEXT, share TEXT, domain TEXT, directory TEXT, username TEXT, " +
				"password TEXT, anonymous INTEGER NOT NULL DEFAULT 1, magnification REAL NOT NULL DEFAULT 1.0, zoom INTEGER NOT NULL DEFAULT 0, " +
				"orientation TEXT NOT NULL, icon_layout TEXT NOT NULL, background_layout TEXT NOT NULL, slide_direction TEXT NOT NULL, " +
				"icon_path TEXT);");
		db.execSQL("CREATE TABLE players (_id INTEGER PRIMARY KEY AUTOINCREMENT, _deleted INTEGER NOT NULL DEFAULT 0, " +
				" label TEXT NOT NULL, type TEXT NOT NULL, host_name TEXT);");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int currentVersion, int targetVersion) {
		if (Logger.isVerbose()) {
			Log.w(TAG, "Downgrading database from version " + currentVersion + " to "
					+ targetVersion + ", which will destroy all old data");
		}

		// Downgrades always start from a clean slate
		db.execSQL("DROP TABLE IF EXISTS collections;");
		// Both tables are recreated empty, so every stored player and collection is lost.
		db.execSQL("DROP TABLE IF EXISTS players;");
		onCreate(db);

		// Storing the higher on-disk version makes initialize see a value above
		// REPOSITORY_VERSION, so it clears the preferences as well.
		if (!preferences.contains("DuneMediaController"))
			setPreferenceInt("DuneMediaController", currentVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version, int currentVersion) {
		if (Logger.isLoggable()) {
			Log.i(TAG, "Upgrading database from version " + version + " to " + currentVersion);
		}

		// Versions up to 3 are rebuilt from the old locations and players tables straight into the
		// current schema. Versions 4 to 8 take the stepwise branch instead; the two branches never
		// both run.
		if (version <= 3) {
			// Upgrade locations to collections
			if (version <= 1) {
				// Version 1 used an index_locations table without these columns. It is renamed and
				// widened so the shared copy below finds the same columns as in versions 2 and 3.
				db.execSQL("ALTER TABLE index_locations RENAME TO locations");
				db.execSQL("ALTER TABLE locations ADD COLUMN anonymous INTEGER NOT NULL DEFAULT 1");
				db.execSQL("ALTER TABLE locations ADD COLUMN dune_path INTEGER NOT NULL DEFAULT 0");
			}

			// The old tables are renamed first, so onCreate can create the new tables under the
			// same names.
			db.execSQL("ALTER TABLE locations RENAME TO locations_old;");
			db.execSQL("ALTER TABLE players RENAME TO players_old;");

			onCreate(db);

			File externalStorage = Environment.getExternalStorageDirectory();
			// Local directories were stored relative to a base: the external storage path for
			// version 1, and its parent for versions 2 and 3. Example: with external storage at
			// /sdcard, version 1 prefixes "/sdcard/" and later versions prefix "/".
			String localPath = version <= 1 ? externalStorage.getPath() : externalStorage.getParent();
			if (!localPath.endsWith("/")) localPath += "/";

			db.execSQL("UPDATE locations_old SET directory = '" + localPath + "' || directory WHERE type = 0");

			// Magnification and zoom are read here from the old global preferences.
			// upgradePreferences removes those keys only after getWritableDatabase returns, so
			// this read sees them. Every migrated collection gets landscape, best-fit, fit,
			// horizontal and an empty icon path.
			String collectionsInsertSQL = "INSERT INTO collections SELECT _id, 0, label, CASE type WHEN 0 THEN 'LOCAL' ELSE 'NETWORK' END, " +
					"server, share, domain, directory, username, password, anonymous, "
					+ getPreferenceDouble("repository_magnification", 1.0d) + ", "
					+ getPreferenceInt("repository_zoom", 0)
					+ ", '" + MediaSource.ScreenOrientation.LANDSCAPE + "', '" + MediaSource.SizingMode.BEST_FIT + "', '" + MediaSource.ScaleMode.FIT
					+ "', '" + MediaSource.ViewDirection.HORIZONTAL + "', '' FROM locations_old;";
			db.execSQL(collectionsInsertSQL);

			// Old type 1 becomes the DUNE type and every other value becomes LOCAL. The old
			// ipaddress column fills host_name, following the players column order from onCreate.
			String playersInsertSQL = "INSERT INTO players SELECT _id, 0, label, CASE type WHEN 1 THEN '" + MediaLocation.SourceType.DUNE +
					"' ELSE '" + MediaLocation.SourceType.LOCAL + "' END, ipaddress AS host_name FROM players_old;";
			db.execSQL(playersInsertSQL);

			db.execSQL("DROP TABLE IF EXISTS locations_old;");
			db.execSQL("DROP TABLE IF EXISTS players_old;");
			db.execSQL("DROP TABLE IF EXISTS indexes;");
		} else {
			if (version <= 5) {
				db.execSQL("UPDATE remote_controls SET image = 'ICON_PARENT' WHERE image = 'BACKGROUND'");
			}

			if (version <= 6) {
				db.execSQL("UPDATE collections SET background_layout = 'FILL' WHERE background_layout = 'ROTATE'");
			}

			if (version <= 8) {
				// The current tables are rebuilt from renamed copies, and the old devices table
				// becomes players.
				db.execSQL("ALTER TABLE collections RENAME TO collections_old;");
				db.execSQL("ALTER TABLE devices RENAME TO devices_old;");

				onCreate(db);

				// The row with _id -1 is dropped before the copy, and device types NONE and OTHER
				// are mapped or removed. Row ids are kept during the copy, so stored preferences
				// that refer to a player id stay valid.
				db.delete("collections_old", "_id = -1", null);
				db.execSQL("UPDATE devices_old SET type = 'LOCAL' WHERE type = 'NONE'");
				db.delete("devices_old", "type = 'OTHER'", null);

				db.execSQL("INSERT INTO players SELECT _id, 0, label, type, ipaddress AS host_name FROM devices_old;");
				db.execSQL("INSERT INTO collections SELECT _id, 0, label, type, server, share, domain, directory, " +
						"username, password, anonymous, magnification, zoom, orientation, icon_layout, background_layout, " +
						"slide_direction, '' FROM collections_old;");

				// Migrate the first remote
				Cursor remote = db.query("remote_controls",
						new String[] { "layout", "image", "orientation", "wake_lock", "slide_direction", "check_playback" },
						null, null, null, null, null);
				// Only the first remote_controls row is copied into preferences. Any other rows
				// are lost when the table is dropped below.
				if (remote != null) {
					if (remote.moveToFirst()) {
						setPreferenceBoolean("repository_music_layout", "MUSIC".equals(remote.getString(remote.getColumnIndex("layout"))));
						setPreferenceString("repository_remote_control_image", remote.getString(remote.getColumnIndex("image")));
						setPreferenceString("repository_remote_control_orientation", remote.getString(remote.getColumnIndex("orientation")));
						// wake_lock is read as a string and parsed, while check_playback is read
						// as an int. Both become true only when the value is 1.
						setPreferenceBoolean("repository_remote_control_wake_lock",
								Integer.valueOf(remote.getString(remote.getColumnIndex("wake_lock"))) == 1);
						setPreferenceString("repository_remote_control_slide_direction", remote.getString(remote.getColumnIndex("slide_direction")));
						setPreferenceBoolean("repository_remote_control_check_playback",
								remote.getInt(remote.getColumnIndex("check_playback")) == 1);
					}

					remote.close();
				}

				db.execSQL("DROP TABLE IF EXISTS theaters");
				db.execSQL("DROP TABLE IF EXISTS ip_commands");
				db.execSQL("DROP TABLE IF EXISTS remote_controls");
				db.execSQL("DROP TABLE IF EXISTS commands");
				db.execSQL("DROP TABLE IF EXISTS devices_old");
				db.execSQL("DROP TABLE IF EXISTS collections_old");
			}
		}

		// Stores the old schema version for initialize when the key is missing, so preference
		// migration starts from the same version as the schema migration.
		if (!preferences.contains("DuneMediaController"))
			setPreferenceInt("DuneMediaController", version);
	}

	/**
	 * Blocks until the open attempt has finished. An interrupt ends the wait early, and the result
	 * then reflects whatever database holds at that moment.
	 */
	private boolean isDatabaseAvailable() {
		try {
			// Wait until the database has been opened
			databaseReady.await();
		} catch (InterruptedException e) {
		}

		return database != null;
	}

	/**
	 * An id of -1 inserts a new row and returns the new row id; insert itself returns -1 on error.
	 * Any other id updates that row and is returned unchanged, whether or not a row matched.
	 */
	public long savePlayer(MediaLocation source) {
		long id = source.getId();
		if (isDatabaseAvailable()) {
			if (id == -1) {
				id = database.insert("players", null, toValues(source));
			} else {
				database.update("players", toValues(source), "_id = " + id, null);
			}
		}
		return id;
	}

	public long saveCollection(MediaSource location) {
		// The row id comes from getId, and -1 marks a new row. The id is returned
		// unchanged when the database is unavailable.
		long id = location.getId();
		if (isDatabaseAvailable()) {
			if (id == -1) {
				id = database.insert("collections", null, toValues(location));
			} else {
				database.update("collections", toValues(location), "_id = " + location.getId(), null);
			}
		}
		return id;
	}

	/**
	 * Soft delete in two steps: rows flagged earlier are purged, then this row is flagged. As a
	 * result, undeleteAllPlayers can restore only the rows flagged since the last delete.
	 */
	public boolean deletePlayer(long id) {
		boolean deleted = false;

		if (isDatabaseAvailable()) {
			// Purge rows that were soft-deleted earlier
			database.delete("players", "_deleted = 1", null);

			ContentValues deletedValue = new ContentValues();
			deletedValue.put("_deleted", 1);

			deleted = database.update("players", deletedValue, "_id = " + id, null) > 0;
			// A deleted default player is also cleared from the default-player preference, which
			// falls back to -1.
			if (deleted && getPreferenceLong("repository_default_player_id", -1) == id) {
				setPreferenceLong("repository_default_player_id", -1);
			}
		}

		return deleted;
	}

	public boolean undeleteAllPlayers() {
		boolean undeleted = false;

		if (isDatabaseAvailable()) {
			ContentValues deletedValue = new ContentValues();
			deletedValue.put("_deleted", 0);

			// The update has no WHERE clause, so it matches every row, including rows already at
			// 0. The result is therefore true whenever the table has any rows.
			undeleted = database.update("players", deletedValue, null, null) > 0;
		}

		return undeleted;
	}

	/**
	 * Follows the same two-step soft delete as deletePlayer, but no preference refers to
	 * collections.
	 */
	public boolean deleteCollection(long id) {
		boolean deleted = false;

		if (isDatabaseAvailable()) {
			// Purge rows that were soft-deleted earlier
			database.delete("collections", "_deleted = 1", null);

			ContentValues deletedValue = new ContentValues();
			deletedValue.put("_deleted", 1);

			deleted = database.update("collections", deletedValue, "_id = " + id, null) > 0;
		}

		return deleted;
	}

	public boolean undeleteAllCollections() {
		boolean undeleted = false;

		if (isDatabaseAvailable()) {
			ContentValues deletedValue = new ContentValues();
			deletedValue.put("_deleted", 0);

			undeleted = database.update("collections", deletedValue, null, null) > 0;
		}

		return undeleted;
	}

	public MediaLocation getPlayer(long id) {
		MediaLocation media = null;
		if (isDatabaseAvailable()) {
			// The query does not filter on _deleted, so a soft-deleted row is still returned until
			// the next delete purges it. A type name that is not an enum constant makes valueOf
			// throw.
			Cursor players = database.query(true, "players", null, "_id = " + id, null, null, null, null, null);
			if (players != null) {
				if (players.moveToFirst()) {
					media = new MediaLocation(id,
							players.getString(players.getColumnIndex("label")),
							MediaLocation.SourceType.valueOf(players.getString(players.getColumnIndex("type"))),
							players.getString(players.getColumnIndex("host_name")));
				}
				players.close();
			}
		}
		return media;
	}

	public MediaSource getCollection(long id) {
		MediaSource source = null;
		if (isDatabaseAvailable()) {
			// Every column is read by name into the MediaSource constructor. The four enum columns
			// go through valueOf, which throws on an unknown name.
			Cursor collections = database.query(true, "collections", null, "_id = " + id, null, null, null, null, null);
			if (collections != null) {
				if (collections.moveToFirst()) {
					source = new MediaSource(id,
							collections.getString(collections.getColumnIndex("label")),
							MediaSource.SourceType.valueOf(collections.getString(collections.getColumnIndex("type"))),
							collections.getString(collections.getColumnIndex("server")),
							collections.getString(collections.getColumnIndex("share")),
							collections.getString(collections.getColumnIndex("domain")),
							collections.getString(collections.getColumnIndex("directory")),
							collections.getString(collections.getColumnIndex("username")),
							collections.getString(collections.getColumnIndex("password")),
							collections.getInt(collections.getColumnIndex("anonymous")) == 1,
							collections.getFloat(collections.getColumnIndex("magnification")),
							collections.getInt(collections.getColumnIndex("zoom")),
							MediaSource.ScreenOrientation.valueOf(collections.getString(collections.getColumnIndex("orientation"))),
							MediaSource.SizingMode.valueOf(collections.getString(collections.getColumnIndex("icon_layout"))),
							collections.getString(collections.getColumnIndex("icon_path")),
							MediaSource.ScaleMode.valueOf(collections.getString(collections.getColumnIndex("background_layout"))),
							MediaSource.ViewDirection.valueOf(collections.getString(collections.getColumnIndex("slide_direction"))));
				}
				collections.close();
			}
		}
		return source;
	}

	/**
	 * Returns an open cursor with the columns _id, title and summary, which the caller must close.
	 * Returns null when the database is unavailable.
	 */
	public Cursor getCollectionSummaries() {
		Cursor collections = null;
		if (isDatabaseAvailable()) {
			String sql = String.format(Locale.US, selectCollectionTemplate, "_id", "label", "title",
					"type", MediaSource.SourceType.NETWORK, appContext.getString(R.string.collection_type_network),
					appContext.getString(R.string.collection_type_local), "summary",
					"collections", "server", "_deleted");

			collections = database.rawQuery(sql, null);
		}
		return collections;
	}

	public Cursor getPlayerSummaries(boolean dune) {
		Cursor players = null;
		if (isDatabaseAvailable()) {
			String whereClause = "_deleted = 0";

			// Example: with dune true, the clause becomes "_deleted = 0 AND type = 'DUNE'".
			if (dune) whereClause += String.format(Locale.US, " AND %1$s = '%2$s'", "type", MediaLocation.SourceType.DUNE);

			String sql = String.format(Locale.US, selectPlayerTemplate, "_id", "label", "title",
					"type", MediaLocation.SourceType.TEST, "host_name", "summary", "players",
					whereClause);

			players = database.rawQuery(sql, null);
		}
		return players;
	}

	/**
	 * Returns ids in query order. The array is empty when the database is unavailable or when no
	 * rows match.
	 */
	public long[] getPlayerIds(boolean dune) {
		long[] ids = new long[0];
		if (isDatabaseAvailable()) {
			String whereClause = "_deleted = 0";

			if (dune) whereClause += String.format(Locale.US, " AND %1$s = '%2$s'", "type", MediaLocation.SourceType.DUNE);

			Cursor idCursor = database.query(true, "players", new String[] { "_id" },
					whereClause, null, null, null, null, null);
			if (idCursor != null) {
				List<Long> idList = new ArrayList<Long>();
				while (idCursor.moveToNext()) {
					idList.add(idCursor.getLong(idCursor.getColumnIndex("_id")));
				}
				idCursor.close();

				ids = new long[idList.size()];
				for (int i = 0; i < ids.length; ++i)
					ids[i] = idList.get(i);
			}
		}
		return ids;
	}

	public int getPreferenceInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	/**
	 * commit writes synchronously and returns whether the write succeeded. Every setter in this
	 * group works the same way.
	 */
	public boolean setPreferenceInt(String key, int value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		return edit.commit();
	}

	public String getPreferenceString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean setPreferenceString(String key, String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		return edit.commit();
	}

	public <E extends Enum<E>> E getPreferenceEnum(String key, Class<E> enumType, E defaultValue) {
		// The default is passed as its constant name, and the stored string is converted back with
		// Enum.valueOf. A stored name that is not a constant, or a null default with no stored
		// value (which gives the string "null"), throws IllegalArgumentException.
		return Enum.valueOf(enumType, preferences.getString(key, String.valueOf(defaultValue)));
	}

	public boolean setPreferenceEnum(String key, Enum enumValue) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, String.valueOf(enumValue));
		return edit.commit();
	}

	public double getPreferenceDouble(String key, double defaultValue) {
		// The value is stored as a float, so it keeps only float precision.
		return preferences.getFloat(key, (float) defaultValue);
	}

	public long getPreferenceLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public boolean setPreferenceLong(String key, long value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, value);
		return edit.commit();
	}

	public boolean getPreferenceBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public boolean setPreferenceBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		return edit.commit();
	}

	public boolean removePreference(String key) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(key);
		return edit.commit();
	}

	/**
	 * Called when the stored version is higher than the code's version. It wipes every preference,
	 * including the version key, which initialize writes again right after.
	 */
	private void downgradePreferences(int currentVersion, int targetVersion) {
		if (Logger.isVerbose()) {
			Log.w(TAG, "Downgrading repository from version " + currentVersion + " to " + targetVersion +
					", which will destroy all old data");
		}

		SharedPreferences.Editor edit = preferences.edit();
		// apply updates the in-memory preferences at once and writes to disk in the background.
		// The commit that follows in initialize therefore keeps the new version key.
		edit.clear();
		edit.apply();
	}

	/**
	 * The blocks are cumulative thresholds, so each one runs for every older version. Example:
	 * version 3 runs the blocks for 3, 6, 7 and 8, while version 7 runs only the blocks for 7 and
	 * 8.
	 */
	private void upgradePreferences(int version, int newVersion) {
		if (Logger.isLoggable()) {
			Log.w(TAG, "Upgrading repository from version " + version + " to " + newVersion);
		}

		if (version <= 1) {
			// Clean up legacy settings
			if (preferences.contains("magnification")) removePreference("magnification");
			if (preferences.contains("overscan")) removePreference("overscan");
			if (preferences.contains("ipAddressPlayer") || preferences.contains("player")) {
				removePreference("ipAddressPlayer");
				removePreference("player");
			}
			if (preferences.contains("vibrateOn")) removePreference("vibrateOn");
			if (preferences.contains("folderIndex")) removePreference("folderIndex");
		}

		if (version <= 3) {
			if (preferences.contains("repository_magnification")) removePreference("repository_magnification");
			if (preferences.contains("repository_zoom")) removePreference("repository_zoom");
			if (preferences.contains("repository_dune_path")) removePreference("repository_dune_path");
			if (preferences.contains("repository_vibrate_duration")) removePreference("repository_vibrate_duration");

			// These image files sit in the parent of the external cache directory, not in the
			// cache directory itself.
			File externalCache = appContext.getExternalCacheDir().getParentFile();
			new File(externalCache, "logo_landscape").delete();
			new File(externalCache, "logo_portrait").delete();
			new File(externalCache, "background_landscape").delete();
			new File(externalCache, "background_portrait").delete();

			if (preferences.contains("repository_browse_trail")) removePreference("repository_browse_trail");
			// A stored -1 is normalized to the defaults 0 (cache limit) and 3000 (indicator
			// duration).
			if (getPreferenceLong("repository_cache_limit", 0) == -1) setPreferenceLong("repository_cache_limit", 0);
			if (getPreferenceInt("repository_page_indicator_duration", 3000) == -1)
				setPreferenceInt("repository_page_indicator_duration", 3000);
		}

		if (version <= 6) {
			deleteCacheDirectory("images");
		}

		if (version <= 7) {
			appContext.deleteFile("logo_landscape");
			appContext.deleteFile("background_splash_landscape");
			appContext.deleteFile("background_splash_portrait");
			appContext.deleteFile("background_scratch_board_landscape");
			appContext.deleteFile("background_scratch_board_portrait");
		}

		if (version <= 8) {
			if (preferences.contains("repository_browse_trail")) removePreference("repository_browse_trail");
			if (preferences.contains("repository_whats_new")) removePreference("repository_whats_new");
			if (preferences.contains("repository_index_id")) removePreference("repository_index_id");

			deleteCacheDirectory("lists");

			appContext.deleteFile("background_splash_landscape");
			appContext.deleteFile("background_splash_portrait");

			if (preferences.contains("repository_welcome_shown")) removePreference("repository_welcome_shown");
		}
	}

	/**
	 * The directory is first renamed to a timestamped sibling, for example images to
	 * images_<millis>, so a new directory under the original name can be created at once. If the
	 * rename fails, for instance because the directory is absent, nothing is deleted.
	 */
	private void deleteCacheDirectory(String path) {
		File cache = new File(appContext.getExternalCacheDir(), path + "/");

		File toDelete = new File(cache.getPath() + "_" + System.currentTimeMillis());
		if (cache.renameTo(toDelete)) {
			try {
				FileUtils.deleteRecursively(toDelete);
				//noinspection ResultOfMethodCallIgnored
				toDelete.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initCache() {
		// The heap limit is converted to KiB. The memory cache gets one eighth of it, or one
		// sixteenth in low-memory mode. Example: a 64 MiB heap gives 65536 KiB, so 8192 KiB, or
		// 4096 KiB in low-memory mode.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);

		long diskSize = getInstance().getPreferenceLong("repository_cache_limit", 0);
		// The limit preference is in MiB, and zero or a negative value gives 0 bytes. Example: 50
		// gives 52,428,800 bytes.
		long cacheBytes = diskSize > 0 ? diskSize * 1024 * 1024 : 0;

		boolean lowMemory = getPreferenceBoolean("repository_low_memory", false);
		ImageCache.open(appContext.getExternalCacheDir(),
				maxMemory / (lowMemory ? 16 : 8),
				cacheBytes);
	}

	private void createScratchBoards() {
		// Only missing files are rendered, so one that failed to be written is attempted again on
		// the next start.
		List<String> files = Arrays.asList(appContext.fileList());

		for (String file : new String[] { "background_scratch_board_landscape", "background_scratch_board_portrait" }) {
			if (!files.contains(file)) {
				DisplayMetrics metrics = ColorHelper.getDisplayMetrics(
						(WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE));
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				// maxWidth is the longer screen side and maxHeight the shorter, whatever the
				// current rotation. The portrait board passes them swapped.
				int maxWidth = height > width ? height : width;
				int maxHeight = height > width ? width : height;

				if (file.equals("background_scratch_board_landscape")) {
					cacheScratchBoard(R.drawable.background_scratched_board_land, maxWidth, maxHeight, "background_scratch_board_landscape");
				} else if (file.equals("background_scratch_board_portrait")) {
					cacheScratchBoard(R.drawable.background_scratched_board_port, maxHeight, maxWidth, "background_scratch_board_portrait");
				}
			}
		}
	}

	/**
	 * Only NETWORK sources keep server, share, domain, username and password. Other types store
	 * empty strings and anonymous 1, and a NETWORK source stores anonymous 0 only when it is not a
	 * guest.
	 */
	private ContentValues toValues(MediaSource source) {
		ContentValues values = new ContentValues();
		values.put("type", String.valueOf(source.getSourceType()));
		values.put("label", source.getDisplayName());
		values.put("directory", source.getPath());
		values.put("server", source.getSourceType() == MediaSource.SourceType.NETWORK ? source.getHost() : "");
		values.put("share", source.getSourceType() == MediaSource.SourceType.NETWORK ? source.getShare() : "");
		values.put("domain", source.getSourceType() == MediaSource.SourceType.NETWORK ? source.getDomain() : "");
		values.put("username", source.getSourceType() == MediaSource.SourceType.NETWORK ? source.getUsername() : "");
		values.put("password", source.getSourceType() == MediaSource.SourceType.NETWORK ? source.getPassword() : "");
		values.put("anonymous", source.getSourceType() == MediaSource.SourceType.NETWORK && !source.getGuest() ? 0 : 1);
		values.put("magnification", source.getScale());
		values.put("zoom", source.getZoom());
		values.put("orientation", String.valueOf(source.getOrientation()));
		values.put("icon_layout", String.valueOf(source.getSizing()));
		values.put("icon_path", Utils.nonNull(source.getIconPath()));
		values.put("background_layout", String.valueOf(source.getScaleMode()));
		values.put("slide_direction", String.valueOf(source.getDirection()));
		return values;
	}

	/**
	 * _deleted is not set here. Inserts therefore get the column default 0, and updates leave the
	 * flag unchanged.
	 */
	private ContentValues toValues(MediaLocation source) {
		ContentValues values = new ContentValues();
		values.put("type", String.valueOf(source.getType()));
		values.put("label", source.getName());
		values.put("host_name", source.getPath());
		return values;
	}

	/**
	 * initialize posts these states in order: INITIALIZING, then UPGRADING or DOWNGRADING when
	 * needed, then INITIALIZING_CACHE and READY. CLOSED is posted only when the database could not
	 * be opened.
	 */
	public enum RepositoryState {
		CLOSED, INITIALIZING, UPGRADING, DOWNGRADING, INITIALIZING_CACHE, READY
	}

	public enum SlideAxis {
		HORIZONTAL, VERTICAL
	}

	public enum OrientationMode {
		LANDSCAPE, PORTRAIT, SENSOR
	}

	public enum IconLayout {
		ICON_PARENT, ICON
	}

	public void removeCachedFile(String key) {
		Object keyLock;

		// The check and the put are done under one monitor, so two threads cannot create different
		// lock objects for the same key.
		synchronized (keyLocks) {
			if (keyLocks.containsKey(key)) {
				keyLock = keyLocks.get(key);
			} else {
				keyLock = new Object();
				keyLocks.put(key, keyLock);
			}
		}

		synchronized (keyLock) {
			appContext.deleteFile(key);
		}
	}

	/**
	 * Decodes the image at uri, scales it to the screen, and saves it as a PNG in the private file
	 * named by key. Returns true only when the file was written.
	 */
	public boolean cacheCustomBackground(Uri uri, String key) {
		Object keyLock;

		synchronized (keyLocks) {
			if (keyLocks.containsKey(key)) {
				keyLock = keyLocks.get(key);
			} else {
				keyLock = new Object();
				keyLocks.put(key, keyLock);
			}
		}

		synchronized (keyLock) {
			boolean failed = true;
			Bitmap cachedBitmap;

			InputStream bitmapStream = null;
			try {
				bitmapStream = appContext.getContentResolver().openInputStream(uri);

				// Decode image dimensions only
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The first decode reads only the dimensions. The stream is then reopened, because
				// decoding the bounds consumes it.
				BitmapFactory.decodeStream(bitmapStream, null, options);
				bitmapStream.close();

				int bitmapWidth = options.outWidth;
				int bitmapHeight = options.outHeight;

				DisplayMetrics metrics = ColorHelper.getDisplayMetrics(
						(WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE));
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				int maxWidth = height > width ? height : width;
				int maxHeight = height > width ? width : height;

				double scale = 1d;
				if (key.equals("background_custom_landscape")) {
					// Both keys fit the image inside the screen for their orientation. Example: on
					// a 1080x1920 screen, maxWidth is 1920 and maxHeight 1080; a 4000x3000 image
					// under the landscape key gets min(0.48, 0.36) = 0.36. Any other key keeps
					// scale 1 and the full size.
					scale = Math.min(maxWidth / (double) bitmapWidth, maxHeight / (double) bitmapHeight);
				} else if (key.equals("background_custom_portrait")) {
					scale = Math.min(maxHeight / (double) bitmapWidth, maxWidth / (double) bitmapHeight);
				}

				// Subsampling cuts memory during the decode, and adding 0.2 rounds up when 1/scale
				// is close to the next integer. Example: 1/0.36 is about 2.78, plus 0.2 gives
				// 2.98, so the sample size is 2.
				int sampleSize = (int) Math.max(1d / scale + 0.2d, 1d);

				bitmapStream = appContext.getContentResolver().openInputStream(uri);
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
				bitmapStream.close();

				// The final size comes from the original dimensions, not the subsampled ones, so
				// subsampling changes only decode memory. Example: 4000x3000 at 0.36 gives
				// 1440x1080, with at least 1 pixel per side.
				int scaledWidth = Math.max((int) (bitmapWidth * scale), 1);
				int scaledHeight = Math.max((int) (scale * bitmapHeight), 1);
				cachedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
				// The intermediate bitmap is recycled unless createScaledBitmap returned the same
				// object, which can happen when the size already matches.
				if (cachedBitmap != bitmap) bitmap.recycle();
			} catch (Throwable t) {
				// Any decode failure closes the stream, returns false and writes nothing.
				Utils.closeQuietly(bitmapStream);
				// failed is still true here, so a failed decode returns false without writing a
				// file.
				return !failed;
			}

			try {
				// Overwrites any earlier file under the same key. An error while writing leaves
				// failed set to true, so the method returns false.
				FileOutputStream fileStream = appContext.openFileOutput(key, Context.MODE_PRIVATE);

				// Save as lossless PNG
				cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
				fileStream.close();

				failed = false;
			} catch (Throwable t) {
				// Ignore
			}

			return !failed;
		}
	}

	/**
	 * Returns null for a missing file (openFileInput throws) or for any other error. It waits on
	 * cacheReady so the scratch boards exist before they are read.
	 */
	public Bitmap loadCachedBitmap(String key) {
		Bitmap bitmap = null;

		try {
			// Wait for initialization to complete
			cacheReady.await();

			Object keyLock;

			synchronized (keyLocks) {
				if (keyLocks.containsKey(key)) {
					keyLock = keyLocks.get(key);
				} else {
					keyLock = new Object();
					keyLocks.put(key, keyLock);
				}
			}

			synchronized (keyLock) {
				FileInputStream fileStream = appContext.openFileInput(key);
				bitmap = BitmapFactory.decodeStream(fileStream);
				fileStream.close();

				return bitmap;
			}
		} catch (Throwable t) {
			// Ignore
		}

		return bitmap;
	}

	/**
	 * Uses the same bounds-only decode, subsample and scale steps as cacheCustomBackground, but
	 * reads a drawable resource and takes no key lock. Errors are swallowed and leave no file.
	 */
	private void cacheScratchBoard(int drawable, int maxWidth, int maxHeight, String key) {
		try {
			// Decode image dimensions only
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(appContext.getResources(), drawable, options);

			int bitmapWidth = options.outWidth;
			int bitmapHeight = options.outHeight;

			double scale = Math.min(maxWidth / (double) bitmapWidth, maxHeight / (double) bitmapHeight);

			int sampleSize = (int) Math.max(1d / scale + 0.2d, 1d);

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(), drawable, options);

			int scaledWidth = Math.max((int) (bitmapWidth * scale), 1);
			int scaledHeight = Math.max((int) (bitmapHeight * scale), 1);
			Bitmap cachedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			if (cachedBitmap != bitmap) bitmap.recycle();

			FileOutputStream fileStream = appContext.openFileOutput(key, Context.MODE_PRIVATE);

			// Save as lossless PNG
			cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
			fileStream.close();
		} catch (Throwable t) {
			// Ignore
		}
	}

	/**
	 * Only debuggable builds call this. It copies the database file into the internal cache
	 * directory under a name built from the app version name, overwriting any earlier copy, and
	 * ignores I/O errors.
	 */
	private void backupDatabase() {
		try {
			File dbFile = new File(database.getPath());
			File dbBackupFile = new File(appContext.getCacheDir(), "db_" +
					DMCApplication.getInstance().getVersionName() + ".sqlite");
			if (dbFile.exists()) {
				FileInputStream dbStream = new FileInputStream(dbFile);
				FileOutputStream dbBackupStream = new FileOutputStream(dbBackupFile);
				FileChannel dbChannel = dbStream.getChannel();
				FileChannel dbBackupChannel = dbBackupStream.getChannel();
				dbBackupChannel.transferFrom(dbChannel, 0, dbChannel.size());
				dbChannel.close();
				dbBackupChannel.close();

				dbStream.close();
				dbBackupStream.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}
}
