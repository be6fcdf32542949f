/*
 * Runs a content-provider query on a background thread and hands the resulting cursor to the
 * loader framework, keeping the latest cursor cached. A running query can be cancelled through a
 * CancellationSignal that is shared under the loader's own lock. Each returned cursor gets a
 * content observer, so a change in the data triggers a fresh load. When a new cursor replaces the
 * old one, the old one is closed only after the new one is delivered, and a reset closes whatever
 * is cached.
 */
package com.velsania.blendeffect.gallery.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.loader.content.AsyncTaskLoader;

public class MediaCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Registered on every returned cursor; a data change reloads at once while the loader is
     * started, or is remembered for the next start.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    private Uri uri;

    private final String[] projection;

    private final String selection;

    private final String[] selectionArgs;

    private final String sortOrder;

    /**
     * The last delivered cursor; this loader owns it and closes it when it is replaced or on
     * reset.
     */
    private Cursor      cursor;

    private CancellationSignal cancellationSignal;

    @Override
    public void onCanceled(Cursor cursor) {

        closeCursor(cursor);
    }

    @Override
    public void deliverResult(Cursor cursor) {

        deliverCursor(cursor);
    }

    @Override
    public Cursor loadInBackground() {

        return queryCursor();
    }

    public MediaCursorLoader(Context context, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String sortOrder) {
        super(context);

        this.uri = uri;

        this.projection = projection;

        this.selection = selection;

        this.selectionArgs = selectionArgs;

        this.sortOrder = sortOrder;
    }

    public Cursor queryCursor() {

        // The signal is created under the lock, so cancelLoadInBackground either finds it and
        // cancels the query, or the load is already marked cancelled and no query starts.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                return null;
            }

            cancellationSignal = new CancellationSignal();
        }

        Cursor cursor = null;

        try {
            // A failed query, including one cancelled through the signal, is logged and leaves the
            // result null instead of throwing.
            cursor = getContext().getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder, cancellationSignal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {

            // If the observer cannot be registered, the cursor is closed and dropped, so no cursor
            // is returned that would never report changes.
            try {
                cursor.registerContentObserver(observer);
            } catch (RuntimeException e) {
                e.printStackTrace();

                if (!cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                cursor = null;
            } catch (Throwable e) {
                e.printStackTrace();

                if (!cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                cursor = null;
            }
        }

        // Cleared so that a later cancel does not reach a query that has already finished.
        synchronized (this) {
            cancellationSignal = null;
        }

        return cursor;
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        synchronized (this) {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
        }
    }

    /**
     * After a reset, the incoming cursor is closed instead of kept. Otherwise it is cached and
     * passed on only while the loader is started. The previous cursor is closed afterwards, unless
     * it is the same object, so the consumer never holds a cursor that is closed before its
     * replacement arrives.
     */
    public void deliverCursor(Cursor cursor) {

        if (isReset()) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * A cached cursor is redelivered at once; a new query runs when nothing is cached or when the
     * data changed while the loader was stopped.
     */
    @Override
    protected void onStartLoading() {

        if (cursor != null) {
            deliverCursor(cursor);
        }

        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {

        cancelLoad();
    }

    /**
     * Close cursor to release resources;
     *
     * @param cursor the cursor to close;
     */
    public void closeCursor(Cursor cursor) {

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {

        // Any running load is cancelled and the cache is closed and cleared, so the next start
        // queries afresh.
        super.onReset();

        // ensure the loader is stopped;
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = null;
    }
}
