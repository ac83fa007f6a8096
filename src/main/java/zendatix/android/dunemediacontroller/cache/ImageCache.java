/*
 * Two-level cache, held as a process-wide singleton, for bitmaps and string lists tied to DuneFile
 * paths. Bitmaps live in an in-memory LRU and in a DiskLruCache entry with two values: the file's
 * timestamp as text, then PNG bytes. String lists are plain files in a "lists" directory holding a
 * long timestamp, the filter and the items joined by "@@". Every public accessor first blocks in
 * waitForOpen until open() has run once. An entry counts as current only while its stored
 * timestamp is at least the file's lastModified; stale entries are removed when found.
 */
package zendatix.android.dunemediacontroller.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.files.DuneFile;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

public class ImageCache {

	private LruCache<String, BitmapEntry> memoryCache;
	private DiskLruCache diskCache;
	private File listDir;
	private static ImageCache instance = null;

	/**
	 * Released once by open(); every public read or write waits on it, so callers on other threads
	 * block until the caches exist.
	 */
	private CountDownLatch ready = new CountDownLatch(1);

	private ImageCache() {
	}

	/**
	 * Rebuilds both caches on the first call and whenever either requested size differs from the
	 * current one; otherwise it returns the existing instance untouched. A diskSize of 0 means the
	 * whole usable space of the images directory.
	 */
	public synchronized static ImageCache open(File dir, int memorySize, long diskSize) {
		ImageCache cache = ImageCache.getInstance();
		if (cache.memoryCache == null || cache.diskCache == null ||
				cache.memoryCache.maxSize() != memorySize || cache.diskCache.getMaxSize() != diskSize) {
			cache.memoryCache = new LruCache<String, BitmapEntry>(memorySize) {
				@Override
				protected int sizeOf(String key, BitmapEntry value) {
					return entrySize(key, value);
				}

				protected int entrySize(String key, BitmapEntry value) {
					// Size is counted in KiB, so memorySize is a KiB budget: a 512x512 ARGB_8888
					// bitmap has 2048 row bytes times 512 rows, which is 1,048,576 bytes or 1024
					// units, so a budget of 4096 holds four of them.
					return (value.bitmap.getHeight() * value.bitmap.getRowBytes()) / 1024;
				}
			};

			try {
				dir.mkdirs();
				cache.listDir = new File(dir, "lists/");
				cache.listDir.mkdirs();
				File imgdir = new File(dir, "images/");
				imgdir.mkdirs();
				// App version 1 and two values per entry: index 0 is the timestamp string, index 1
				// the PNG stream.
				cache.diskCache = DiskLruCache.open(imgdir, 1, 2, (diskSize == 0 ? imgdir.getUsableSpace() : diskSize));

			} catch (Exception e) {
				e.printStackTrace();
				// With no disk cache, waitForOpen returns false, so every get and put becomes a
				// no-op returning null.
				cache.diskCache = null;
			}
			cache.ready.countDown();
		}
		return cache;
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public synchronized void setDiskCacheSize(long size) {
		if (waitForOpen()) {
			// As in open(), 0 means all usable space of the cache directory.
			diskCache.setMaxSize((size == 0 ? diskCache.getDirectory().getUsableSpace() : size));
		}
	}

	public synchronized boolean isDiskCacheOpen() {
		return diskCache != null;
	}

	public synchronized boolean isMemoryCacheOpen() {
		return memoryCache != null;
	}

	public Bitmap getBitmap(DuneFile file) {
		Bitmap res = null;
		if (waitForOpen()) {
			String key = cacheKey(file);
			long timestamp = fileTimestamp(file);

			if (Logger.isExtendedLogging()) {
				Log.d("Cache", "checking cache for " + file.getPath() + " with key " + key);
			}

			// A disk hit is copied into memory, so the next call for the same file skips decoding.
			res = readMemoryBitmap(key, timestamp);
			if (res == null) {
				res = readDiskBitmap(key, timestamp);
				if (res != null) {
					putMemoryBitmap(key, timestamp, res);
				}
			}
		}
		return res;
	}

	public String[] getStrings(DuneFile file, String filter) {
		String[] res = null;
		if (waitForOpen()) {
			String key = cacheKey(file);
			long timestamp = fileTimestamp(file);

			if (Logger.isExtendedLogging()) {
				Log.d("Cache", "checking cache for " + file.getPath() + " with key " + key);
			}

			res = readDiskStrings(key, timestamp, filter);
		}
		return res;
	}

	private boolean waitForOpen() {
		try {
			// An interrupt does not abort; the method just reports whether the disk cache is
			// present at that moment.
			ready.await();
		} catch (InterruptedException e) {
			// Proceed
		}
		return diskCache != null;
	}

	private Bitmap readDiskBitmap(String key, long timestamp) {
		Bitmap res = null;
		if (Logger.isExtendedLogging()) {
			Log.d("Cache", "checking external cache for " + key);
		}

		if (diskCache != null) {
			try {
				DiskLruCache.Snapshot entry = diskCache.get(key);
				if (entry == null) {
					if (Logger.isExtendedLogging()) {
						Log.d("Cache", key + " is no longer in external cache");
					}
				} else {
					try {
						long cachedts = Long.parseLong(entry.getString(0));
						// Equal timestamps count as current; a file whose timestamp could not be
						// read gets 0, which never makes a cached entry look older.
						if (cachedts < timestamp) {
							if (Logger.isExtendedLogging()) {
								Log.d("Cache", key + " in external cache is older");
							}
							diskCache.remove(key);
						} else {
							// Retry decoding a few times, freeing memory between attempts
							int tries = 3;
							// Decoding returns null both on OutOfMemoryError and on undecodable
							// data, and each null consumes one of the three attempts.
							while (res == null && tries > 0) {
								try {
									res = BitmapFactory.decodeStream(entry.getInputStream(1), null, null);
								} catch (OutOfMemoryError oom) {
									res = null;
								}
								if (res == null) {
									if (Logger.isDebugEnabled()) {
										Log.e("Cache", "Out of memory error while retrieving " + key);
									}
									tries--;
									System.gc();
									System.gc();
								} else {
									if (Logger.isExtendedLogging()) {
										Log.d("Cache", "got " + key + " from external cache");
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Closing the snapshot releases its input streams whatever the outcome of
						// decoding.
						entry.close();
					}
				}
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", key + " is no longer in external cache");
				}
			}
		}
		return res;
	}

	private String[] readDiskStrings(String key, long timestamp, String filter) {
		String[] res = null;
		if (Logger.isExtendedLogging()) {
			Log.d("Cache", "checking external cache for " + key);
		}

		if (listDir != null) {
			DataInputStream entry = null;
			try {
				File path = new File(listDir, key);
				if (path.exists()) {
					entry = new DataInputStream(new FileInputStream(path));
					long cachedts = entry.readLong();
					if (cachedts >= timestamp) {
						String cachedFilter = entry.readUTF();
						// The filter is compared after the same Utils.nonNull call used when
						// writing; a mismatch returns null but keeps the file.
						if (Utils.nonNull(filter).contentEquals(cachedFilter)) {
							String join = entry.readUTF();
							// An empty joined string yields an empty array rather than an array
							// holding one empty string.
							res = join.length() > 0 ? join.split("@@") : new String[0];
							if (Logger.isExtendedLogging()) {
								Log.d("Cache", "got " + key + " from external cache");
							}
						} else if (Logger.isExtendedLogging()) {
							Log.d("Cache", key + " in external cache has different filter");
						}
						entry.close();
					} else {
						if (Logger.isExtendedLogging()) {
							Log.d("Cache", key + " in external cache is older");
						}
						entry.close();
						// Stale list files are deleted on read rather than waiting to be
						// overwritten.
						path.delete();
					}
				} else if (Logger.isExtendedLogging()) {
					Log.d("Cache", key + " is no longer in external cache");
				}
			} catch (IOException e) {
				e.printStackTrace();
				Utils.closeQuietly(entry);
			}
		}
		return res;
	}

	/**
	 * Checks memory only, with no disk I/O or decoding, so it returns null for entries that exist
	 * only on disk.
	 */
	public Bitmap peekBitmap(DuneFile file) {
		Bitmap res = null;
		if (waitForOpen()) {
			String key = cacheKey(file);
			long timestamp = fileTimestamp(file);

			res = readMemoryBitmap(key, timestamp);
		}
		return res;
	}

	private Bitmap readMemoryBitmap(String key, long timestamp) {
		Bitmap res = null;
		if (Logger.isExtendedLogging()) {
			Log.d("Cache", "checking memory cache for " + key);
		}

		// The lock makes the get, timestamp check and remove one step, so another thread cannot
		// put a fresh entry that this removal then drops.
		synchronized (memoryCache) {
			BitmapEntry entry = memoryCache.get(key);
			if (entry == null) {
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", key + " is not in memory cache");
				}
			} else if (entry.timestamp >= timestamp) {
				res = entry.bitmap;
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", "got " + key + " from memory cache");
				}
			} else {
				memoryCache.remove(key);
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", key + " in cache is older");
				}
			}
		}
		return res;
	}

	private void putMemoryBitmap(String key, long timestamp, Bitmap value) {
		synchronized (memoryCache) {
			memoryCache.put(key, new BitmapEntry(timestamp, value));
			if (Logger.isExtendedLogging()) {
				Log.d("Cache", "stored in memory cache " + key);
			}
			logCacheSize();
		}
	}

	/**
	 * The write runs on a new thread, so a disk read right after putBitmap may still miss. On an
	 * I/O failure the edit is aborted, which drops the partial entry.
	 */
	private void putDiskBitmap(final String key, final long timestamp, final Bitmap value) {
		new Thread(new Runnable() {
			public void run() {
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", "put in external cache " + key);
				}
				if (diskCache != null) {
					try {
						DiskLruCache.Editor entry = diskCache.edit(key);
						// edit returns null while another edit of the same key is in progress;
						// that write is then silently skipped.
						if (entry != null) {
							try {
								entry.set(0, String.valueOf(timestamp));
								OutputStream out = entry.newOutputStream(1);
								value.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
								entry.commit();
								if (Logger.isExtendedLogging()) {
									Log.d("Cache", "stored in external cache " + key);
								}

							} catch (IOException e) {
								e.printStackTrace();
								entry.abort();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					logCacheSize();
				}
			}
		}).start();
	}

	/**
	 * Also asynchronous. writeUTF throws an IOException when the encoded text exceeds 65535 bytes,
	 * and the catch then deletes the file so no truncated list remains.
	 */
	private void putDiskStrings(final String key, final long timestamp, final String filter, final String[] value) {
		new Thread(new Runnable() {
			public void run() {
				if (Logger.isExtendedLogging()) {
					Log.d("Cache", "put in external cache " + key);
				}
				if (listDir != null) {
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(new FileOutputStream(new File(listDir, key)));
						out.writeLong(timestamp);
						out.writeUTF(Utils.nonNull(filter));
						out.writeUTF(TextUtils.join("@@", value));
						out.close();
						if (Logger.isExtendedLogging()) {
							Log.d("Cache", "stored in external cache " + key);
						}

					} catch (IOException e) {
						e.printStackTrace();
						Utils.closeQuietly(out);
						new File(listDir, key).delete();
					}
				}
			}
		}).start();
	}

	public void putStrings(DuneFile file, String filter, String[] data) {
		if (waitForOpen()) {
			String cacheKey = cacheKey(file);
			long timestamp = fileTimestamp(file);
			if (Logger.isExtendedLogging()) {
				Log.d("Cache", "put in cache " + file.getPath() + " with key " + cacheKey);
			}
			putDiskStrings(cacheKey, timestamp, filter, data);
		}
	}

	public void putBitmap(DuneFile file, Bitmap bitmap, boolean skipMemoryCache) {
		if (waitForOpen()) {
			String cacheKey = cacheKey(file);
			long timestamp = fileTimestamp(file);
			if (Logger.isExtendedLogging()) {
				Log.d("Cache", "put in cache " + file.getPath() + " with key " + cacheKey);
			}
			// When skipMemoryCache is set, only the asynchronous disk write happens, and a later
			// getBitmap will load the bitmap into memory from disk.
			if (!skipMemoryCache) {
				putMemoryBitmap(cacheKey, timestamp, bitmap);
			}
			putDiskBitmap(cacheKey, timestamp, bitmap);
		}
	}

	private String cacheKey(DuneFile file) {
		String res;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(file.getCanonicalPath().getBytes());
			// The digest is read as a signed BigInteger, so the hex string drops leading zeros and
			// can start with a minus sign; keys vary in length.
			res = new BigInteger(md.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
			// Every file whose key cannot be computed shares this one fixed key.
			res = "cache_error";
		}
		return res;
	}

	private long fileTimestamp(DuneFile file) {
		long res = 0;
		try {
			res = file.lastModified();
		} catch (Exception e) {
			// Not set, go with 0
		}
		return res;
	}

	/**
	 * Pairs a bitmap with the timestamp of the file it came from, which readMemoryBitmap compares
	 * against the current file.
	 */
	private final class BitmapEntry {
		public long timestamp;
		public Bitmap bitmap;

		public BitmapEntry(long timestamp, Bitmap bitmap) {
			this.timestamp = timestamp;
			this.bitmap = bitmap;
		}
	}

	private void logCacheSize() {
		if (Logger.isExtendedLogging()) {
			StringBuilder sb = new StringBuilder();
			// Percentages are rounded up by ceilDiv: 1025 of 4096 units gives 102500/4096, which
			// rounds up to 26%.
			sb.append("Cache size: memory ").append(Utils.ceilDiv(memoryCache.size() * 100, memoryCache.maxSize()));
			sb.append("%");
			if (diskCache != null) {
				long size = diskCache.getMaxSize();
				if (size > 0) {
					sb.append(" disk ").append(Utils.ceilDiv(diskCache.size() * 100, size));
					sb.append("%");
				} else {
					// A maximum of 0 is reported as full rather than dividing by zero.
					sb.append(" disk 100%");
				}
			} else {
				sb.append(" disk unavailable");
			}
			Log.d("Cache", sb.toString());
		}
	}
}
