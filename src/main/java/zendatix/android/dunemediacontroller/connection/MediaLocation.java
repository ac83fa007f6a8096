/*
 * Describes a media location by id, source type, display name and path, passed between Android
 * components as a Parcel and compared by all four fields. Instances stay mutable through the
 * setters and copyFrom.
 */
package zendatix.android.dunemediacontroller.connection;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaLocation implements Parcelable {

    public enum SourceType {LOCAL, DUNE, TEST};

    /**
     * Stays -1 when the three-argument constructor is used.
     */
    private long id = -1L;
    private SourceType type;
    private String name;
    private String path;

    public static final Creator<MediaLocation> CREATOR = new Creator<MediaLocation>() {
        public MediaLocation createFromParcel(Parcel parcel) {
            return new MediaLocation(parcel);
        }

        public MediaLocation[] newArray(int i) {
            return new MediaLocation[i];
        }
    };

    public MediaLocation(String name, SourceType type, String path) {
        this(-1L, name, type, path);
    }

    public MediaLocation(long id, String name, SourceType type, String path) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.path = path;
    }

    /**
     * Overwrites all four fields in place, so every holder of a reference to this object sees the
     * copied values.
     */
    public void copyFrom(MediaLocation other) {
        this.id = other.id;
        this.type = other.type;
        this.name = other.name;
        this.path = other.path;
    }

    public MediaLocation(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads in the order writeToParcel writes; the type arrives as its constant name and
     * SourceType.valueOf maps it back, so type must be set before the object is parcelled.
     */
    private void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        type = SourceType.valueOf(parcel.readString());
        name = parcel.readString();
        path = parcel.readString();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(String.valueOf(type));
        parcel.writeString(name);
        parcel.writeString(path);
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = true;
        if (this == o) {
            // short circuit
        } else if (!(o instanceof MediaLocation)) {
            eq = false;
        } else {
            MediaLocation other = (MediaLocation)o;
            if (this.id != other.id
                    || !this.type.equals(other.type)
                    || !this.name.equals(other.name)
                    || !this.path.equals(other.path)) {
                eq = false;
            }
        }
        return eq;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int)(id ^ (id >>> 32));
        result = 31 * result + type.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SourceType getType() {
        return type;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
