/*
 * Hosts the manual splash editor: it inflates a layout holding a SplashView, a pointer image and a
 * preview image, and makes a 100dp square bitmap whose canvas is given to the SplashView, so the
 * preview image shows whatever SplashView draws there. Touch callbacks from the SplashView move
 * the pointer under the finger, show pointer and preview while the finger moves and hide them on
 * release. They also slide the preview between two vertical offsets when the finger enters a zone
 * near the left corners. Most public methods forward to the SplashView after a null check, and
 * release() recycles the preview and pointer bitmaps.
 */
package com.velsania.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsania.blendeffect.utils.DisplayUtils;

import kada.cutcut.cutpaste.cutout.photo.R;

public class SplashContainerView extends FrameLayout
{
    private SplashView splashView;
    private NoRecycleImageView previewImageView;
    private NoRecycleImageView pointerView;

    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    private float strokeWidth;
    private Context context;
    /**
     * Starts at 500, becomes the screen width in initView and is replaced by the height passed to
     * setSrcBitmap; the slide distance and the bottom corner zone are measured from it.
     */
    private int viewHeight = 500;//控件显示的原始高度
    /**
     * True from the first move after a release until the next release; the slide animations read
     * it when they end to decide whether to hide the preview.
     */
    private boolean pointerVisible = false;
    /**
     * True while the preview sits at offset 0, and false once slideDown has moved it down.
     */
    private boolean previewUp = true;

    public SplashContainerView(Context context)
    {
        super(context);
        this.context = context;
        initView(context);
    }

    public SplashContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * 初始化控件
     */
    private void initView(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this FrameLayout makes the inflated views its children, so the findViewById
        // calls below can reach them.
        layoutInflater.inflate(R.layout.splash_container_view, this, true);

        int previewSize = DisplayUtils.dpToPx(context, 100.0F);
        previewBitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);
        strokeWidth = 30;
        // Until setSrcBitmap gives a real height, the editing area is taken as a square as tall as
        // the screen is wide.
        viewHeight = DisplayUtils.getScreenWidth(context);

        splashView = findViewById(R.id.splashView);
        pointerView = findViewById(R.id.pointerView);
        pointerView.setFromName("ManualCircleView");
        splashView.setPreviewCanvas(previewCanvas, previewSize);

