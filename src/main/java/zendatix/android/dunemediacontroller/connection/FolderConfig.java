/*
 * Holds the settings of one media folder as a flat map from key to string, read once from a text
 * file of "key = value" lines by load() and topped up with fallbacks by putDefault(). Typed
 * getters look up one key and turn its string into an int, double, boolean, palette color, enum,
 * Android gravity or Rect, each with its own fallback when the key is missing or cannot be parsed.
 * Prefix getters copy out the "item.", "all_children.", "level2_children." and "direct_children."
 * groups as new maps. The path, load flag and map travel through a Parcel in a fixed order, and
 * comparatorFor() orders configs by caption or folder name.
 */
package zendatix.android.dunemediacontroller.connection;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.FileFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderConfig implements Parcelable {

  // Palette indexed by the numeric "caption_color" property
  private static final int[] COLORS = new int[] { 0xff000000,
    0xff0000a0,
    0xffc0e0c0,
    0xffa0c0ff,
    0xffff4040,
    0xffc0ff40,
    0xffffe040,
    0xffc0c0c0,
    0xff808080,
    0xff4040c0,
    0xff40ff40,
    0xff40ffff,
    0xffff8040,
    0xffff40ff,
    0xffffff40,
    0xffffffe0,
    0xff404040,
    0xffaaaaa0,
    0xffffff00,
    0xff50ff50,
    0xff5080ff,
    0xffff5030,
    0xffffffff,
    0xffe0e0e0
  };

  public static final Creator<FolderConfig> CREATOR = new Creator<FolderConfig>() {
    public FolderConfig createFromParcel(Parcel parcel) {
      return new FolderConfig(parcel);
    }

    public FolderConfig[] newArray(int i) {
      return new FolderConfig[i];
    }
  };

  private String path = null;
  /**
   * Entries from the file, from putDefault and from a Parcel all land here, and a later put of the
   * same key replaces the earlier value.
   */
  private HashMap<String,String> properties = new HashMap<String,String>();

  public static enum FontSize { NORMAL, SMALL };
  public static enum SortField { NAME, UNSORTED };
  public static enum SortDirection { ASC, DESC };

  public FolderConfig(String path) {
    this.path = path;
    // Appends the separator so the stored path ends in '/', e.g. "Movies/HD" becomes "Movies/HD/";
    // a null path throws a NullPointerException here.
    if (!path.endsWith("/")) {
      this.path += "/";
    }
  }

  public FolderConfig(Parcel parcel) {
    readFromParcel(parcel);
  }

  /**
   * Also written to and read from a Parcel, so an unparcelled copy of a loaded config skips load()
   * as well.
   */
  private boolean loaded = false;

  /**
   * Runs only once per instance: later calls return at once, even when given another file. The
   * whole file is read as one block sized by file.length() and decoded with the platform charset.
   */
  public void load(DuneFile file) throws IOException {
    if (loaded) {
      return;
    }

    // readFully below throws an EOFException if the stream yields fewer bytes than this length.
    byte[] bytes = new byte[(int)file.length()];
    InputStream in = file.getInputStream();
    try {
      new DataInputStream(in).readFully(bytes);
    } finally {
      in.close();
    }

    String str = new String(bytes);
    // one "key = value" pair per line
    Pattern pat = Pattern.compile("[\\s]?(.+?)[\\s]?=[\\s]?(.+)[\\s]?[\\r\\n]*");
    // Because '.' does not cross line ends, the key is the shortest text before '=' and the value
    // runs to the end of that line, with a single optional whitespace character on each side of
    // '=' left out; "caption = Movies" gives key "caption" and value "Movies", and a line without
    // '=' yields no pair.
    Matcher mat = pat.matcher(str);

    while (mat.find()) {
      // A key repeated in the file keeps its last value.
      properties.put(mat.group(1), mat.group(2));
    }
    // Reached only after reading succeeded, so an IOException above leaves the flag false and
    // load() can be tried again.
    loaded = true;
  }

  /**
   * load() puts every parsed key regardless of what is already there, so a value from the file
   * wins whether defaults are set before or after loading.
   */
  public void putDefault(String key, String value) {
    if (!properties.containsKey(key)) {
      properties.put(key, value);
    }
  }

  /**
   * Returns null for a missing key, which the typed getters below turn into their fallback.
   */
  public String getProperty(String key) {
    Object o = properties.get(key);
    return o != null ? o.toString() : null;
  }

  /**
   * Returns the backing map itself, so changes made by callers alter this config and what it
   * writes to a Parcel.
   */
  public HashMap<String,String> getProperties() {
    return properties;
  }

  /**
   * Keeps only keys starting with "item." and leaves the prefix in place, so "item.caption" stays
   * "item.caption"; the next three methods filter the same way for their own prefixes.
   */
  public HashMap<String,String> getItemProperties() {
    HashMap<String,String> itemProperties = new HashMap<String, String>();
    for (Map.Entry<String,String> e : properties.entrySet()) {
      if (e.getKey().startsWith("item.")) {
        itemProperties.put(e.getKey(), e.getValue());
      }
    }
    return itemProperties;
  }

  public HashMap<String,String> getAllChildrenProperties() {
    HashMap<String,String> subtreeProperties = new HashMap<String, String>();
    for (Map.Entry<String,String> e : properties.entrySet()) {
      if (e.getKey().startsWith("all_children.")) {
        subtreeProperties.put(e.getKey(), e.getValue());
      }
    }
    return subtreeProperties;
  }

  public HashMap<String,String> getLevel2ChildrenProperties() {
    HashMap<String,String> subtreeProperties = new HashMap<String, String>();
    for (Map.Entry<String,String> e : properties.entrySet()) {
      if (e.getKey().startsWith("level2_children.")) {
        subtreeProperties.put(e.getKey(), e.getValue());
      }
    }
    return subtreeProperties;
  }

  public HashMap<String,String> getDirectChildrenProperties() {
    HashMap<String,String> subtreeProperties = new HashMap<String, String>();
    for (Map.Entry<String,String> e : properties.entrySet()) {
      if (e.getKey().startsWith("direct_children.")) {
        subtreeProperties.put(e.getKey(), e.getValue());
      }
    }
    return subtreeProperties;
  }

  public String getPath() {
    return path;
  }

  public String getIconPath() {
    return getProperty("icon_path");
  }

  public String getBackgroundPath() {
    return getProperty("background_path");
  }

  public String getCoverPath() {
    return getProperty("cover_path");
  }

  /**
   * A missing or non-numeric value gives 5 columns.
   */
  public int getNumCols() {
    return parseIntOrDefault(getProperty("num_cols"), 5);
  }

  public int getNumRows() {
    return parseIntOrDefault(getProperty("num_rows"), 3);
  }

  public boolean isUseIconView() {
    return parseYesNo(getProperty("use_icon_view"), false);
  }

  public boolean isPaintIcons() {
    return parseYesNo(getProperty("paint_icons"), true);
  }

  public boolean isPaintCaptions() {
    return parseYesNo(getProperty("paint_captions"), true);
  }

  public int getTextBottom() {
    return parseIntOrDefault(getProperty("text_bottom"), 0);
  }

  public String getCaption() {
    return getProperty("caption");
  }

  /**
   * A missing key skips the palette lookup and gives opaque white directly.
   */
  public int getCaptionColor() {
    String value = getProperty("caption_color");
    return value != null ? parseColor(value, 0xffffffff) : 0xffffffff;
  }


  /**
   * Matching is exact and case-sensitive, so a missing value or "Small" gives NORMAL.
   */
  public FontSize getCaptionFontSize() {
    String size = getProperty("caption_font_size");
    return "normal".equals(size) ? FontSize.NORMAL
      : "small".equals(size) ? FontSize.SMALL
      : FontSize.NORMAL;
  }

  /**
   * Anything other than exactly "unsorted" gives NAME.
   */
  public SortField getSortField() {
    String sf = getProperty("sort_field");
    return "name".equals(sf) ? SortField.NAME
      : "unsorted".equals(sf) ? SortField.UNSORTED
      : SortField.NAME;
  }

  /**
   * Anything other than exactly "desc" gives ASC.
   */
  public SortDirection getSortDirection() {
    String sd = getProperty("sort_dir");
    return "asc".equals(sd) ? SortDirection.ASC
      : "desc".equals(sd) ? SortDirection.DESC
      : SortDirection.ASC;
  }

  public int getIconTop() {
    return parseIntOrDefault(getProperty("icon_top"), 0);
  }

  public int getIconDx() {
    return parseIntOrDefault(getProperty("icon_dx"), 0);
  }

  public int getIconDy() {
    return parseIntOrDefault(getProperty("icon_dy"), 0);
  }

  public Rect getIconMargins() {
    return new Rect(
      parseIntOrDefault(getProperty("icon_margin_left"), 0),
      parseIntOrDefault(getProperty("icon_margin_top"), 0),
      parseIntOrDefault(getProperty("icon_margin_right"), 0),
      parseIntOrDefault(getProperty("icon_margin_bottom"), 0)
    );
  }

  /**
   * Only vertical placement is read; no value, or any value besides "bottom" or "center", keeps
   * Gravity.TOP.
   */
  public int getIconGravity() {
    int gravity = Gravity.TOP;

    String valign = getProperty("icon_valign");
    if ("top".equals(valign))
      gravity = Gravity.TOP;
    else if ("bottom".equals(valign))
      gravity = Gravity.BOTTOM;
    else if ("center".equals(valign))
      gravity = Gravity.CENTER;

    return gravity;
  }

  public double getIconScaleFactor() {
    return parseDoubleOrDefault(getProperty("icon_scale_factor"), 1d);
  }

  /**
   * True only for the exact value "browse"; a missing key gives false.
   */
  public boolean isBrowseAction() {
    return "browse".equals(getProperty("media_action"));
  }

  public String getMediaUrl() {
    return getProperty("media_url");
  }

  public String getSystemFiles() {
    return getProperty("system_files");
  }

  public Rect getContentBox() {
    int x = parseIntOrDefault(getProperty("content_box_x"), 0);
    int y = parseIntOrDefault(getProperty("content_box_y"), 0);
    int width = parseIntOrDefault(getProperty("content_box_width"), 1920);
    int height = parseIntOrDefault(getProperty("content_box_height"), 1080);

    int paddingLeft = parseIntOrDefault(getProperty("content_box_padding_left"), 20);
    int paddingRight = parseIntOrDefault(getProperty("content_box_padding_right"), 20);
    int paddingTop = parseIntOrDefault(getProperty("content_box_padding_top"), 20);
    int paddingBottom = parseIntOrDefault(getProperty("content_box_padding_bottom"), 20);

    // The Rect holds distances from each edge of a 1920x1080 frame, not corner coordinates: with
    // all defaults left = 0+20 = 20, top = 20, right = 1920-(0+1920-20) = 20 and bottom =
    // 1080-(0+1080-20) = 20.
    return new Rect(x + paddingLeft, y + paddingTop, 1920 - (x + width - paddingRight), 1080 - (y + height - paddingBottom));
  }

  public Rect getBackgroundBox() {
    int x = parseIntOrDefault(getProperty("background_x"), 0);
    int y = parseIntOrDefault(getProperty("background_y"), 0);
    int width = parseIntOrDefault(getProperty("background_width"), 1920);
    int height = parseIntOrDefault(getProperty("background_height"), 1080);

    // Unlike getContentBox this gives corner coordinates: defaults yield (0, 0, 1920, 1080), and
    // x=100 with width=800 gives left 100 and right 900.
    return new Rect(x, y, x + width, y + height);
  }

  /**
   * Null, empty, non-numeric or overflowing input returns defaultValue.
   */
  private int parseIntOrDefault(String value, int defaultValue) {
    int result = defaultValue;
    try {
      result = Integer.parseInt(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Null, which makes Double.parseDouble throw, and non-numeric text both give defaultValue.
   */
  private double parseDoubleOrDefault(String value, double defaultValue) {
    double result = defaultValue;
    try {
      result = Double.parseDouble(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * value is an index into COLORS. Non-numeric input becomes index 0xffffffff, which is -1, and
   * that fails the array lookup like any index outside 0..23, so defaultValue is returned.
   * Example: "3" gives 0xffa0c0ff.
   */
  private int parseColor(String value, int defaultValue) {
    int result = defaultValue;
    try {
      result = COLORS[parseIntOrDefault(value, 0xffffffff)];
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Only the exact lowercase "yes" or "no" count; anything else, null included, gives defaultValue.
   */
  private boolean parseYesNo(String value, boolean defaultValue) {
    boolean result = defaultValue;
    if ("yes".equals(value)) {
      result = true;
    } else if ("no".equals(value)) {
      result = false;
    }
    return result;
  }

  /**
   * Reads in exactly the order writeToParcel writes: path, the load flag as "true" or "false"
   * text, the entry count, then alternating key and value, so the two methods must change
   * together.
   */
  private void readFromParcel(Parcel parcel) {
    path = parcel.readString();
    loaded = Boolean.valueOf(parcel.readString());

    int num = parcel.readInt();
    properties = new HashMap<String,String>(num);
    for (int i = 0; i < num; i++) {
      String key = parcel.readString();
      String val = parcel.readString();
      properties.put(key, val);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(path);
    // The flag goes out as text, which Boolean.valueOf turns back into the same value on reading.
    parcel.writeString(String.valueOf(loaded));

    parcel.writeInt(properties.size());
    for (Map.Entry<String,String> e : properties.entrySet()) {
      parcel.writeString(e.getKey());
      parcel.writeString(e.getValue());
    }
  }

  public static Comparator<FolderConfig> comparatorFor(SortField sortField, SortDirection sortDirection) {
    return new FolderComparator(sortField, sortDirection);
  }

  private static class FolderComparator implements Comparator<FolderConfig> {
    private SortField sortField = SortField.NAME;
    private SortDirection sortDirection = SortDirection.ASC;

    private FolderComparator(SortField field, SortDirection direction) {
      this.sortField = field;
      this.sortDirection = direction;
    }

    @Override
    public int compare(FolderConfig a, FolderConfig b) {
      int cmp = 0;
      // UNSORTED reports every pair as equal, so a stable sort leaves the input order unchanged,
      // and negating 0 for DESC changes nothing.
      switch (sortField) {
        case NAME:
          String aKey = sortKey(a);
          String bKey = sortKey(b);
          cmp = aKey.compareToIgnoreCase(bKey);
          break;
        default:
          cmp = 0;
      }
      // DESC flips the sign: "apple" against "Banana" compares negative for ASC and positive for
      // DESC.
      return sortDirection == SortDirection.ASC ? cmp : -cmp;
    }

    /**
     * Uses the caption first; without one, the folder name from the path with '/' removed, and ""
     * if building that name fails, which puts such folders first in ascending order.
     */
    private String sortKey(FolderConfig config) {
      String key = config.getCaption();
      if (key == null) {
        try {
          key = FileFactory.createFromPath(config.getPath()).getName().replace("/", "");
        } catch (Exception e) {
          e.printStackTrace();
          key = "";
        }
      }
      return key;
    }
  }
}
