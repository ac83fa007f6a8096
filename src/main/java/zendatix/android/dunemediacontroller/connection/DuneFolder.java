/*
 * Models one media folder for a remote-control browsing UI: load() reads the folder's
 * dune_folder.txt (or 4ths_folder.txt) into the folder's own FolderConfig, lists the directory
 * through the ImageCache string cache or the file system, and builds one FolderConfig per entry
 * plus virtual entries declared as item.N.* keys. It then loads each child's own config, sorts the
 * entries, pushes inherited properties down to the children and collects caption texts.
 * recalculateLayout turns the config's 1920x1080 reference geometry into screen pixels (scale,
 * grid size, icon size, padding, background box), and the per-position getters scale item offsets
 * with the results. The setters rerun the layout only when a value actually changes, and
 * readFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package zendatix.android.dunemediacontroller.connection;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;

import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.MediaSource.SizingMode;
import zendatix.android.dunemediacontroller.helper.Dimension;
import zendatix.android.dunemediacontroller.helper.FileUtils;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.FileFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordering and equality use only the folder path, so two instances for the same path are equal
 * whatever their layout state; hashCode follows the same path.
 */
public class DuneFolder implements Parcelable, Comparable<Object> {
	public static final Parcelable.Creator<DuneFolder> CREATOR = new Parcelable.Creator<DuneFolder>() {
		public DuneFolder createFromParcel(Parcel in) {
			return new DuneFolder(in);
		}

		public DuneFolder[] newArray(int size) {
			return new DuneFolder[size];
		}
	};
	/**
	 * findCoverPath tries these names in this order, so .cover.jpg wins over folder.jpg when both
	 * exist.
	 */
	private static final String[] coverNames = { ".cover.jpg", "folder.jpg" };
	private String rootPath = null;
	private String path = null;
	private String coverPath = null;
	/**
	 * The folder's own config, which holds its layout, sort and caption settings; items holds the
	 * configs of its entries.
	 */
	private FolderConfig item = null;
	private ArrayList<FolderConfig> items = new ArrayList<FolderConfig>();
	private ArrayList<String> iconTexts = new ArrayList<String>();
	private Dimension screenSize;
	private float zoom = 1.0f;
	/**
	 * Ratio of display pixels to reference pixels, from 1920x1080 or, outside the as-is case, from
	 * the orientation-matched target; iconScale is this divided by BitmapLoader's scale.
	 */
	private double scale;
	private double iconScale;
	private int cols;
	private int rows;
	private Dimension iconSize;
	private Rect backgroundBox;
	private Rect padding;
	private int iconCount;
	private SizingMode scaleMode = SizingMode.BEST_FIT;
	/**
	 * Set only at the end of a successful load(), so a load that throws is retried in full on the
	 * next call.
	 */
	private boolean loaded = false;
	/**
	 * True when the last load took its file list from ImageCache rather than listing the
	 * directory.
	 */
	private boolean listCached = false;

