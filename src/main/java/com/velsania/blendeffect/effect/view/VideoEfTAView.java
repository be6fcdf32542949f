/*
 * Composites a masked cutout of the source image over a looping foreground video and exports the
 * result as an MP4. setupRes builds the working bitmaps, the touch controller, the video view, a
 * preview ImageView and a loading overlay, in that order. Both render paths share the controller's
 * matrix. While a finger is down, the preview shows the checkerboard-backed composite, which
 * onDraw redraws. When the gesture ends, the transparent-backed filter frame is rebuilt and handed
 * to the mask filter that the video view applies. Export feeds the current filter frame to a
 * VideoRecorder and reports progress on the UI thread.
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
import android.graphics.RectF;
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
import com.velsania.blendeffect.effect.video_effect.filter.VideoMaskFilter;
import com.velsania.blendeffect.effect.video_effect.recorder.VideoRecorder;
import com.velsania.blendeffect.effect.video_effect.render.MovieRenderer;
import com.velsania.blendeffect.effect.video_effect.ui.EffectVideoView;
import com.wang.avi.AVLoadingIndicatorView;
import kada.cutcut.cutpaste.cutout.photo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoEfTAView  extends EffectView {

    private TouchController touchHandler;
    private VideoMaskFilter videoFilter;
    private EffectVideoView videoView;
    /**
     * View-size frame that the video filter receives. It is transparent except for the transformed
     * cutout, and is rebuilt only in setupVideoView and at the end of each gesture.
     */
    private Bitmap filterBitmap;

    private Bitmap blendBitmap; //通过mask混合bitmap
    private Bitmap bgBitmap; //叠加在mask上的背景图
    private Bitmap checkerBitmap; //背景格子图
    private Bitmap displayBitmap; //显示的bitmap

    private ImageView previewView;

    private FrameLayout loadingLayout;

    String videoSavePath;

    /**
     * scaleFactor is the share of the view's shorter side that the crop rectangle's longer edge
     * fills on first layout. offsetX and offsetY are the fractions of view width and height where
     * the crop's center lands; see setupTouchView.
     */
    float scaleFactor = 0.8f;
    float offsetX = 0.5f;
    float offsetY = 0.5f;

    /**
     * Path of the foreground video played on screen and re-read by the recorder on export; set
     * from the resource in setupRes.
     */
    String fgPath = "";

    /**
     * Takes height before width, matching the super call. setWillNotDraw(false) is needed because
     * a ViewGroup skips onDraw by default, and onDraw is where the preview bitmap is refreshed.
     */
    public VideoEfTAView(final Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);

        setWillNotDraw(false);
    }

    @Override
    public void setupRes(EffectRes effectRes, Bitmap sourceBitmap, Bitmap maskBitmap, Rect cropRect) {
        // Order matters here. blendBitmap must exist before setupTouchView passes it to the
        // controller. The controller and filterBitmap must both exist before setupVideoView
        // renders the first filter frame through the controller's matrix. Children are added as
        // video, preview, then loading, so each later one stacks above the earlier ones.
        super.setupRes(effectRes, sourceBitmap, maskBitmap, cropRect);

        this.fgPath = effectRes.getFgPath();

        blendBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        buildCheckerboard();

        this.bgBitmap = effectRes.getBgBitmap(context);

        this.filterBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        //实际用于显示的bitmap
        this.displayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        setupTouchView(sourceBitmap);
        touchHandler.updateMatrix();
        setupVideoView(effectRes);
        setupImageView();
        setupLoadingView();
        invalidate();
    }

    /**
     * Fills a view-size bitmap with a 28 by 28 grid of cells. A cell takes the isDark color when
     * its column and row parity differ. For a 1080-wide view each cell is 1080/28 ≈ 38.6 px wide;
     * cell (0,0) is light and cell (1,0) is dark.
     */
    private void buildCheckerboard() {
        checkerBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(checkerBitmap);

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        float perWidth = (float) viewWidth / 28;
        float perHeight = (float) viewHeight / 28;

        for (int i = 0; i < 28; i++) {

            for (int j = 0; j < 28; j++) {
                RectF rectF = new RectF(i * perWidth, j * perHeight, (i + 1) * perWidth, (j + 1) * perHeight);
                boolean columnEven = i % 2 == 0;
                boolean rowEven = j % 2 == 0;
                boolean isDark;

                if (columnEven) {
                    isDark = !rowEven;
                } else {
                    isDark = rowEven;
                }
                if (isDark) {
                    mPaint.setColor(0xffdbdad7);
                } else {
                    mPaint.setColor(0xfff7f8f4);
                }
                canvas.drawRect(rectF, mPaint);
            }
        }
    }

    private void setupVideoView(final EffectRes effectRes) {
        // The first filter frame is rendered before the filter exists, so the filter starts with
        // the cutout already placed. The video is read from the SD card for online resources and
        // from assets otherwise.
        renderFilterFrame();

        //这里fg的view在filter里面绘制
        videoView = new EffectVideoView(context);
        videoView.setVideo(fgPath, effectRes.isOnlineRes() ? MovieRenderer.VideoLocationType.SDCard : MovieRenderer.VideoLocationType.Asset);
        videoFilter = new VideoMaskFilter();
        videoFilter.setBitmap(filterBitmap);
        videoView.setFilter(videoFilter);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        addView(videoView, params);
    }

    private void setupImageView() {
        //显示用的图片
        previewView = new ImageView(context);
        previewView.setImageBitmap(displayBitmap);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        previewView.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        addView(previewView, params);

    }

    private void setupLoadingView() {
        // Clickable overlay shown for one second after each gesture; while visible it consumes
        // taps that land on it. The indicator is 10% of the view in each dimension and is
        // centered.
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
        // CLEAR mode wipes the bitmap to fully transparent whatever the color given, so the video
        // shows through everywhere except the cutout. The draw filter adds anti-aliasing and
        // bitmap filtering to draws made without a paint, which smooths the scaled cutout.
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (bgBitmap != null) {
            //此视图不绘制背景
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
        }
        // Re-masks the source into blendBitmap, which is then drawn through the controller's
        // current matrix.
        drawOverlay();
        canvas.drawBitmap(blendBitmap, touchHandler.getTransformMatrix(), null);
    }

    private void renderPreviewFrame() {
        // Pulls the latest gesture state into the matrix first. It then draws the checkerboard
        // stretched over the bitmap, with the transformed cutout above it.
        touchHandler.updateMatrix();
        Canvas canvas = new Canvas(displayBitmap);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        Rect src = new Rect(0, 0, checkerBitmap.getWidth(), checkerBitmap.getHeight());
        Rect dst = new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
        canvas.drawBitmap(checkerBitmap, src, dst, null);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        drawOverlay();
        canvas.drawBitmap(blendBitmap, touchHandler.getTransformMatrix(), null);
    }

    private void drawOverlay() {
        // Leaves blendBitmap untouched when the source or mask is missing. Otherwise the source is
        // drawn at the origin, then the mask is drawn with DST_IN. DST_IN keeps each destination
        // pixel scaled by the mask's alpha, so fully transparent mask areas become transparent.
        // Mask and source share coordinates from (0,0).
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
                // Puts the preview above the video, so the composite follows the finger while the
                // filter keeps its previous frame.
                previewView.setVisibility(VISIBLE);

            }

            @Override
            public void onTouchEnd() {
                super.onTouchEnd();

                // Rebuilds filterBitmap with the final matrix and passes it to the filter, then
                // blocks input and shows the loading overlay. After 1000 ms, touch is re-enabled
                // and both the preview and the overlay hide.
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

        // Frames the crop instead of the whole image. The scale reduces to
        // scaleFactor*viewSize/longerEdge. With baseScale 0.54 and crop (500,800)-(1500,2000),
        // longerEdge is 1200, needEdgeScale is 0.6 and needScale is 0.72, so the 1200 px edge
        // spans 864 = 0.8*1080. needX = -360+540-360 = -180 and needY = -576+720-432 = -288. These
        // equal the view anchor (540, 720) minus the scaled crop center (720, 1008).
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
            // Without a crop, the image starts at the origin, scaled by baseScale alone.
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

        VideoMaskFilter filter = new VideoMaskFilter();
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
     * Local timestamp of 14 digits, year through second, used as the file name.
     */
    public static String getCurrentTimeString() {
        Date date = new Date();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        return df.format(date);
    }

    /**
     * Hands the saved file to the media scanner. The completion listener does nothing, and
     * exceptions are only printed.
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
     * Builds Pictures/<app name>/<timestamp>.mp4 in public external storage and creates the folder
     * when it is absent. Two calls within the same second yield the same path.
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
