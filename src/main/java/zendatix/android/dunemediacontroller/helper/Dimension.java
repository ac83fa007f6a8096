/*
 * Immutable width and height pair that can travel through a Parcel and is compared by value. The
 * Parcel constructor and CREATOR rebuild an instance from the two ints that writeToParcel writes.
 */
package zendatix.android.dunemediacontroller.helper;

import android.os.Parcel;
import android.os.Parcelable;

public final class Dimension implements Parcelable {

    private int width;
    private int height;

    public Dimension(int w, int h) {
        width = w;
        height = h;
    }

    public Dimension(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Dimension> CREATOR
            = new Creator<Dimension>() {
        public Dimension createFromParcel(Parcel in) {
            return new Dimension(in);
        }

        public Dimension[] newArray(int size) {
            return new Dimension[size];
        }
    };

    /**
     * Reads width and then height, so this order must stay in step with writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public String toString() {
        // Renders as, for example, "Dimension (1920x1080)".
        return "Dimension (" + width + 'x' + height + ')';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Dimension) {
            Dimension other = (Dimension) obj;
            // Equal only when both sides match, so 1920x1080 equals another 1920x1080 but not
            // 1080x1920.
            return width == other.width && height == other.height;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (width ^ (width >>> 32));
        result = 31 * result + (height ^ (height >>> 32));
        return result;
    }

}
