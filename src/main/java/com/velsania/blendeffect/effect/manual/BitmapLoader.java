/*
 * Decodes images from content URIs, file URIs, bare paths or raw resources into bitmaps whose
 * longest edge is limited to maxEdge, turned upright using MediaStore or EXIF orientation. execute
 * copies the current source and callback, runs decodeUri or decodeResource on a one-thread
 * executor, and posts the bitmap, or null, to mainHandler. decodeUri first resolves document and
 * content URIs to file paths where it can. It then reads the image bounds, picks a sample size,
 * decodes, and hands the result to rotateAndScale. loadBitmap chains init, setSource, setCallback
 * and execute, and releases the shared instance once the result is delivered.
 */
package com.velsania.blendeffect.effect.manual;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one bitmap at a time on a single-thread executor and hands the result back through
 * mainHandler. All state lives in one shared instance; execute takes the source and callback set
 * before it, so a later setSource or setCallback does not change a load already started.
 */
public class BitmapLoader {

    /**
     * execute compares mode with MODE_RESOURCE. That value routes to decodeResource with
     * resourceId, and any other value routes to decodeUri with uri.
     */
    private static int MODE_FILE = 1;
    private static int MODE_RESOURCE = 2;

    /**
     * The shared instance is created by init and set back to null by release, so getInstance
     * returns null before init and after release.
     */
    private static BitmapLoader instance;
    private       Context       context;
    private       ExecutorService executor;

    private int mode = MODE_FILE;

    private int resourceId;

    private Uri uri;

    /**
     * The longest edge in pixels, used both for the sample size and for the final scaling.
     */
    private int maxEdge;

    public static BitmapLoader getInstance() {
        return instance;
    }

    /**
     * Init the loader.
     * @param mContext
     */
    public static void init(Context mContext) {
        // An existing instance is reused. startExecutor below replaces its executor and, through
        // stopExecutor, clears its context, so setSource must follow.
        if (instance == null) {
            instance = new BitmapLoader();
        }

        instance.startExecutor();
    }

    public static void release() {
        if (instance != null) {
            instance.stopExecutor();
        }

        instance = null;
    }

    /**
     * Any earlier executor is shut down first, which lets its queued tasks finish but accepts no
     * new ones. The new pool has one thread, so loads run one after another in submission order.
     */
    public void startExecutor() {
        if (executor != null) {
            stopExecutor();
        }

        executor = Executors.newFixedThreadPool(1);
    }

    public void stopExecutor() {
        if (executor != null) {
            executor.shutdown();
        }

        // Clearing context here leaves submitted tasks alone, because they took the fields when
        // they were submitted.
        context = null;
    }

