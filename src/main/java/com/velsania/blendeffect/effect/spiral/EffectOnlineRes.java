package com.velsania.blendeffect.effect.spiral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An effect of the online list. Its file names are relative to the list's URL, and its fg and bg
 * are downloaded to the same relative paths under the app's files folder.
 */
public class EffectOnlineRes extends EffectRes {

    private final String baseUrl;
    private final File dir;
    private String downloadMessage = "";

    EffectOnlineRes(String groupname, JSONObject json, String baseUrl, File dir) {
        super(groupname, json);
        this.baseUrl = baseUrl;
        this.dir = dir;
    }

    @Override
    public boolean isOnlineRes() {
        return true;
    }

    @Override
    public String getIconPath() {
        return baseUrl + icon;
    }

    /** A file path here (the video views open it from storage). */
    @Override
    public String getFgPath() {
        return fg == null ? null : new File(dir, fg).getPath();
    }

    @Override
    Bitmap decode(Context ctx, String file) {
        return file == null ? null : BitmapFactory.decodeFile(new File(dir, file).getPath());
    }

    public boolean isDownloaded() {
        return (fg == null || new File(dir, fg).exists()) && (bg == null || new File(dir, bg).exists());
    }

    /** What the message just posted for this effect reports. */
    public String getDownloadMessage() {
        return downloadMessage;
    }

    /**
     * Downloads fg then bg on a background thread. Posts a Message through EventBus with arg2 = type:
     * "DownloadProgress" with arg1 = percent, then "DownloadFinish" with arg1 = index, or
     * "DownloadError".
     */
    public void downloadRes(Context ctx, final int index, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] files = fg == null ? new String[]{bg} : bg == null ? new String[]{fg} : new String[]{fg, bg};
                try {
                    for (int i = 0; i < files.length; i++) {
                        download(files[i], i, files.length, type);
                    }
                    post("DownloadFinish", index, type);
                } catch (IOException e) {
                    e.printStackTrace();
                    post("DownloadError", index, type);
                }
            }
        }).start();
    }

    private void download(String file, int done, int count, int type) throws IOException {
        File target = new File(dir, file);
        File part = new File(dir, file + ".part");
        part.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + file).openConnection();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            long length = conn.getContentLength();
            long read = 0;
            int last = -1;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                read += n;
                int percent = (int) ((done * 100 + (length > 0 ? read * 100 / length : 0)) / count);
                if (percent != last) {
                    post("DownloadProgress", percent, type);
                    last = percent;
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /**
     * The message carries a copy holding this report: EventBus hands it to the main thread later,
     * when this effect may already report the next one.
     */
    private void post(String what, int arg1, int type) {
        downloadMessage = what;
        Message msg = Message.obtain();
        try {
            msg.obj = clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        msg.arg1 = arg1;
        msg.arg2 = type;
        EventBus.getDefault().post(msg);
    }
}
