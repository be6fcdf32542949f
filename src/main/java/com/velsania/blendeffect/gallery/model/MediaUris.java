/*
 * Turns a cursor row's _ID into a content URI under the external image or the external video
 * collection.
 */
package com.velsania.blendeffect.gallery.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;

public class MediaUris {

  public static Uri getImageUri(Cursor cursor) {

    return buildUri(cursor, Images.Media.EXTERNAL_CONTENT_URI);
  }

  public static Uri getVideoUri(Cursor cursor) {

    return buildUri(cursor, Video.Media.EXTERNAL_CONTENT_URI);
  }

  /**
   * Appends the current row's _ID as a path segment, so id 42 under the image root gives that root
   * followed by /42. The cursor must include _ID and be positioned on a row.
   */
  private static Uri buildUri(Cursor cursor, Uri uriRoot) {

    return Uri.withAppendedPath(uriRoot,
        cursor.getString(cursor.getColumnIndex(ImageColumns._ID)));
  }
}
