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
    public Object loadInBackground() {
        return query();
    }

    public abstract Cursor query();

    @Override
    public void onCanceled(Object o) {
        closeCursor((Cursor) o);
    }

    @Override
    public void deliverResult(Object o) {
        swapCursor((Cursor) o);
    }

    /**
     * When isReset() is true, the incoming cursor is closed and nothing is kept. Otherwise it becomes
     * the held cursor.
     */
    public void swapCursor(Cursor newCursor) {
        if (isReset()) {
            if (newCursor != null)
                newCursor.close();
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The same-object check keeps a cursor open when it is swapped in again, as onStartLoading() does with
        // the held one.
        if (oldCursor != null && oldCursor != newCursor) {
            if (!oldCursor.isClosed())
                oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            // Passes the held cursor as both old and new, so it stays open.
            swapCursor(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void closeCursor(Cursor c) {
        if (c != null && !c.isClosed())
            c.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Closes and drops the held cursor so no reference keeps it open.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = null;
    }

}
