/*
 * Composites a masked cutout of the source image over a stretched background image, gives that
 * frame to a frame filter on a playing foreground video, and exports the result as an MP4.
 * setupRes creates the bitmaps, the touch controller, the video view, a preview ImageView and a
 * loading overlay, in that order. Both render paths share the controller's matrix. During a
 * gesture the preview, refreshed in onDraw, sits over the video. When the gesture ends, the filter
 * frame is rebuilt and given to the filter. Export records the foreground video through a new
 * filter holding the current frame.
 */
package com.velsania.blendeffect.effect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.ThreadUtils;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.effect.video_effect.filter.VideoFrameFilter;
import com.velsania.blendeffect.effect.video_effect.recorder.VideoRecorder;
import com.velsania.blendeffect.effect.video_effect.render.MovieRenderer;
import com.velsania.blendeffect.effect.video_effect.ui.EffectVideoView;
import com.wang.avi.AVLoadingIndicatorView;
import kada.cutcut.cutpaste.cutout.photo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoEfView extends EffectView {

    private TouchController touchHandler;
    private VideoFrameFilter videoFilter;
    private EffectVideoView videoView;
    /**
     * View-size frame passed to the video filter, holding the background and the transformed
     * cutout. It is rebuilt in setupVideoView and after each gesture.
     */
    private Bitmap filterBitmap;

    private Bitmap blendBitmap; //通过mask混合bitmap
    private Bitmap bgBitmap; //叠加在mask上的背景图
    private Bitmap displayBitmap; //显示的bitmap

    private ImageView previewView;

    private FrameLayout loadingLayout;

    String videoSavePath;

    /**
     * The crop's longer edge fills scaleFactor of the view's shorter side on first layout. Its
     * center lands at offsetX of the width and offsetY of the height.
     */
    float scaleFactor = 0.8f;
    float offsetX = 0.5f;
    float offsetY = 0.45f;

    String fgPath = "";

    /**
     * Takes height before width. setWillNotDraw(false) lets this ViewGroup run onDraw, which
     * refreshes the preview.
     */
    public VideoEfView(final Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);

        setWillNotDraw(false);
    }

    @Override
    public void setupRes(EffectRes effectRes, Bitmap sourceBitmap, Bitmap maskBitmap, Rect cropRect) {
        // blendBitmap must exist before setupTouchView hands it to the controller. The controller
        // and filterBitmap must exist before setupVideoView renders the first filter frame.
        // Children are added as video, preview, then loading, so later ones stack above earlier
        // ones.
        super.setupRes(effectRes, sourceBitmap, maskBitmap, cropRect);

        this.fgPath = effectRes.getFgPath();

        blendBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        this.bgBitmap = effectRes.getBgBitmap(context);

        this.filterBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        //实际用于显示的bitmap
        this.displayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        setupTouchView(sourceBitmap);
        touchHandler.updateMatrix();
        setupVideoView(effectRes);
        setupPreviewView();
        setupLoadingView();
        invalidate();
    }

    private void setupVideoView(EffectRes effectRes) {
        // Renders the first frame before the filter is created, so the filter starts with the
        // placed cutout. Online resources are read from the SD card, bundled ones from assets.
        renderFilterFrame();

        //这里fg的view在filter里面绘制
        videoView = new EffectVideoView(context);
        videoView.setVideo(fgPath, effectRes.isOnlineRes() ? MovieRenderer.VideoLocationType.SDCard : MovieRenderer.VideoLocationType.Asset);
        videoFilter = new VideoFrameFilter();
        videoFilter.setBitmap(filterBitmap);
        videoView.setFilter(videoFilter);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        addView(videoView, params);
    }

    private void setupPreviewView() {
        //显示用的图片
        previewView = new ImageView(context);
        previewView.setImageBitmap(displayBitmap);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        previewView.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        addView(previewView, params);

    }

    private void setupLoadingView() {
        // Clickable overlay shown for one second after each gesture, consuming taps that land on
        // it. Its indicator is centered and is 10% of the view per dimension.
        loadingLayout = new FrameLayout(context);
        loadingLayout.setClickable(true);
        loadingLayout.setBackgroundColor(0x55000000);
        loadingLayout.setVisibility(GONE);

        AVLoadingIndicatorView indicatorView = new AVLoadingIndicatorView(context);
        indicatorView.setIndicator("BallPulseIndicator");
        indicatorView.show();
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams((int) (viewWidth * 0.1), (int) (viewHeight * 0.1));
        indicatorParams.gravity = Gravity.CENTER;
        loadingLayout.addView(indicatorView, indicatorParams);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        addView(loadingLayout, layoutParams);
    }

    private void renderFilterFrame() {
        Canvas canvas = new Canvas(filterBitmap);
        // CLEAR wipes the frame to transparent whatever the color given. The background then
        // stretches over the whole frame, and the cutout is drawn on top through the controller's
        // matrix. The draw filter adds anti-aliasing and bitmap filtering to draws made without a
        // paint.
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (bgBitmap != null) {
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, src, new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight()), null);
        }
        drawOverlay();
        canvas.drawBitmap(blendBitmap, touchHandler.getTransformMatrix(), null);
    }

    private void renderPreviewFrame() {
        // Syncs the matrix with the latest gesture first, then draws the same layering as the
        // filter frame into the preview bitmap.
        touchHandler.updateMatrix();
        Canvas canvas = new Canvas(displayBitmap);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (bgBitmap != null) {
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, src, new Rect(0, 0, filterBitmap.getWidth(), filterBitmap.getHeight()), null);
        }
        drawOverlay();
        canvas.drawBitmap(blendBitmap, touchHandler.getTransformMatrix(), null);
    }

    private void drawOverlay() {
        // Does nothing without both source and mask. Otherwise, drawing the mask with DST_IN
        // scales each source pixel by the mask's alpha, so only the masked region keeps any
        // opacity.
        if (sourceBitmap == null) return;

        if (maskBitmap == null) {
            return;
        }

        Canvas blendCanvas = new Canvas(blendBitmap);
        blendCanvas.drawBitmap(sourceBitmap, new Matrix(), null);

        //draw xfermode
        Paint mPaint = new Paint();
        blendCanvas.drawBitmap(sourceBitmap, new Matrix(), null);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        blendCanvas.drawBitmap(maskBitmap, new Matrix(), mPaint);
    }

    private void setupTouchView(final Bitmap sourceBitmap) {
        //先获取view的大小绘制出一个贴合view的选项
        int viewSize;

        if (viewWidth > viewHeight) {
            viewSize = viewHeight;
        } else {
            viewSize = viewWidth;
        }

        //原始图片
        int imgSize;

        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            imgSize = sourceBitmap.getHeight();
        } else {
            imgSize = sourceBitmap.getWidth();
        }

        //将原始图片缩放到跟viewSize一样大
        final float baseScale = viewSize * 1.0f / imgSize;

        touchHandler = new TouchController(this, blendBitmap, sourceBitmap) {

            @Override
            public void onTouchStart() {
                super.onTouchStart();
                // Shows the preview above the video while dragging; the filter keeps its old frame
                // meanwhile.
                previewView.setVisibility(VISIBLE);

            }

            @Override
            public void onTouchEnd() {
                super.onTouchEnd();

                // Rebuilds and hands over the filter frame, blocks input and shows the loading
                // overlay, then restores touch and hides both overlays 1000 ms later.
                renderFilterFrame();

                touchHandler.setTouchEnabled(false);
                videoFilter.setBitmap(filterBitmap);
                loadingLayout.setVisibility(View.VISIBLE);

                previewView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        touchHandler.setTouchEnabled(true);
                        previewView.setVisibility(INVISIBLE);
                        loadingLayout.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
            }
        };

        // The scale reduces to scaleFactor*viewSize/longerEdge. With crop (500,800)-(1500,2000)
        // and baseScale 0.54, needScale is 0.72. needX = -360+540-360 = -180, and needY =
        // -576+648-432 = -360, so the crop center (1000,1400) lands at (540, 648), that is 0.45 of
        // the 1440 height.
        if (cropRect != null) {
            int longerEdge;
            int rectWidth = cropRect.right - cropRect.left;
            int rectHeight = cropRect.bottom - cropRect.top;

            if (rectWidth > rectHeight) {
                longerEdge = rectWidth;
            } else {
                longerEdge = rectHeight;
            }

            float needEdgeScale = longerEdge * baseScale * 1.0f / viewSize;

            //x轴偏移量
            float needX = -(cropRect.left * (baseScale * scaleFactor / needEdgeScale)) +
                    (viewWidth * offsetX) -
                    (rectWidth * 0.5f * (baseScale * scaleFactor / needEdgeScale));

            //y轴偏移量
            float needY = -(cropRect.top * (baseScale * scaleFactor / needEdgeScale)) +
                    (viewHeight * offsetY) -
                    (rectHeight * 0.5f * (baseScale * scaleFactor / needEdgeScale));

            float needScale = baseScale * scaleFactor / needEdgeScale;

            touchHandler.setTransform(needX, needY, needScale);
        } else {
            // Without a crop, the image sits at the origin at baseScale.
            touchHandler.setTransform(0, 0, baseScale);
        }

        touchHandler.setMinScale(0.3f);
        touchHandler.setMaxScale(4f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHandler != null && videoFilter != null && filterBitmap != null) {
            touchHandler.handleTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderPreviewFrame();
        previewView.setImageBitmap(displayBitmap);
    }

    @Override
    public Bitmap renderToBitmap(final EffectView.ExportCallback callback) {
        videoSavePath = createOutputPath(context);

        VideoFrameFilter filter = new VideoFrameFilter();
        filter.setBitmap(filterBitmap);

        final VideoRecorder recorder =
                VideoRecorder.create(
                        context,
                        filter,
                        fgPath,
                        effectRes.isOnlineRes() ?
                                MovieRenderer.VideoLocationType.SDCard :
                                MovieRenderer.VideoLocationType.Asset,
                        videoSavePath,
                        viewWidth,
                        viewHeight
                );

        recorder.setListener(new VideoRecorder.RecordListener() {
            @Override
            public void onProgress(VideoRecorder current, final boolean finish, final int progress) {
                Log.d("xlbtest", "videosave listener:finished + progress " + finish + progress);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRendered(finish, true, null, progress);

                        if (finish) {
                            scanMediaFile(videoSavePath, context);
                            recorder.release();
                        }
                    }
                });
            }
        });
        recorder.start();
        return null;
    }

    /**
     * Local timestamp of 14 digits, year through second.
     */
    public static String getCurrentTimeString() {
        Date date = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        return df.format(date);
    }

    /**
     * Media-scanner request whose completion is ignored; exceptions are only printed.
     */
    private static void scanMediaFile(String newPath, Context context) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{newPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Pictures/<app name>/<timestamp>.mp4 and creates the folder if needed. Calls within
     * the same second collide.
     */
    public static String createOutputPath(Context mContext) {
        String appName = mContext.getResources().getString(R.string.app_name);
        String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + appName;
        File path = new File(saveDir);
        if (!path.exists()) {
            path.mkdirs();
        }

        return saveDir + "/" + getCurrentTimeString() + ".mp4";
    }

    @Override
    public String getVideoSavePath() {
        return videoSavePath;
    }

    @Override
    public void onCutStart() {
        super.onCutStart();
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    @Override
    public void onCutEnd() {
        super.onCutEnd();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onCutReset() {
        super.onCutReset();
        if (videoView != null) {
            videoView.resume();
        }
    }
}
