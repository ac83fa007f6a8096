/*
 * Keeps a back stack of browsing locations, each a name with a page number, so a browser screen
 * can return to earlier places. visit either pushes a new location or moves the page of the
 * current one, setPage changes the top entry, and back pops it. The trail can be carried across
 * recreation as a Parcelable through CREATOR, or as a plain string written by toString and read
 * back by restore.
 */
package zendatix.android.dunemediacontroller.helper;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Stack;

public class BrowseTrail implements Parcelable {

    /**
     * The top of the stack is the current location and the bottom is the first place visited.
     */
    private final Stack<HistoryEntry> entries = new Stack<>();

    public BrowseTrail() {
    }
    public BrowseTrail(Parcel in) {
        readFromParcel(in);
    }

    public void visit(String name, int page) {
        if (Logger.isExtendedLogging())
            Log.d("BrowseTrail", "browsing to page " + page + " in " + name);

        if (!entries.empty()) {
            // Visiting the same name as the top entry only moves its page, so paging within one
            // place adds no history; e.g. visit("Movies", 1) then visit("Movies", 3) leaves a
            // single entry at page 3.
            HistoryEntry last = entries.peek();
            if (last.name.equals(name))
                last.page = page;
            else
                entries.push(new HistoryEntry(name, page));
        } else {
            entries.push(new HistoryEntry(name, page));
        }
    }

    public HistoryEntry back() {
        // Stack.pop throws EmptyStackException on an empty trail, so check isEmpty before calling.
        HistoryEntry entry = entries.pop();

        if (Logger.isExtendedLogging())
            Log.d("BrowseTrail", "browsing back to " + entry.page + " in " + entry.name);
        return entry;
    }

    public void setPage(int page) {
        // On an empty trail the page is dropped without effect.
        if (!entries.empty()) {
            HistoryEntry last = entries.peek();
            if (Logger.isExtendedLogging())
                Log.d("BrowseTrail", "set page to " + page + " in " + last.name);
            last.page = page;
        }
    }

    public boolean isEmpty() {
        return entries.empty();
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Iteration runs bottom to top, so [Movies/2, Kids/0] gives "Movies~~2@@Kids~~0@@", and
        // restore adds entries back in that same order.
        for (HistoryEntry e : entries) {
            sb.append(e.name).append("~~").append(e.page).append("@@");
        }
        return sb.toString();
    }

    public void restore(String saved) {
        clear();
        if (Utils.isEmpty(saved))
            return;

        // A page that is not a number throws, which ends parsing and keeps only the entries read
        // before it.
        try {
            String[] entrystrings = saved.split("@@");
            for (String e : entrystrings) {
                String[] formatted = e.split("~~");
                // A name containing "~~" splits into more than two parts and is skipped, and one
                // containing "@@" is cut apart, so such names do not round-trip.
                if (formatted.length == 2)
                    entries.add(new HistoryEntry(formatted[0], Integer.valueOf(formatted[1])));
            }
        } catch (Throwable ignored) {
        }
    }

    // Parcelable
    public static final Parcelable.Creator<BrowseTrail> CREATOR
            = new Parcelable.Creator<BrowseTrail>() {
        public BrowseTrail createFromParcel(Parcel in) {
            return new BrowseTrail(in);
        }

        public BrowseTrail[] newArray(int size) {
            return new BrowseTrail[size];
        }
    };

    private void readFromParcel(Parcel in) {
        // Reads the count and then the entries bottom to top, the same order writeToParcel writes
        // them.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            entries.add(i, (HistoryEntry) in.readParcelable(HistoryEntry.class.getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int count = entries.size();
        dest.writeInt(count);
        for (int i = 0; i < count; i++)
            dest.writeParcelable(entries.get(i), flags);
    }

}