        splashView.setTouchCallback(new SplashView.TouchCallback()
        {
            @Override
            public void onTouchUp(PointF point)
            {
                pointerVisible = false;
                // Dropping the animation also drops the translation that fill-after kept, so the
                // preview is back at offset 0, and previewUp can be set to true without animating.
                previewImageView.clearAnimation();
                previewImageView.setVisibility(View.INVISIBLE);
                pointerView.setVisibility(View.INVISIBLE);
                if (!previewUp)
                {
                    previewUp = true;
                }
            }

            @Override
            public void onTouchMove(PointF point)
            {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pointerView.getLayoutParams();
                // The pointer is strokeWidth wide, so subtracting half centres it on the finger
                // when gravity is left and top: a touch at (200, 300) with stroke 30 gives margins
                // 185 and 285.
                params.leftMargin = (int) (point.x - strokeWidth / 2);
                params.topMargin = (int) (point.y - strokeWidth / 2);
                if (!pointerVisible)
                {
                    pointerVisible = true;
                    previewImageView.setVisibility(VISIBLE);
                    pointerView.setVisibility(VISIBLE);
                }
                // The zone is the preview size plus 50 pixels, e.g. 300 + 50 = 350 px at density
                // 3, so a finger at x = 360 with stroke 30 has its left edge at 345 and counts as
                // inside.
                int space = DisplayUtils.dpToPx(context, 100.0F) + 50;
                // Bottom-left zone: the pointer's bottom edge is within space of viewHeight, so
                // the preview is moved back up.
                if (point.x - strokeWidth / 2 <= space && point.y + strokeWidth / 2 >= viewHeight - space)
                {
                    if (!previewUp)
                    {
                        previewUp = true;
                        slideUp();
                    }
                }
                else if (point.x - strokeWidth / 2 <= space && point.y - strokeWidth / 2 <= space)
                {
                    if (previewUp)
                    {
                        previewUp = false;
                        slideDown();
                    }
                }
                pointerView.setLayoutParams(params);
            }
        });
        // Assigned after the callback is registered; the callback only reads it when touches
        // arrive, after initView has returned.
        previewImageView = findViewById(R.id.previewImgView);
        previewImageView.setFromName("ManualPreviewView");
        previewImageView.setImageBitmap(previewBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSrcBitmap(Bitmap srcBitmap, Bitmap workBitmap, int viewHeight)
    {
        // Clearing first means a null or recycled source leaves the SplashView empty rather than
        // still showing the previous image.
        splashView.setImageBitmap(null, null);
        if (srcBitmap == null || srcBitmap.isRecycled())
        {
            return;
        }
        splashView.setImageBitmap(srcBitmap, workBitmap);
        this.viewHeight = viewHeight;
        //缩放图片，使图片可完全显示屏幕中
        float w = DisplayUtils.getScreenWidth(context);
        float showHeight = w * srcBitmap.getHeight() / srcBitmap.getWidth();
        float defaultScale = w;
        // Fit to screen width unless that makes the image taller than viewHeight, then fit to
        // height; with w 1080, a 2000x4000 bitmap and viewHeight 1500, showHeight 2160 exceeds
        // 1500, so 750 / 2000 gives scale 0.375.
        if (showHeight > viewHeight)
        {
            defaultScale = (float) viewHeight * srcBitmap.getWidth() / srcBitmap.getHeight();
        }
        defaultScale /= srcBitmap.getWidth();
        splashView.setDefaultScale(defaultScale);

        // Same example: transY = (1500 - 4000) / 2 * 0.375 = -468.75 and transX = (1080 - 2000) /
        // 2 * 0.375 = -172.5.
        float transY = (viewHeight - srcBitmap.getHeight()) / 2.0F * defaultScale;
        float transX = (w - srcBitmap.getWidth()) / 2 * defaultScale;
        splashView.setDefaultTranslate(transX, transY);
        splashView.updateMatrix();
    }

    private void slideUp()
    {
        if (splashView == null)
        {
            return;
        }
        // Distance between the two preview offsets, e.g. 1500 - 300 = 1200 px; the animation
        // starts there and ends at 0.
        int translationY = viewHeight - DisplayUtils.dpToPx(context, 100.0F);
        Animation animation = new TranslateAnimation(0, 0, translationY, 0);
        animation.setDuration(500);
        // Fill-after keeps the preview at the end offset after 500 ms, since the view's layout
        // position itself never changes.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // If the finger lifted during the slide, the touch-up has already hidden the
                // preview, and this keeps it hidden once the animation finishes.
                if (!pointerVisible)
                {
                    previewImageView.setVisibility(INVISIBLE);
                    invalidate();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        previewImageView.startAnimation(animation);
    }

    private void slideDown()
    {
        if (splashView == null)
        {
            return;
        }
        int translationY = viewHeight - DisplayUtils.dpToPx(context, 100.0F);
        Animation animation = new TranslateAnimation(0, 0, 0, translationY);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (!pointerVisible)
                {
                    previewImageView.setVisibility(INVISIBLE);
                    // Unlike slideUp, which redraws the container, this redraws the SplashView.
                    splashView.invalidate();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        previewImageView.startAnimation(animation);
    }

    public void showPointer()
    {
        pointerView.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pointerView.getLayoutParams();
        // Centred gravity with zero margins shows the pointer in the middle of the container, e.g.
        // as a brush size preview.
        params.gravity = Gravity.CENTER;
        params.topMargin = 0;
        params.leftMargin = 0;
        pointerView.setLayoutParams(params);
        pointerView.requestLayout();
    }

    public void hidePointer()
    {
        pointerView.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pointerView.getLayoutParams();
        // Returning to left-and-top gravity is what lets the margins set in onTouchMove place the
        // pointer at the finger.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        pointerView.setLayoutParams(params);
    }

    public void setStrokeWidth(int width)
    {
        if (splashView != null)
        {
            splashView.setStrokeWidth(width);
            // The pointer is kept as a square of the brush width so the centring by strokeWidth /
            // 2 stays correct.
            pointerView.getLayoutParams().height = width;
            pointerView.getLayoutParams().width = width;
            strokeWidth = width;
        }
    }

    public void setPaintBrushStyle(int index)
    {
        if (splashView != null)
        {
            splashView.setPaintBrushStyle(index);
        }
    }

    public void setMoveMode(boolean able)
    {
        if (splashView != null)
        {
            splashView.setMoveMode(able);
        }
    }

    public void setBlackAndWhiteMode(boolean able)
    {
        if (splashView != null)
        {
            splashView.setBlackAndWhiteMode(able);
        }
    }

    public void setAddMode(boolean able)
    {
        if (splashView != null)
        {
            splashView.setAddMode(able);
        }
    }

    public void undo()
    {
        if (splashView != null)
        {
            splashView.undo();
        }
    }

    public Bitmap getResultBitmap()
    {
        if (splashView != null)
        {
            return splashView.getResultBitmap();
        }
        return null;
    }

    public void redo()
    {
        if (splashView != null)
        {
            splashView.redo();
        }
    }

    public void resetScale()
    {
        if (splashView != null)
        {
            splashView.resetView();
        }
    }

    public void clearAll()
    {
        if (splashView != null)
        {
            splashView.clearAll();
        }
    }

    private void recycleBitmap(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    public void setControlEnableListener(SplashView.ControlStateListener listener)
    {
        if (splashView != null)
        {
            splashView.setControlStateListener(listener);
        }
    }

    public void release(boolean clearResult)
    {
        // The preview view holds previewBitmap, so it is recycled here, and the recycleBitmap call
        // below then finds it already recycled and skips it.
        clearImageView(previewImageView);
        clearImageView(pointerView);
        if (splashView != null)
        {
            splashView.release(clearResult);
        }
        previewCanvas = null;
        recycleBitmap(previewBitmap);
    }

    public boolean isDirty()
    {
        if (splashView != null)
        {
            return splashView.isDirty();
        }
        // Reported as dirty when there is no SplashView to ask.
        return true;
    }

    public void clearImageView(ImageView imgView)
    {
        if (imgView != null)
        {
            BitmapDrawable bd = (BitmapDrawable) imgView.getDrawable();
            if (bd == null)
            {
                return;
            }
            // Removes the background and the drawable's link to the view before recycling, then
            // clears the image so the view no longer points at the recycled bitmap.
            imgView.setBackgroundResource(0);
            bd.setCallback(null);
            Bitmap bitmap = bd.getBitmap();
            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
            }
            imgView.setImageBitmap(null);
        }
    }
}
