/*
 * Opens a clip with MediaExtractor, from a file path or from an asset's file descriptor range, and
 * returns the format of the first track whose MIME type starts with "video/". Any exception while
 * opening gives null. The extractor is released on every path, including after a format has been
 * returned.
 */
package com.velsania.blendeffect.effect.video_effect.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * The MediaFormat of a clip's video track, or null when the clip has none or cannot be read.
 */
public class VideoFormatUtils {

    public static MediaFormat getVideoFormat(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return findVideoTrack(extractor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            extractor.release();
        }
    }

    public static MediaFormat getAssetVideoFormat(Context context, String asset) {
        MediaExtractor extractor = new MediaExtractor();
        try (AssetFileDescriptor afd = context.getAssets().openFd(asset)) {
            // An asset may sit inside the APK, so the extractor gets the descriptor together with
            // the asset's start offset and length, not the whole file.
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return findVideoTrack(extractor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            extractor.release();
        }
    }

    private static MediaFormat findVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // A track with no MIME value is skipped.
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return format;
            }
        }
        return null;
    }
}
