// Stand-in for the app's GL video render thread: no GL or codec here, so it decodes and draws nothing.
package com.velsania.blendeffect.effect.video_effect.render;

import android.content.Context;
import android.view.SurfaceHolder;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

// Not a java.lang.Thread: its pause/resume would clash with Thread's final methods.
public class VideoRenderThread {
    private SurfaceHolder surfaceHolder;
    private GPUImageFilter filter;
    private String videoPath;
    private MovieRenderer.VideoLocationType videoLocation;

    public VideoRenderThread(Context context, SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setVideo(String videoPath, MovieRenderer.VideoLocationType videoLocation) {
        this.videoPath = videoPath;
        this.videoLocation = videoLocation;
    }

    public void start() {
    }

    public void setNeedRestart() {
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void requestRender() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
        surfaceHolder = null;
    }
}
