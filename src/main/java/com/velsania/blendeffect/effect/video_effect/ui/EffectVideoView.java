/*
 * Plays a video through a GPU filter on this surface by handing the path, location and filter to a
 * VideoRenderThread that is built when the surface is created. Setters store their values and
 * forward them only when a thread exists, so values set earlier are applied when surfaceCreated
 * builds the thread. surfaceChanged starts a Timer that asks the thread for a frame at the video's
 * frame interval. release stops the timer and the thread.
 */
package com.velsania.blendeffect.effect.video_effect.ui;

import android.content.Context;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velsania.blendeffect.effect.video_effect.util.VideoFormatUtils;
import com.velsania.blendeffect.effect.video_effect.render.MovieRenderer;
import com.velsania.blendeffect.effect.video_effect.render.VideoRenderThread;

import java.util.Timer;
import java.util.TimerTask;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class EffectVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private VideoRenderThread renderThread;
    private GPUImageFilter filter;
    private String videoPath;
    private MovieRenderer.VideoLocationType videoLocation;
    /**
     * Milliseconds between render requests; stays 0 until setVideo reads a format.
     */
    private int frameDelay;
    /**
     * Guards against scheduling the same TimerTask twice, which java.util.Timer rejects with
     * IllegalStateException.
     */
    private boolean timerScheduled;
    private boolean restartPending;

    private Context context;

    private Timer timer = new Timer();
    // Asks the render thread for a new frame once per frame interval. A tick that is already
    // running when release clears the thread does nothing.
    private TimerTask frameTask = new TimerTask() {
        @Override
        public void run() {
            VideoRenderThread thread = renderThread;
            if (thread != null) {
                thread.requestRender();
            }
        }
    };

    public EffectVideoView(Context context) {
        super(context);
        this.context = context;
        getHolder().addCallback(this);
    }

    public EffectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        getHolder().addCallback(this);
    }

    public void setNeedRestart() {
        restartPending = true;
        if (renderThread != null) {
            renderThread.setNeedRestart();
        }
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        if (renderThread != null) {
            renderThread.setFilter(this.filter);
        }
    }

    public void setVideo(String videoPath, MovieRenderer.VideoLocationType videoType) {
        this.videoPath = videoPath;
        this.videoLocation = videoType;

        MediaFormat mf = null;

        if (videoType == MovieRenderer.VideoLocationType.SDCard) {
            mf = VideoFormatUtils.getVideoFormat(videoPath);
        } else if (videoType == MovieRenderer.VideoLocationType.Asset) {
            mf = VideoFormatUtils.getAssetVideoFormat(context, videoPath);
        }

        // When no format is read, frameDelay and the thread are left untouched, but the stored
        // path and location still reach a thread built later in surfaceCreated.
        if (mf == null) {
            return;
        }

        int frameRate = 30;
        if (mf.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = mf.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        // Integer division, so 30 fps gives 33 ms and 24 fps gives 41 ms.
        frameDelay = 1000 / frameRate;

        if (renderThread != null) {
            renderThread.setVideo(videoPath, videoType);
        }
    }

    public void resume() {
        if (renderThread != null) {
            renderThread.resume();
        }
    }

    public void pause() {
        if (renderThread != null) {
            renderThread.pause();
        }
    }

    public void release() {
        // A cancelled Timer accepts no new tasks, so ticking cannot start again on this view.
        timer.cancel();
        frameTask.cancel();
        if (renderThread != null) {
            renderThread.release();
            renderThread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoFilterView", "surfaceCreated");
        // Keeps the existing thread only while its holder's surface is still valid; otherwise
        // builds a new thread from the stored filter and video.
        if (renderThread == null || renderThread.getSurfaceHolder() == null || !renderThread.getSurfaceHolder().getSurface().isValid()) {
            renderThread = new VideoRenderThread(context, getHolder());
            renderThread.setFilter(filter);
            renderThread.setVideo(videoPath, videoLocation);
            renderThread.start();
        }
        // Runs for both a reused and a new thread.
        renderThread.onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoFilterView", "surfaceChanged");
        renderThread.onSurfaceChanged(width, height);

        if (!timerScheduled) {
            // Falls back to 30 ms when setVideo never set an interval.
            if (frameDelay <= 0) {
                frameDelay = 30;
            }
            // First tick runs at once, then repeats with a fixed delay between ticks.
            timer.schedule(frameTask, 0, frameDelay);
            timerScheduled = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("VideoFilterView", "surfaceDestroyed");
    }
}
