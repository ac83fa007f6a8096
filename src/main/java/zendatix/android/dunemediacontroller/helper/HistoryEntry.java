/*
 * Writes a folder path and its page number into a Parcel and rebuilds them from it, field by field
 * in a fixed order.
 */
package zendatix.android.dunemediacontroller.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a {@link BrowseTrail}: the folder path and the page shown in it.
 */
public class HistoryEntry implements Parcelable {

    public final String name;
    /**
     * Not final, so the page of an existing step can be changed in place.
     */
    public int page;

    public HistoryEntry(String name, int page) {
        this.name = name;
        this.page = page;
    }

    public static final Parcelable.Creator<HistoryEntry> CREATOR
            = new Parcelable.Creator<HistoryEntry>() {
        public HistoryEntry createFromParcel(Parcel in) {
            return new HistoryEntry(in.readString(), in.readInt());
        }

        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order: createFromParcel calls readString before readInt, and swapping either
        // side mixes up the fields.
        dest.writeString(name);
        dest.writeInt(page);
    }
}
