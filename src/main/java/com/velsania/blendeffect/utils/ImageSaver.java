/*
 * Compresses a bitmap into a file named by the current time, in an app-named folder under public
 * Pictures, on a new thread. It then asks the media scanner to index the file and posts the path
 * and a file Uri to the listener through a Handler on the main looper. Any exception along the
 * way, whether from opening the stream or from compressing, is posted as onSaveError instead.
 * Either way the listener is called on the main thread.
 */
package com.velsania.blendeffect.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.aurona.lib.bitmap.output.save.OnSaveListener;
import org.aurona.lib.bitmap.output.save.SaveDIR;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kada.cutcut.cutpaste.cutout.photo.R;

/**
 * Writes a bitmap to Pictures/<app_name>/<yyyyMMddHHmmss>.<format> in public external storage on
 * a background thread. The listener hears back on the main thread with the path and a file Uri.
 */
public class ImageSaver {

    // The app saves only to its pictures folder, which is what SaveDIR.PICTURESAPPDIR names.
    public static void save(final Context context, final Bitmap bitmap, SaveDIR saveDir,
                            final Bitmap.CompressFormat format, final OnSaveListener listener) {
        // Created on the calling thread but bound to the main looper, so both callbacks below run
        // on the main thread whichever thread called save.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            context.getString(R.string.app_name));
                    // The result of mkdirs is not checked; if the folder is missing, opening the
                    // stream below throws and the error path reports it.
                    dir.mkdirs();
                    // Second-resolution name with Locale.US so the digits are ASCII; two saves
                    // within the same second get the same name, and the later write replaces the
                    // earlier file.
                    String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                    // The extension is the enum name in lower case: PNG gives .png, JPEG gives
                    // .jpeg.
                    final File file = new File(dir, name + "." + format.name().toLowerCase(Locale.US));
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Quality 100; PNG is lossless and ignores the quality value.
                        bitmap.compress(format, 100, out);
                    } finally {
                        // Closes the stream even when compress throws; that exception then reaches
                        // the catch below.
                        out.close();
                    }
                    // With no mime types and no callback, the scan runs on its own and success is
                    // reported without waiting for it.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveSuccess(file.getAbsolutePath(), Uri.fromFile(file));
                        }
                    });
                } catch (final Exception e) {
                    // The exception is final so the posted Runnable can capture it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
