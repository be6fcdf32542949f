package com.velsania.blendeffect.gallery.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velsania.blendeffect.gallery.presenter.GalleryPresenter;

/**
 * Runs the MediaStore image query through LoaderManager and passes the cursor to the presenter.
 */
public class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>, MediaLoader {

    private final GalleryPresenter presenter;

    private final int loaderId;

    /**
     * Static and bumped per instance, so ids start at 1 and never repeat within the process.
     */
    private static int loaderIdCounter;

    public MediaLoaderCallbacks(GalleryPresenter presenter) {

        this.presenter = presenter;

        loaderIdCounter++;

        loaderId = loaderIdCounter;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startLoading(boolean reloadMedia) {

        if (presenter.getSelectFolder() != null) {
            final String[] columns = new String[]{ImageColumns._ID, ImageColumns.DATA};

            // Escape single quotes so the folder path cannot break the selection
            final String folder = presenter.getSelectFolder().replace("'", "''");

            // Limits results to files directly inside the folder: for "/a/b", "/a/b/x.jpg" passes,
            // while "/a/b/c/x.jpg" matches the NOT LIKE and is dropped.
            final String loaderSelection =
                    ImageColumns.DATA + " LIKE '" + folder + "%' AND "
                            + ImageColumns.DATA + " NOT LIKE '" + folder + "/%/%'";

            loadFiltered(columns, loaderSelection, reloadMedia);

        } else {
            final String[] columns = new String[]{ImageColumns._ID};

            loadUri(Images.Media.EXTERNAL_CONTENT_URI, columns, reloadMedia);
        }
    }

    @Override
    public void stopLoading() {

        LoaderManager.getInstance(presenter.getActivity()).destroyLoader(loaderId);
    }

    /**
     * 根据给定的Uri进行数据资源的加载
     *
     * @param uri        Uri地址
     * @param projection 需要加载的数据列
     * @param reset      true，reset loader；false，init loader
     */
    private void loadUri(Uri uri, String[] projection, boolean reset) {

        Bundle data = new Bundle();

        data.putStringArray("loader_extra_project", projection);

        data.putString("loader_extra_uri", uri.toString());

        if (reset) {
            LoaderManager.getInstance(presenter.getActivity()).restartLoader(loaderId, data, this);
        } else {
            LoaderManager.getInstance(presenter.getActivity()).initLoader(loaderId, data, this);
        }
    }

    /**
     * 根据给定的文件加载条件加载文件列表
     *
     * @param generalColumns 返回的数据列
     * @param selection      过滤条件
     * @param reset          true，reset loader；false，init loader
     */
    private void loadFiltered(String[] generalColumns, String selection, boolean reset) {

        final Bundle data = new Bundle();

        data.putStringArray("loader_extra_project", generalColumns);

        data.putString("loader_extra_uri",
                Images.Media.EXTERNAL_CONTENT_URI.toString());

        data.putString("loader_extra_loader_where", selection);

        if (reset) {
            LoaderManager.getInstance(presenter.getActivity()).restartLoader(loaderId, data, this);
        } else {
            LoaderManager.getInstance(presenter.getActivity()).initLoader(loaderId, data, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Only the uri and the selection are read from the bundle; the columns are always _ID and
        // DATA, whatever projection was passed.
        final Uri uri = Uri.parse(bundle.getString("loader_extra_uri"));

        final String[] mediaColumns = new String[]{ImageColumns._ID, ImageColumns.DATA};

        final String originalSelection = bundle.getString("loader_extra_loader_where");

        // GIFs are always excluded, either as the whole selection or ANDed onto the folder filter.
        String finalSelection = TextUtils.isEmpty(originalSelection) ? " " + ImageColumns.DATA + " NOT LIKE '%.gif' " : originalSelection + " AND " + ImageColumns.DATA + " NOT LIKE '%.gif' ";

        final String sortOrder = ImageColumns.DATE_ADDED + " DESC";

        return new MediaCursorLoader(presenter.getActivity(), uri,
                mediaColumns, finalSelection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        dispatchCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // A null cursor lets the view let go of the old cursor before the loader closes it.
        if (presenter != null) {
            presenter.updateCursor(null);
        }
    }

    private void dispatchCursor(Cursor data) {

        // Dispatch cursor data
        if ((presenter != null && data == null) || data.getCount() <= 0) {
            presenter.showEmpty();
        } else {

            if (presenter != null) {
                presenter.showCursor(data);
            }
        }
    }
}