    /**
     * Stores the inputs for the next execute and switches to file mode. The context is used for
     * the content resolver and must still be usable when the task runs.
     */
    public void setSource(Context context, Uri uri, int maxEdge) {
        this.context = context;
        this.uri = uri;
        this.maxEdge = maxEdge;
        this.mode = MODE_FILE;
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the mainHandler thread with the decoded bitmap, or with null when decoding failed. A
     * null callback drops the result.
     */
    LoadCallback callback;

    /**
     * mode, uri, context, maxEdge and callback are read when the task is submitted, so a
     * setSource call before it runs does not change what gets loaded.
     */
    public void execute() {
        final int mode = this.mode, resourceId = this.resourceId, maxEdge = this.maxEdge;
        final Context context = this.context;
        final Uri uri = this.uri;
        final LoadCallback callback = this.callback;
        // submit fails if executor is null or has been shut down, so startExecutor must have run
        // since the last stopExecutor.
        executor.submit(new Runnable() {

            @Override
            public void run() {

                Bitmap decoded = null;
                try {
                    // Catching Throwable also covers an OutOfMemoryError from the last scaling
                    // attempt in rotateAndScale, so the callback still fires, with null.
                    decoded = mode == MODE_RESOURCE ? decodeResource(context, resourceId, maxEdge) : decodeUri(context, uri, maxEdge);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                final Bitmap bitmap = decoded;

                // The bitmap may be null.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(bitmap);
                        }
                    }
                });
            }
        });
    }

    public static void loadBitmap(final Context context, Uri uri, final int maxEdge, final LoadCallback callback) {

        // init restarts the executor of any existing instance, and tasks that executor had already
        // accepted still run to completion.
        BitmapLoader.init(context);

        BitmapLoader loader = BitmapLoader.getInstance();
        loader.setSource(context, uri, maxEdge);

        // The caller's callback is wrapped so that the shared instance is released after the load,
        // on the main thread.
        loader.setCallback(new LoadCallback() {

            @Override
            public void onLoaded(Bitmap bitmap) {

                // Releasing before delivering lets the caller's callback start another loadBitmap,
                // which then gets a fresh instance and executor.
                BitmapLoader.release();

                callback.onLoaded(bitmap);
            }
        });

        loader.execute();
    }

    public interface LoadCallback {

        public void onLoaded(Bitmap bitmap);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so init
     * must run on a thread with a Looper, normally the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Turns a document or content URI into a file URI by looking up its MediaStore data path. The
     * input comes back unchanged when it is not such a URI, when the platform is older than
     * KitKat, or when any step throws; for example, a null path makes new File throw.
     */
    private static Uri resolveDocumentUri(Context context, Uri uri){
        String path = null;
        String id = null;
        String where = null;
        Uri externalUri = null;
        Uri contentUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    id = DocumentsContract.getDocumentId(uri);
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // Media document ids have the form type:rowId, such as image:42, so
                        // split[1] is the row id and the selection becomes _id=42 against external
                        // images.
                        String[] split = id.split(":");
                        where = BaseColumns._ID + "=" + split[1];
                        path = queryDataColumn(context, externalUri, where);
                        return Uri.fromFile(new File(path));
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        // Long.valueOf throws on a non-numeric id, and the catch below then
                        // returns the original URI.
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        path = queryDataColumn(context, contentUri, null);
                        return Uri.fromFile(new File(path));
                    }
                } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                    // A plain content URI is queried directly for its data column.
                    path = queryDataColumn(context, uri, null);
                    return Uri.fromFile(new File(path));
                }
            }
        }catch (Exception e){
           e.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns the first row's DATA value, or null when there is no cursor or no row. Once the
     * query has returned, the cursor is closed in every case. where is a raw selection with no
     * arguments.
     */
    public static String queryDataColumn(Context context, Uri uri, String where) {
        String path = null;
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        cursor = context.getContentResolver().query(uri, null,where , null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                path = cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * maxEdge is the target longest edge in pixels, not a BitmapFactory sample factor.
     * Orientation -1 means unknown and leads to no rotation.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxEdge) {

        // A null URI yields null without touching the context.
        if (uri == null) {
            return null;
        }
        Bitmap resultBitmap = null;
        // For MediaStore content, resolution usually yields a file scheme, which lets EXIF be read
        // from the path below.
        Uri resolvedUri = resolveDocumentUri(context, uri);

        String scheme = resolvedUri.getScheme();
        int orientation = -1;
        if (scheme != null) {
            // If EXIF cannot be read, orientation stays -1, and rotateAndScale then skips
            // rotation.
            if (scheme.equalsIgnoreCase("file")) {
                try {
                    ExifInterface exif = new ExifInterface(resolvedUri.getPath());
                    int orientationEnum = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    orientation = (int) orientationToDegrees(orientationEnum);
                } catch (Exception e) {
                }

            } else if (scheme.equalsIgnoreCase("content")) {
                try {
                    // Queries the original, unresolved URI, whose ORIENTATION column already holds
                    // degrees. Only an exception, not a -1 result, leads to the EXIF fallback
                    // below.
                    orientation = queryOrientation(context, uri);
                } catch (Exception ex) {
                    try {
                        String path = queryFilePath(context, uri);
                        ExifInterface exif = new ExifInterface(path);
                        int orientationEnum = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        orientation = (int) orientationToDegrees(orientationEnum);
                    } catch (Exception e) {
                    }
                }
            }

            try {
                InputStream is = context.getContentResolver().openInputStream(resolvedUri);
                // Bounds decoding consumes the stream, so a second stream is opened for the real
                // decode.
                BitmapFactory.Options opts = decodeBounds(is);
                is.close();
                is = context.getContentResolver().openInputStream(resolvedUri);
                // maxEdge bounds both dimensions only for the sample size, so the decoded bitmap
                // can still exceed it until rotateAndScale sizes it exactly.
                resultBitmap = decodeStream(is, opts, maxEdge, maxEdge);
                is.close();
                return rotateAndScale(resultBitmap, orientation, maxEdge);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // With no scheme, the URI string is treated as a bare file path, both for EXIF and for
            // opening the file.
            try {
                int givenRotate;
                try {
                    givenRotate = readExifRotation(resolvedUri.getPath());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    givenRotate= -1;
                }

                FileInputStream is = new FileInputStream(resolvedUri.toString());
                BitmapFactory.Options opts = decodeBounds(is);
                is.close();
                is = new FileInputStream(resolvedUri.toString());
                Bitmap b = decodeStream(is, opts, maxEdge, maxEdge);
                is.close();
                return rotateAndScale(b, givenRotate, maxEdge);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached when any stream or decode step threw.
        return null;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. A missing tag, an IOException on
     * opening, and every other value, including the mirrored ones, give 0.
     */
    public static int readExifRotation(String filepath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int exifOri = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (exifOri != -1) {
                if (exifOri == ExifInterface.ORIENTATION_ROTATE_180){
                    return 180;
                } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                } else if (exifOri == ExifInterface.ORIENTATION_ROTATE_270){
                    return 270;
                }
            }
        }
        return 0;
    }

    /**
     * Decodes a raw resource without rotation, reading bounds from the resource and pixels from a
     * fresh raw stream. Returns null if an exception is thrown.
     */
    public static Bitmap decodeResource(Context context, int resource, int maxEdge) {
        Bitmap resultBitmap = null;
        BitmapFactory.Options opts = decodeResourceBounds(context.getResources(), resource);

        try {
            InputStream is = context.getResources().openRawResource(resource);
            Bitmap b = decodeStream(is, opts, maxEdge, maxEdge);
            is.close();
            resultBitmap = rotateAndScale(b, 0, maxEdge);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Decodes a file under assets/ at full size, or returns null if it cannot be read.
     */
    public static Bitmap loadAsset(Resources res, String path) {
        try (InputStream is = res.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * opts must already hold outWidth and outHeight from a bounds decode of the same image. If
     * that decode failed, both are -1 and the sample size stays 1.
     */
    public static Bitmap decodeStream(InputStream is, BitmapFactory.Options opts, int requiredWidth, int requiredHeight) {
        opts.inSampleSize = calculateInSampleSize(opts, requiredWidth, requiredHeight);
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        return BitmapFactory.decodeStream(is, null, opts);
    }

    /**
     * Returns the DATA path of the first row, or an empty string when no row comes back.
     * getColumnIndexOrThrow throws if the column is absent, and decodeUri's catch absorbs that.
     */
    public static String queryFilePath(Context context, Uri uri){
        String result = "";

        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = context.getContentResolver().query(uri,
                filePathColumn, null, null, null);
        // Move to first row
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Reads only the image header, so the options carry the size while no pixels are allocated.
     * The stream is left partly consumed.
     */
    public static BitmapFactory.Options decodeBounds(InputStream is) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, options);

        return options;
    }

    /**
     * Uses the larger of the width and height ratios, each rounded to the nearest integer, and
     * keeps 1 when the image already fits. For 4000x3000 against 1024x1024, 3.9 rounds to 4 and
     * 2.9 to 3, giving 4. BitmapFactory may lower other values to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final float widthRatio = (float) width / (float) reqWidth;
            final int heightRatio = Math.round((float) height / (float) reqHeight);

            // Use the larger ratio as inSampleSize value
            inSampleSize =  Math.round(widthRatio);
            if (heightRatio > inSampleSize)
                inSampleSize = heightRatio;
        }

        return inSampleSize;
    }

    /**
     * Fills outWidth and outHeight for a resource. The recycle guard handles a decoder that
     * returns a bitmap even in bounds-only mode.
     */
    public static BitmapFactory.Options decodeResourceBounds(Resources res, int resource) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        Bitmap pre_b = BitmapFactory.decodeResource(res, resource, opts);
        if (pre_b != null && !pre_b.isRecycled()) {
            pre_b.recycle();
        }

        return opts;
    }

    /**
     * rotate is in degrees, and both 0 and -1 skip rotation. When rotation makes a copy, the input
     * is recycled, so callers must not reuse b.
     */
    protected static Bitmap rotateAndScale(Bitmap b, int rotate, int maxEdge) {
        if (rotate != -1 && rotate != 0) {
            Matrix m = new Matrix();
            m.setRotate(rotate, b.getWidth(), b.getHeight());
            Bitmap newB = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (newB != b) {
                if (!b.isRecycled()){
                    b.recycle();
                }
                b = newB;
            }
        }

        int newWidth = b.getWidth();
        int newHeight = b.getHeight();

        // Scales so the longest side is at most maxEdge while keeping the aspect ratio. For
        // 1200x800 with a target of 1024, the result is 1024x682. Smaller images keep their size.
        if (b != null && Math.max(b.getWidth(), b.getHeight()) >= maxEdge) {
            float aspectRatio = (float) b.getWidth() / (float) b.getHeight();
            if (aspectRatio > 1) {
                newWidth = newWidth > maxEdge ? maxEdge : newWidth;
                newHeight = (int) (newWidth / aspectRatio);
            } else {
                newHeight = newHeight > maxEdge ? maxEdge : newHeight;
                newWidth = (int) (newHeight * aspectRatio);
            }
        }
        Bitmap newB;

        try {
            newB = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
            // Each OutOfMemoryError retries at 90, then 80, then 60 percent of the target;
            // 1024x682 becomes 921x613 on the first retry. An error on the last try propagates.
            try {
                newB = Bitmap.createScaledBitmap(b, (int) (newWidth * 0.9f), (int) (newHeight * 0.9f), true);
            } catch (OutOfMemoryError e2) {
                try {
                    newB = Bitmap.createScaledBitmap(b, (int) (newWidth * 0.8f), (int) (newHeight * 0.8f), true);
                } catch (OutOfMemoryError e3) {
                    newB = Bitmap.createScaledBitmap(b, (int) (newWidth * 0.6f), (int) (newHeight * 0.6f), true);
                }
            }
        }

        Log.v("t", String.valueOf(newB.getWidth()) + String.valueOf(newB.getHeight()));

        // createScaledBitmap can return the same object when the size is unchanged, so the input
        // is recycled only when a new bitmap was made.
        if (b != newB) {
            b.recycle();
        }
        return newB;
    }

    /**
     * Returns the first row's ORIENTATION value in degrees, or -1 for an SQLiteException, a null
     * cursor or no rows. Other exceptions propagate, and the cursor is closed on every path.
     */
    public static int queryOrientation(Context context, Uri uri){
        Cursor cursor = null;
        try{
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                        null, null, null);
            }catch (SQLiteException e){
                return -1;
            }
            if (cursor == null){
                return -1;
            }
            if (cursor.moveToFirst()){
                return cursor.getInt(0);
            }
            return -1;
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Only the three pure-rotation EXIF values map to degrees; normal, undefined and mirrored
     * values give 0. decodeUri casts the float back to int.
     */
    public static float orientationToDegrees(int orientation){

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }
}
