package zendatix.android.dunemediacontroller.helper;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that delivers a {@link Cursor} and closes the cursors it no longer holds.
 */
public abstract class CursorAdapterBase extends AsyncTaskLoader {

    private Cursor cursor;

    public CursorAdapterBase(Context context) {
        super(context);
    }

    @Override
    public Object d() {
        return query();
    }

    public abstract Cursor query();

    @Override
    public void a(Object o) {
        closeCursor((Cursor) o);
    }

    @Override
    public void b(Object o) {
        swapCursor((Cursor) o);
    }

    /**
     * When j() is true, the incoming cursor is closed and nothing is kept. Otherwise it becomes
     * the held cursor.
     */
    public void swapCursor(Cursor newCursor) {
        if (j()) {
            if (newCursor != null)
                newCursor.close();
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (h()) {
            super.b(newCursor);
        }
        // The same-object check keeps a cursor open when it is swapped in again, as l() does with
        // the held one.
        if (oldCursor != null && oldCursor != newCursor) {
            if (!oldCursor.isClosed())
                oldCursor.close();
        }
    }

    @Override
    protected void l() {
        if (cursor != null) {
            // Passes the held cursor as both old and new, so it stays open.
            swapCursor(cursor);
        }
        if (u() || cursor == null) {
            n();
        }
    }

    @Override
    protected void p() {
        m();
    }

    public void closeCursor(Cursor c) {
        if (c != null && !c.isClosed())
            c.close();
    }

    @Override
    protected void t() {
        super.t();
        p();
        // Closes and drops the held cursor so no reference keeps it open.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = null;
    }

}