	public DuneFolder(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Layout fields stay unset here; recalculateLayout first runs inside load() or in one of the
	 * setters.
	 */
	public DuneFolder(FolderConfig config, String rootPath, float zoom, Dimension screenSize, SizingMode scaleMode) {
		this.path = config.getPath();
		this.rootPath = rootPath;
		this.item = config;
		this.zoom = zoom;
		this.screenSize = screenSize;
		this.scaleMode = scaleMode;
	}

	/**
	 * Reads the fields in the exact sequence writeToParcel writes them; adding or reordering a
	 * field in one method without the other corrupts every field after it.
	 */
	private void readFromParcel(Parcel parcel) {
		this.rootPath = parcel.readString();
		this.path = parcel.readString();
		this.item = parcel.readParcelable(FolderConfig.class.getClassLoader());
		int itemsCount = parcel.readInt();
		this.items = new ArrayList<FolderConfig>(itemsCount);
		for (int i = 0; i < itemsCount; i++) {
			this.items.add(i, parcel.readParcelable(FolderConfig.class.getClassLoader()));
		}
		int textsCount = parcel.readInt();
		this.iconTexts = new ArrayList<String>(textsCount);
		for (int i = 0; i < textsCount; i++) {
			this.iconTexts.add(i, parcel.readString());
		}
		this.screenSize = parcel.readParcelable(Dimension.class.getClassLoader());
		this.zoom = parcel.readFloat();
		this.scale = parcel.readDouble();
		this.iconScale = parcel.readDouble();
		this.cols = parcel.readInt();
		this.rows = parcel.readInt();
		this.iconSize = parcel.readParcelable(Dimension.class.getClassLoader());
		this.backgroundBox = parcel.readParcelable(Rect.class.getClassLoader());
		this.padding = parcel.readParcelable(Rect.class.getClassLoader());
		this.iconCount = parcel.readInt();
		// The mode travels as its string form and must match an enum constant name, otherwise
		// valueOf throws.
		this.scaleMode = SizingMode.valueOf(parcel.readString());
		this.coverPath = parcel.readString();
		// loaded is stored as the text "true" or "false" and parsed back with Boolean.valueOf.
		this.loaded = Boolean.valueOf(parcel.readString());
	}

	/**
	 * Does nothing once loaded is true. Config loading must come first because layout, cover
	 * lookup, system-file filtering, sorting and captions all read the folder's own config.
	 */
	public void load() throws IOException {
		if (!loaded) {
			DuneFile folder = null;
			// dune_folder.txt takes precedence; 4ths_folder.txt is only tried when it is absent.
			DuneFile configFile = FileFactory.createChild(path, "dune_folder.txt");
			if (configFile.exists()) {
				if (Logger.isExtendedLogging())
					Log.d("DuneFolder", "Loading " + configFile.getPath());
				item.load(configFile);
			} else {
				configFile = FileFactory.createChild(path, "4ths_folder.txt");
				if (configFile.exists()) {
					if (Logger.isExtendedLogging())
						Log.d("DuneFolder", "Loading " + configFile.getPath());
					item.load(configFile);
				}
			}
			recalculateLayout();
			findCoverPath();
			folder = FileFactory.create(path);
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Retrieving folder list " + path);
			String systemFiles = item.getSystemFiles();
			// The cached listing is keyed by the folder and the system-files setting, and a miss
			// is filled from the real listing so the next load of the same folder skips the
			// directory scan.
			String[] files = ImageCache.getInstance().getStrings(folder, systemFiles);
			listCached = (files != null);
			if (files == null) {
				files = folder.list(systemFiles);
				ImageCache.getInstance().putStrings(folder, systemFiles, files);
			}
			TreeMap<Integer, FolderConfig> specialItems = parseItemEntries();
			this.items = new ArrayList<FolderConfig>(files.length + specialItems.size());
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Inserting " + files.length + " items");
			for (String s : files) {
				this.items.add(new FolderConfig(folder.getPath() + s));
			}
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Loading subfolders");
			// The loop variable shadows the field item, so inside this loop item is the child;
			// each child gets its own config file, with the same precedence as above.
			for (FolderConfig item : items) {
				DuneFile file = FileFactory.createChild(item.getPath(), "dune_folder.txt");
				if (file.exists()) {
					item.load(file);
				} else {
					file = FileFactory.createChild(item.getPath(), "4ths_folder.txt");
					if (file.exists()) {
						item.load(file);
					}
				}
			}
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Inserting " + specialItems.size() + " virtual items");
			// Virtual entries are appended after the config-loading loop, so they never read a
			// config file of their own; the TreeMap hands them over in ascending index order
			// before the sort.
			this.items.addAll(specialItems.values());
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Sorting subfolders");
			// Here item is the field again: the folder's own sort field and direction decide the
			// order of real and virtual entries together.
			Collections.sort(items, FolderConfig.comparatorFor(item.getSortField(), item.getSortDirection()));
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Adding global parameters");
			applyGlobalParams();
			// Throws when neither config file supplied any property. items has already been
			// rebuilt by then, but loaded stays false.
			if (item.getProperties().isEmpty())
				throw new IOException(String.format(Locale.US, "Failed to load %s or %s", "dune_folder.txt",
						"4ths_folder.txt"));
			updateIconCount();
			if (Logger.isExtendedLogging())
				Log.d("DuneFolder", "Correcting icon count from " + items.size() + " to " + iconCount);
			// Captions are only gathered when updateIconCount left a nonzero count.
			if (iconCount > 0) {
				if (Logger.isExtendedLogging())
					Log.d("DuneFolder", "Retrieving icon texts");
				boolean available = false;
				ArrayList<String> iconTexts = new ArrayList<String>(items.size());
				for (FolderConfig item : items) {
					String text = item.getCaption();
					if (text == null && this.item.isPaintCaptions()) {
						try {
							// Without an explicit caption, the entry's file name with slashes
							// removed is used; any failure leaves the text null.
							text = FileFactory.createFromPath(item.getPath()).getName().replace("/", "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!Utils.isEmpty(text)) {
						available = true;
					}
					iconTexts.add(text);
				}

				// If every text is empty, the previous list is kept, which is the empty initial
				// list on a first load.
				if (available)
					this.iconTexts = iconTexts;
			}
			this.loaded = true;
		}
	}

	public boolean isListCached() {
		return listCached;
	}

	public String getCoverPath() {
		return coverPath;
	}

	/**
	 * True only when the name resolves to a path and that file exists; a null resolution or any
	 * exception gives false.
	 */
	private boolean hasFile(String relPath, String fileName) {
		String path = resolvePath(relPath, rootPath, fileName);
		boolean result = false;
		if (path != null) {
			try {
				result = FileFactory.create(path).exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Zero when the folder paints neither icons nor captions. A single entry that has a media URL
	 * also gives zero when its icon path is empty or the file does not exist, e.g. one movie with
	 * no icon yields no grid. Otherwise the count is the number of entries.
	 */
	private void updateIconCount() {
		int rc = items.size();
		if (!item.isPaintIcons() && !item.isPaintCaptions())
			rc = 0;
		else if (rc == 1 && items.get(0).getMediaUrl() != null) {
			String iconPath = getIconPath(0);
			if (Utils.isEmpty(iconPath)) {
				rc = 0;
			} else {
				try {
					if (!FileFactory.create(iconPath).exists())
						rc = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		iconCount = rc;

	}

	/**
	 * Search order is the folder icon, then .cover.jpg, then folder.jpg, and the first existing
	 * file wins. If an exception occurs, whatever was found before it is kept, otherwise null.
	 */
	private void findCoverPath() {
		coverPath = getFolderIconPath();
		if (coverPath == null) {
			try {
				for (int i = 0; coverPath == null && i < coverNames.length; i++) {
					DuneFile file = FileFactory.createChild(path, coverNames[i]);
					if (file.exists()) {
						coverPath = file.getPath();
					}
				}
			} catch (Exception e) {
				// a missing cover is not an error
			}
		}
	}

	/**
	 * Groups keys like item.3.caption by their index: entry 3 gets caption with that value. Each
	 * virtual entry takes this folder's path. An index too large for Integer throws inside the
	 * try, so that key is skipped.
	 */
	private TreeMap<Integer, FolderConfig> parseItemEntries() {
		TreeMap<Integer, FolderConfig> specialItems = new TreeMap<Integer, FolderConfig>();
		for (Map.Entry<String, String> e : item.getItemProperties().entrySet()) {
			Pattern pattern = Pattern.compile("^item\\.([\\d]+)\\.(.+)$");
			Matcher matcher = pattern.matcher(e.getKey());
			if (matcher.matches()) {
				try {
					Integer index = Integer.valueOf(matcher.group(1));
					FolderConfig specialItem = specialItems.get(index);
					if (specialItem == null) {
						specialItem = new FolderConfig(path);
						specialItems.put(index, specialItem);
					}
					specialItem.putDefault(matcher.group(2), e.getValue());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return specialItems;
	}

	/**
	 * Three inheritance rules. An all_children.X key is copied to each child under its full key
	 * and also as X, except that a key containing icon_path is copied as X only where the file
	 * exists relative to that child. A direct_children.X key becomes X on each child. A
	 * level2_children.X key becomes direct_children.X, one level further down.
	 */
	private void applyGlobalParams() {
		for (Map.Entry<String, String> e : item.getAllChildrenProperties().entrySet()) {
			String key = e.getKey().replace("all_children.", "");
			boolean isPath = key.contains("icon_path");
			for (FolderConfig config : items) {
				config.putDefault(e.getKey(), e.getValue());
				if (isPath) {
					// Example: all_children.icon_path=icon.png gives icon_path only to children
					// whose own folder contains icon.png.
					if (hasFile(config.getPath(), e.getValue()))
						config.putDefault(key, e.getValue());
				} else {
					config.putDefault(key, e.getValue());
				}
			}
		}
		for (Map.Entry<String, String> e : item.getDirectChildrenProperties().entrySet()) {
			String key = e.getKey().replace("direct_children.", "");
			for (FolderConfig config : items) {
				config.putDefault(key, e.getValue());
			}
		}
		for (Map.Entry<String, String> e : item.getLevel2ChildrenProperties().entrySet()) {
			String key = e.getKey().replace("level2_children.", "direct_children.");
			for (FolderConfig config : items) {
				config.putDefault(key, e.getValue());
			}
		}
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns true only when the zoom really changed and the layout was recomputed; the float
	 * comparison is exact.
	 */
	public boolean setZoom(float zoom) {
		boolean result = false;
		if (zoom != this.zoom) {
			this.zoom = zoom;
			recalculateLayout();
			result = true;
		}
		return result;
	}

	public boolean setScaleMode(SizingMode scaleMode) {
		boolean result = false;
		if (scaleMode != this.scaleMode) {
			this.scaleMode = scaleMode;
			recalculateLayout();
			result = true;
		}
		return result;
	}

	public boolean setScreenSize(Dimension screenSize) {
		boolean result = false;
		// screenSize must already be set, since equals is called on the current value.
		if (!this.screenSize.equals(screenSize)) {
			this.screenSize = screenSize;
			recalculateLayout();
			result = true;
		}
		return result;
	}

	/**
	 * Positions at or past the end return null instead of throwing.
	 */
	public FolderConfig getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	public int getIconCount() {
		return iconCount;
	}

	public String getIconPath(int position) {
		String path = null;
		if (position < items.size()) {
			FolderConfig config = items.get(position);
			path = resolvePath(config.getPath(), rootPath, config.getIconPath());
		}
		return path;
	}

	/**
	 * The folder's own icon path, resolved against the folder's path.
	 */
	public String getFolderIconPath() {
		return resolvePath(item.getPath(), rootPath, item.getIconPath());
	}

	public String getBackdropPath() {
		return resolvePath(path, rootPath, item.getBackgroundPath());
	}

	public String getFooterPath() {
		return resolvePath(path, rootPath, item.getCoverPath());
	}

	/**
	 * A null path stays null. A leading slash makes the path relative to rootPath, with one or two
	 * leading slashes stripped: /img/a.png and //img/a.png both become rootPath child img/a.png.
	 * Any other path is relative to basePath. The result is canonicalised, and any exception
	 * during resolution returns null.
	 */
	public static String resolvePath(String basePath, String rootPath, String path) {
		String rc = path;
		if (rc != null) {
			// paths containing a scheme or drive separator are used as they are
			if (rc.contains(":"))
				return rc;
			try {
				rc = rc.startsWith("/")
						? FileFactory.createChild(rootPath, rc.substring(rc.startsWith("/", 1) ? 2 : 1)).getCanonicalPath()
						: FileFactory.createChild(basePath, rc).getCanonicalPath();
			} catch (Exception e) {
				e.printStackTrace();
				rc = null;
			}
		}
		return rc;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public boolean isBrowseAction() {
		return item.isBrowseAction();
	}

	public String getMediaPath() {
		return resolvePath(path, rootPath, item.getMediaUrl());
	}

	/**
	 * Returns resolved media paths of the entries that are not browse actions, skipping m3u, pls
	 * and cue playlists; the extension test is case-sensitive.
	 */
	public ArrayList<String> getPlayableFiles() {
		ArrayList<String> rc = new ArrayList<String>(items.size());
		for (FolderConfig config : items) {
			String mediaUrl = config.getMediaUrl();
			if (!Utils.isEmpty(mediaUrl) && !config.isBrowseAction()) {
				String ext = FileUtils.getExtension(mediaUrl);
				if (!"m3u".contentEquals(ext) && !"pls".contentEquals(ext) && !"cue".contentEquals(ext))
					rc.add(resolvePath(config.getPath(), rootPath, mediaUrl));
			}
		}
		return rc;
	}

	public Rect getPadding() {
		return padding;
	}

	public Rect getBackgroundBox() {
		return backgroundBox;
	}

	/**
	 * Example for a 1280x720 screen: scale is min(1280/1920, 720/1080) = 0.667. The config's
	 * background box is scaled, then shifted so its centre matches the display centre, and dx and
	 * dy record that shift.
	 */
	private void recalculateLayout() {
		int displayWidth = screenSize.getWidth();
		int displayHeight = screenSize.getHeight();
		boolean isLandscape = displayWidth > displayHeight;
		scale = Math.min((double) displayWidth / 1920.0, (double) displayHeight / 1080.0);

		Rect rect = item.getBackgroundBox();
		backgroundBox = new Rect(scaleValue(rect.left), scaleValue(rect.top), scaleValue(rect.right), scaleValue(rect.bottom));
		Rect dispBox = new Rect(0, 0, displayWidth, displayHeight);
		int dx = dispBox.centerX() - backgroundBox.centerX();
		int dy = dispBox.centerY() - backgroundBox.centerY();
		backgroundBox.offset(dx, dy);

		int tempCols = item.getNumCols();
		int tempRows = item.getNumRows();

		Rect box = item.getContentBox();

		// A grid exists only when icons or captions are painted and both configured counts are
		// nonzero; otherwise the else branch treats the whole content area as one cell.
		if ((item.isPaintIcons() || item.isPaintCaptions()) && tempCols != 0 && tempRows != 0) {
			// Cell size in reference pixels, e.g. 4 columns and no content margins give 1920 / 4 =
			// 480 wide.
			Dimension iconSize = new Dimension((1920 - (box.left + box.right)) / tempCols, (1080 - (box.top + box.bottom)) / tempRows);

			// Only the exact reference case keeps the configured grid and offsets the content
			// margins by the centring shift.
			if (zoom == 1.0 && scaleMode == SizingMode.AS_IS) {
				cols = tempCols;
				rows = tempRows;
				this.iconSize = new Dimension(scaleValue(iconSize.getWidth()), scaleValue(iconSize.getHeight()));
				Rect contentBox = item.getContentBox();
				padding = new Rect(
						scaleValue(contentBox.left) + dx,
						scaleValue(contentBox.top) + dy,
						scaleValue(contentBox.right) - dx,
						scaleValue(contentBox.bottom) - dy);
			} else {
				// Other zoom or mode values refit the grid to a target that matches the display
				// orientation, and scale is recomputed for it.
				int targetWidth = isLandscape ? 1920 : 1080;
				int targetHeight = isLandscape ? 1080 : 1920;
				scale = Math.min((double) displayWidth / targetWidth, (double) displayHeight / targetHeight);

				int pictureWidth = (int) (iconSize.getWidth() * zoom);
				pictureWidth = Math.min(targetWidth, pictureWidth);
				// Example: a 480x540 cell at zoom 1.5 gives pictureWidth 720, so cols = min(4,
				// 1920 / 720) = 2. pictureHeight = 540 * 720 / 480 = 810, maxRows = 1080 / 810 =
				// 1, and rows = min(2 * 4 / 2, 1) = 1.
				cols = Math.min(tempCols, targetWidth / pictureWidth);

				int pictureHeight = iconSize.getHeight() * pictureWidth / iconSize.getWidth();
				int maxRows = targetHeight / pictureHeight;
				rows = Math.min(tempRows * tempCols / cols, maxRows);

				this.iconSize = new Dimension(scaleValue(pictureWidth), scaleValue(pictureHeight));

				Rect contentBox = item.getContentBox();
				contentBox.set(scaleValue(contentBox.left), scaleValue(contentBox.top), scaleValue(contentBox.right),
						scaleValue(contentBox.bottom));

				int allSides = contentBox.left + contentBox.right;
				int allTopBottom = contentBox.top + contentBox.bottom;
				// Space left over after the margins and the grid, split between the two sides in
				// proportion to their margins.
				int defConsLeft = displayWidth - allSides - cols * this.iconSize.getWidth();
				int defConsTB = displayHeight - allTopBottom - rows * this.iconSize.getHeight();
				int consLeft = (allSides > 0) ? (defConsLeft * contentBox.left / allSides) : defConsLeft;
				int consRight = (allSides > 0) ? (defConsLeft * contentBox.right / allSides) : defConsLeft;
				int consTop = (allTopBottom > 0) ? (defConsTB * contentBox.top / allTopBottom) : defConsTB;
				int consBottom = (allTopBottom > 0) ? (defConsTB * contentBox.bottom / allTopBottom) : defConsTB;

				Rect consumed = new Rect(
						consLeft + contentBox.left,
						consTop + contentBox.top,
						consRight + contentBox.right,
						consBottom + contentBox.bottom);

				// A negative side pushes its deficit onto the opposite side before it is set to
				// zero, and the final max() keeps every padding value non-negative.
				if (consumed.left < 0) {
					consumed.right += consumed.left;
					consumed.left = 0;
				}
				if (consumed.right < 0) {
					consumed.left += consumed.right;
					consumed.right = 0;
				}
				if (consumed.top < 0) {
					consumed.bottom += consumed.top;
					consumed.top = 0;
				}
				if (consumed.bottom < 0) {
					consumed.top += consumed.bottom;
					consumed.bottom = 0;
				}
				padding = new Rect(
						Math.max(0, consumed.left),
						Math.max(0, consumed.top),
						Math.max(0, consumed.right),
						Math.max(0, consumed.bottom));
			}
			// iconScale combines the screen scale with the bitmap loader's scale and multiplies
			// every per-item offset below.
			iconScale = scale / BitmapLoader.getScale();
		} else {
			iconScale = scale / BitmapLoader.getScale();
			cols = 0;
			rows = 0;
			padding = new Rect(scaleValue(box.left), scaleValue(box.top), scaleValue(box.right),
					scaleValue(box.bottom));
			// Without a grid, the single icon area is the display minus the scaled padding.
			iconSize = new Dimension(displayWidth - (padding.left + padding.right), displayHeight - (padding.top + padding.bottom));
		}
		if (Logger.isExtendedLogging()) {
			Log.d("DuneFolder", "-- Icon layout settings --");
			Log.d("DuneFolder", "  # cols " + cols);
			Log.d("DuneFolder", "  # rows " + rows);
			Log.d("DuneFolder", "  padding " + padding.toString());
			Log.d("DuneFolder", "  original padding " + box.toString());
			Log.d("DuneFolder", "  scale factor " + scale);
			Log.d("DuneFolder", "  icon size " + iconSize.toString());
			Log.d("DuneFolder", "  icon scale factor " + iconScale);
			Log.d("DuneFolder", "  background box " + backgroundBox.toString());
		}
	}

	/**
	 * The item's horizontal offset is scaled to the screen by scaleValue and then by iconScale;
	 * positions out of range give 0.
	 */
	public int getIconX(int position) {
		return position < items.size() ? ((int) (iconScale * scaleValue(items.get(position).getIconDx()))) : 0;
	}

	/**
	 * The vertical offset depends on the item's gravity: BOTTOM subtracts the item offset from the
	 * folder's icon top, CENTER adds it to half the icon top, TOP adds it, and any other gravity
	 * gives 0. An out-of-range position uses offset 0 with TOP gravity.
	 */
	public int getIconY(int position) {
		int dy = position < items.size() ? items.get(position).getIconDy() : 0;
		switch (getItemGravity(position)) {
		case Gravity.BOTTOM:
			dy = item.getIconTop() - dy;
			break;
		case Gravity.CENTER:
			dy = item.getIconTop() / 2 + dy;
			break;
		case Gravity.TOP:
			dy = item.getIconTop() + dy;
			break;
		default:
			dy = 0;
		}
		return (int) (iconScale * scaleValue(dy));
	}

	/**
	 * Margins are scaled by scale only, not by iconScale; positions out of range get an empty
	 * Rect.
	 */
	public Rect getIconBounds(int position) {
		Rect bounds = new Rect();
		if (position < items.size()) {
			bounds = items.get(position).getIconMargins();
			bounds.left = scaleValue(bounds.left);
			bounds.top = scaleValue(bounds.top);
			bounds.bottom = scaleValue(bounds.bottom);
			bounds.right = scaleValue(bounds.right);
		}
		return bounds;
	}

	/**
	 * The item's own scale factor multiplies iconScale; positions out of range use 1.0.
	 */
	public double getIconScale(int position) {
		return iconScale * (position < items.size() ? items.get(position).getIconScaleFactor() : 1.0);
	}

	public int getTextBottom(int position) {
		int height = position < items.size() ? ((int) (iconScale * scaleValue(items.get(position).getTextBottom())))
				: 0;
		return height;
	}

	/**
	 * Reference font sizes are 23 for SMALL and 27 for anything else, e.g. 27 at scale 0.667
	 * rounds to 18 before iconScale is applied.
	 */
	public int getTextSize() {
		int result = 0;
		switch (item.getCaptionFontSize()) {
		case SMALL:
			result = (int) (iconScale * scaleValue(23));
			break;
		default:
			result = (int) (iconScale * scaleValue(27));
		}
		return result;
	}

	public boolean hasIconTexts() {
		return item.isPaintCaptions();
	}

	public String getIconText(int position) {
		return position < iconTexts.size() ? iconTexts.get(position) : null;
	}

	public ArrayList<String> getIconTexts() {
		return iconTexts;
	}

	/**
	 * Case-insensitive substring search that returns the first matching caption index, or -1 for
	 * an empty query or no match.
	 */
	public int indexOfIconText(String toSearch) {
		int result = -1;
		if (!Utils.isEmpty(toSearch)) {
			toSearch = toSearch.toLowerCase(Locale.getDefault());
			for (int i = 0; i < iconTexts.size(); i++) {
				String text = iconTexts.get(i);
				if (!Utils.isEmpty(text) && text.toLowerCase(Locale.getDefault()).contains(toSearch)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	public int getCaptionColor() {
		return item.getCaptionColor();
	}

	public int getItemGravity(int position) {
		return position < items.size() ? items.get(position).getIconGravity() : Gravity.TOP;
	}

	public Dimension getIconSize() {
		return iconSize;
	}

	public boolean isUseIconView() {
		return item.isUseIconView();
	}

	/**
	 * Rounds to the nearest pixel, e.g. 23 * 0.667 = 15.3 becomes 15.
	 */
	private int scaleValue(int size) {
		return (int) Math.round((double) size * scale);
	}

	/**
	 * Returns -1 for any object that is not a DuneFolder, and also when comparing the paths
	 * throws.
	 */
	@Override
	public int compareTo(Object o) {
		int result = -1;
		if (this == o)
			result = 0;
		else if (o instanceof DuneFolder) {
			try {
				result = path.compareTo(((DuneFolder) o).path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}

	@Override
	public int hashCode() {
		// -1 is the fallback when reading the path's hash throws.
		int result = -1;
		try {
			result = path.hashCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the order readFromParcel expects, with scaleMode and loaded written as
	 * strings.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.rootPath);
		parcel.writeString(this.path);
		parcel.writeParcelable(this.item, i);
		int itemsCount = items.size();
		parcel.writeInt(itemsCount);
		for (int j = 0; j < itemsCount; j++) {
			parcel.writeParcelable(items.get(j), i);
		}
		int textCount = iconTexts.size();
		parcel.writeInt(textCount);
		for (int j = 0; j < textCount; j++) {
			parcel.writeString(Utils.nonNull(iconTexts.get(j)));
		}
		parcel.writeParcelable(screenSize, i);
		parcel.writeFloat(zoom);
		parcel.writeDouble(scale);
		parcel.writeDouble(iconScale);
		parcel.writeInt(cols);
		parcel.writeInt(rows);
		parcel.writeParcelable(iconSize, i);
		parcel.writeParcelable(backgroundBox, i);
		parcel.writeParcelable(padding, i);
		parcel.writeInt(iconCount);
		parcel.writeString(String.valueOf(scaleMode));
		parcel.writeString(this.coverPath);
		parcel.writeString(String.valueOf(loaded));
	}
}
