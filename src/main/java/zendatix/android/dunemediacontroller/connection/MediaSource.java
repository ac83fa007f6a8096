/*
 * Describes one media location, either a local directory or an SMB share, together with its
 * display settings, and converts it to and from a URL. parseUrl splits a URL into host, share,
 * path and credentials. getUrl and getCredentials build them back, and getAuthentication wraps the
 * credentials in a jcifs NTLM object. The constructors and string setters turn null into an empty
 * string, which equals and hashCode rely on when they call methods on those fields. Instances pass
 * between Android components as a Parcelable, whose write and read orders must match field for
 * field.
 */
package zendatix.android.dunemediacontroller.connection;

import android.os.Parcel;
import android.os.Parcelable;

import jcifs.smb.NtlmPasswordAuthentication;

import zendatix.android.dunemediacontroller.files.FileFactory;
import zendatix.android.dunemediacontroller.helper.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaSource implements Parcelable {

    public static enum SourceType
    {
        NETWORK,
        LOCAL
    }

    public static enum ScreenOrientation
    {
        LANDSCAPE,
        PORTRAIT,
        SENSOR
    }

    public static enum SizingMode
    {
        BEST_FIT,
        AS_IS
    }

    public static enum ScaleMode
    {
        FIT,
        FILL,
        NONE
    }

    public static enum ViewDirection
    {
        HORIZONTAL,
        VERTICAL
    }

    private long id;
    private SourceType sourceType;
    private String displayName;
    private String host;
    private String share;
    private String domain;
    private String path;
    private String username;
    private String password;
    /**
     * While true, getCredentials returns an empty string, so neither the URL nor the
     * authentication carries a user, even if a username and password are stored.
     */
    private boolean guest;
    private float scale;
    private int zoom;
    private ScreenOrientation orientation;
    private SizingMode sizing;
    private String iconPath;
    private ScaleMode scaleMode;
    private ViewDirection direction;

    /**
     * Starts from the defaults and then lets parseUrl set the source type, the location fields and
     * the display name. The empty display name passed here is always replaced by the URL's last
     * segment.
     */
    public MediaSource(String url)
    {
        this("", SourceType.NETWORK);
        parseUrl(url);
    }

    /**
     * Defaults are id -1, guest access, scale 1.0, zoom 0, landscape, as-is
     * sizing, fit scaling and horizontal direction.
     */
    public MediaSource(String displayName, SourceType sourceType)
    {
        this(-1, displayName, sourceType,
            "","","","","","",true, 1.0f,0,
                ScreenOrientation.LANDSCAPE, SizingMode.AS_IS, "", ScaleMode.FIT, ViewDirection.HORIZONTAL);
    }

    /**
     * Every string argument becomes non-null. The boxed guest argument is unboxed on assignment,
     * so passing null throws a NullPointerException.
     */
    public MediaSource(
        long id,
        String displayName,
        SourceType sourceType,
        String host,
        String share,
        String domain,
        String path,
        String username,
        String password,
        Boolean guest,
        float scale,
        int zoom,
        ScreenOrientation orientation,
        SizingMode sizing,
        String iconPath,
        ScaleMode scaleMode,
        ViewDirection direction)
    {
        this.id = id;
        this.sourceType = sourceType;
        this.displayName = Utils.nonNull(displayName);
        this.host = Utils.nonNull(host);
        this.share = Utils.nonNull(share);
        this.domain = Utils.nonNull(domain);
        // Backslashes become slashes and one trailing slash is dropped. For example, "movies\hd\"
        // becomes "movies/hd", while "a//" only becomes "a/".
        this.path = Utils.nonNull(path).replace("\\","/").replaceAll("/$", "");
        this.username = Utils.nonNull(username);
        this.password = Utils.nonNull(password);
        this.guest = guest;
        this.scale = scale;
        this.zoom = zoom;
        this.orientation = orientation;
        this.sizing = sizing;
        this.iconPath = Utils.nonNull(iconPath);
        this.scaleMode = scaleMode;
        this.direction = direction;
    }

    /**
     * Copies every field, the id included, so afterwards this object equals the source.
     */
    public void copyFrom(MediaSource mediaSource)
    {
        this.id = mediaSource.id;
        this.sourceType = mediaSource.sourceType;
        this.displayName = mediaSource.displayName;
        this.host = mediaSource.host;
        this.share = mediaSource.share;
        this.domain = mediaSource.domain;
        this.path = mediaSource.path;
        this.username = mediaSource.username;
        this.password = mediaSource.password;
        this.guest = mediaSource.guest;
        this.scale = mediaSource.scale;
        this.zoom = mediaSource.zoom;
        this.orientation = mediaSource.orientation;
        this.sizing = mediaSource.sizing;
        this.iconPath = mediaSource.iconPath;
        this.scaleMode = mediaSource.scaleMode;
        this.direction = mediaSource.direction;
    }

    public String getFileName()
    {
        String[] chunks = getUrl().split("/");
        return chunks.length > 0 ? chunks[chunks.length - 1] : "";
    }

    public MediaSource(Parcel parcel)
    {
        this.readFromParcel(parcel);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The enums and guest are
     * rebuilt from their names, so an enum that was null when written comes back as "null", and
     * valueOf then throws.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.sourceType = SourceType.valueOf(in.readString());
        this.displayName = in.readString();
        this.host = in.readString();
        this.share = in.readString();
        this.domain = in.readString();
        this.path = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.guest = Boolean.valueOf(in.readString());
        this.scale = in.readFloat();
        this.zoom = in.readInt();
        this.orientation = ScreenOrientation.valueOf(in.readString());
        this.sizing = SizingMode.valueOf(in.readString());
        this.iconPath = in.readString();
        this.scaleMode = ScaleMode.valueOf(in.readString());
        this.direction = ViewDirection.valueOf(in.readString());
    }

    public String getUrl()
    {
        StringBuilder url = new StringBuilder(100);
        switch (this.sourceType) {
            case LOCAL :
                url.append(this.path);
                url.append("/");
                break;
            case NETWORK :
                url.append("smb://");
                String credentials = getCredentials();
                if (!Utils.isEmpty(credentials)) {
                    url.append(credentials);
                    url.append("@");
                }
                if (!Utils.isEmpty(this.host)) {
                    url.append(this.host);
                    url.append("/");
                }
                if (!Utils.isEmpty(this.share)) {
                    url.append(this.share);
                    url.append("/");
                }
                if (!Utils.isEmpty(this.path)) {
                    url.append(this.path);
                    url.append("/");
                }
                break;
        }

        return url.length() > 0 ? url.toString() : null;
    }

    /**
     * Returns null whenever getCredentials is empty, which covers guest sources, local sources,
     * and network sources with no domain, user or password.
     */
    public NtlmPasswordAuthentication getAuthentication()
    {
        String credentials = getCredentials();
        return Utils.isEmpty(credentials) ? null : new NtlmPasswordAuthentication(credentials);
    }

    /**
     * Builds the domain;user:password form, leaving out any empty part. For example, "WG;bob:pw",
     * or just "bob" for a user without domain or password. getUrl puts this string before the @,
     * and getAuthentication uses it too.
     */
    public String getCredentials()
    {
        StringBuilder credentials = new StringBuilder(100);
        // Local and guest sources never yield credentials, whatever the stored fields hold.
        if (!this.guest && this.sourceType == SourceType.NETWORK) {
            if (!Utils.isEmpty(this.domain)) {
                credentials.append(this.domain);
                credentials.append(";");
            }
            if (!Utils.isEmpty(this.username)) {
                credentials.append(this.username);
            }
            if (!Utils.isEmpty(this.password)) {
                credentials.append(":");
                credentials.append(this.password);
            }
        }
        return credentials.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format that readFromParcel expects. A new field must be written and
     * read at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // Enums and the boolean go out as their names, so they can be read back with valueOf.
        dest.writeString(String.valueOf(this.sourceType));
        dest.writeString(this.displayName);
        dest.writeString(this.host);
        dest.writeString(this.share);
        dest.writeString(this.domain);
        dest.writeString(this.path);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(String.valueOf(this.guest));
        dest.writeFloat(this.scale);
        dest.writeInt(this.zoom);
        dest.writeString(String.valueOf(this.orientation));
        dest.writeString(String.valueOf(this.sizing));
        dest.writeString(this.iconPath);
        dest.writeString(String.valueOf(this.scaleMode));
        dest.writeString(String.valueOf(this.direction));
    }

    /**
     * Android looks up this static field by name to rebuild a MediaSource from a Parcel through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MediaSource> CREATOR = new Parcelable.Creator<MediaSource>() {
        @Override
        public MediaSource createFromParcel(Parcel in)
        {
            return new MediaSource(in);
        }

        @Override
        public MediaSource[] newArray(int size)
        {
            return new MediaSource[size];
        }
    };

    /**
     * Compares every field, including the password and the id. Two sources for the
     * same URL with different ids are therefore not equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = this == obj;
        if (!result && obj instanceof MediaSource) {
            MediaSource that = (MediaSource)obj;
            result =
                this.id == that.id &&
                this.sourceType.equals(that.sourceType) &&
                this.displayName.equals(that.displayName) &&
                this.host.equals(that.host) &&
                this.share.equals(that.share) &&
                this.path.equals(that.path) &&
                this.guest == that.guest &&
                this.domain.equals(that.domain) &&
                this.username.equals(that.username) &&
                this.password.equals(that.password) &&
                this.scale == that.scale &&
                this.zoom == that.zoom &&
                this.orientation.equals(that.orientation) &&
                this.sizing.equals(that.sizing) &&
                this.iconPath.equals(that.iconPath) &&
                this.scaleMode.equals(that.scaleMode) &&
                this.direction.equals(that.direction);
        }
        return result;
    }

    /**
     * Combines the same fields that equals compares, multiplying the running value by 31 at each
     * step. The float is folded in through its bit pattern.
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + (int)(this.id ^ (this.id >>> 32));
        result = 31 * result + this.sourceType.hashCode();
        result = 31 * result + this.displayName.hashCode();
        result = 31 * result + this.host.hashCode();
        result = 31 * result + this.share.hashCode();
        result = 31 * result + this.path.hashCode();
        result = 31 * result + (this.guest ? 1 : 0);
        result = 31 * result + this.domain.hashCode();
        result = 31 * result + this.username.hashCode();
        result = 31 * result + this.password.hashCode();
        result = 31 * result + Float.floatToIntBits(this.scale);
        result = 31 * result + (int)(this.zoom ^ (this.zoom >>> 32));
        result = 31 * result + this.orientation.hashCode();
        result = 31 * result + this.sizing.hashCode();
        result = 31 * result + this.iconPath.hashCode();
        result = 31 * result + this.scaleMode.hashCode();
        result = 31 * result + this.direction.hashCode();
        return result;
    }

    public long getId()
    {
        return this.id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public SourceType getSourceType()
    {
        return this.sourceType;
    }

    public void setSourceType(SourceType sourceType)
    {
        this.sourceType = sourceType;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = Utils.nonNull(displayName);
    }

    public String getHost()
    {
        return this.host;
    }

    public void setHost(String host)
    {
        this.host = Utils.nonNull(host);
    }

    public String getShare()
    {
        return this.share;
    }

    public void setShare(String share)
    {
        this.share = Utils.nonNull(share);
    }

    public String getPath()
    {
        return this.path;
    }

    /**
     * Only replaces null with an empty string. Unlike the constructor, it keeps backslashes and a
     * trailing slash, and getUrl still appends its own slash after the path.
     */
    public void setPath(String path)
    {
        this.path = Utils.nonNull(path);
    }

    public boolean getGuest()
    {
        return this.guest;
    }

    public void setGuest(boolean guest)
    {
        this.guest = guest;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public void setDomain(String domain)
    {
        this.domain = Utils.nonNull(domain);
    }

    public String getUsername()
    {
        return this.username;
    }

    public void setUsername(String username)
    {
        this.username = Utils.nonNull(username);
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = Utils.nonNull(password);
    }

    public float getScale()
    {
        return this.scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public int getZoom()
    {
        return this.zoom;
    }

    public void setZoom(int zoom)
    {
        this.zoom = zoom;
    }

    public ScreenOrientation getOrientation() {
        return this.orientation;
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public SizingMode getSizing() {
        return this.sizing;
    }

    public void setSizing(SizingMode sizing) {
        this.sizing = sizing;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = Utils.nonNull(iconPath);
    }

    public ScaleMode getScaleMode()
    {
        return this.scaleMode;
    }

    public void setScaleMode(ScaleMode scaleMode)
    {
        this.scaleMode = scaleMode;
    }

    public ViewDirection getDirection()
    {
        return this.direction;
    }

    public void setDirection(ViewDirection direction)
    {
        this.direction = direction;
    }

    /**
     * Resets every location and credential field first, so a URL that fails to match leaves them
     * empty and nothing stale survives. Scale, zoom and the view settings are left untouched. Both
     * URL forms match only when they end with a slash.
     */
    public void parseUrl(String url)
    {
        this.host = "";
        this.share = "";
        this.path = "";
        this.domain = "";
        this.username = "";
        this.password = "";
        this.guest = true;
        if (!Utils.isEmpty(url)) {
            if (FileFactory.isSmbUrl(url)) {
                this.sourceType = SourceType.NETWORK;
                Pattern smbPattern = Pattern.compile("^smb://" +
                    "(?:(?:([^;]+)?;)?([^:]+)(?::([^@]+))?@)?" +    // domain, user, password
                    "([^/]+)" +                                     // host
                    "/(?:([^/]+)/)?" +                              // share
                    "(?:(.+)/)?$");                                     // path
                Matcher matcher = smbPattern.matcher(url);
                if (matcher.matches()) {
                    this.host = Utils.nonNull(matcher.group(4));
                    this.share = Utils.nonNull(matcher.group(5));
                    this.path = Utils.nonNull(matcher.group(6));
                    this.domain = Utils.nonNull(matcher.group(1));
                    this.username = Utils.nonNull(matcher.group(2));
                    this.password = Utils.nonNull(matcher.group(3));
                    // A URL with no domain, user or password makes the source a guest; any one of
                    // them turns guest off.
                    this.guest = Utils.isEmpty(this.domain) && Utils.isEmpty(this.username) && Utils.isEmpty(this.password);
                }
            }
            else {
                this.sourceType = SourceType.LOCAL;
                // Everything before the final slash becomes the path: "/sdcard/Pictures/" gives
                // "/sdcard/Pictures". A lone "/" does not match and leaves the path empty.
                Pattern filePattern = Pattern.compile("^(?:(.+)/)?$");
                Matcher matcher = filePattern.matcher(url);
                if (matcher.matches()) {
                    this.path = Utils.nonNull(matcher.group(1));
                }
            }
        }
        // The display name is taken from the URL rebuilt from the parsed fields, so it names the
        // deepest folder, the share, or the host.
        this.displayName = getFileName();
    }
}
