// Stand-in for the app's GL video recorder: no GL or codec here, it copies the effect's clip to the output path.
package com.velsania.blendeffect.effect.video_effect.recorder;

import android.content.Context;
import android.util.Log;

import com.velsania.blendeffect.effect.video_effect.render.MovieRenderer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class VideoRecorder {
    public interface RecordListener {
        void onProgress(VideoRecorder current, boolean finish, int progress);
    }

    private final Context context;
    private final String videoPath;
    private final MovieRenderer.VideoLocationType videoLocation;
    private final String outputPath;
    private RecordListener listener;
    private volatile Thread thread;

    private VideoRecorder(Context context, String videoPath, MovieRenderer.VideoLocationType videoLocation,
                          String outputPath) {
        this.context = context;
        this.videoPath = videoPath;
        this.videoLocation = videoLocation;
        this.outputPath = outputPath;
    }

    // The filter's frame and the size would go into the encoded frames; a copy has no use for them.
    public static VideoRecorder create(Context context, GPUImageFilter filter, String videoPath,
                                       MovieRenderer.VideoLocationType videoLocation, String outputPath, int width, int height) {
        return new VideoRecorder(context, videoPath, videoLocation, outputPath);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    // Copies on a background thread; the listener hears each percent step and then (true, 100).
    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyClip();
                } catch (IOException e) {
                    Log.e("VideoRecorder", "copy failed: " + videoPath, e);
                }
            }
        }, "VideoRecorder");
        thread.start();
    }

    private void copyClip() throws IOException {
        try (InputStream in = videoLocation == MovieRenderer.VideoLocationType.Asset
                ? context.getAssets().open(videoPath) : new FileInputStream(videoPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            long total = Math.max(1, in.available());
            long done = 0;
            int reported = 0;
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0 && thread != null) {
                out.write(buf, 0, n);
                done += n;
                int progress = (int) Math.min(99, done * 100 / total);
                if (progress > reported && listener != null) {
                    reported = progress;
                    listener.onProgress(this, false, progress);
                }
            }
        }
        if (thread != null && listener != null) {
            listener.onProgress(this, true, 100);
        }
    }

    public void release() {
        thread = null;
        listener = null;
    }
}
