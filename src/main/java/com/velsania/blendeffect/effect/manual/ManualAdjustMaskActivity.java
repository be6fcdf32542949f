/*
 * Hosts a full-screen editor where the user paints or erases a cut-out mask over a source image,
 * then saves the mask or leaves. The source and mask bitmaps are held in static fields so they
 * live beyond one activity instance; loadImage fills them from those fields, from an image URI
 * decoded by BitmapLoader, or from a mask file on disk, and hands both to the SplashContainerView
 * that does the drawing. The top and bottom bars forward tool, brush, undo/redo and compare
 * actions to that view, whose ControlStateListener callbacks enable or disable the matching
 * buttons. The ownsBitmaps flag decides whether onDestroy recycles the static bitmaps, so the
 * exits that pass the bitmaps on clear it before finishing.
 */
package com.velsania.blendeffect.effect.manual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.utils.DisplayUtils;

import java.io.File;

import kada.cutcut.cutpaste.cutout.photo.R;

public class ManualAdjustMaskActivity extends Activity {
    /**
     * Static flag read by exitEditor: when true, leaving through the plain back path logs an extra
     * analytics event.
     */
    public static boolean doubleCutBack;
    /**
     * Image being masked, shared statically; loadImage reuses it while it is valid instead of
     * decoding again, and onDestroy recycles and nulls it only while ownsBitmaps is true.
     */
    public static Bitmap sourceBitmap;
    /**
     * Mask paired with sourceBitmap; it may be replaced by a decoded mask file, by a blank bitmap
     * of the source size, or by the view's result bitmap on save.
     */
    public static Bitmap maskBitmap;
    /**
     * Together with tipPending it decides whether the tip dialog opens at start, whether back
     * shows the confirmation dialog, and whether saving requires drawn content; on its own it adds
     * failure-specific analytics events on save and back.
     */
    public static boolean aiFailed;
    /**
     * Reset to false in each onCreate; saving is refused while aiFailed and tipPending hold and
     * this is still false.
     */
    public static boolean userDrew;
    /**
     * Cleared on a successful save.
     */
    public static boolean tipPending;

    /**
     * Source downscaled by alignment in each dimension, built lazily on the worker thread in
     * loadMaskOrProcess and reused while not recycled; onDestroy recycles it whenever it is still
     * valid.
     */
    private Bitmap scaledBitmap = null;
    /**
     * True means this activity is responsible for the static bitmaps, so onDestroy recycles them
     * and passes the flag to splashView.release; paths that hand the bitmaps to a caller or the
     * next screen set it to false first.
     */
    private boolean ownsBitmaps = true;
    /**
     * Mirrors the move tool; resetToolSelection clears it and the move button sets it again after
     * that reset.
     */
    boolean moveMode = false;
    boolean maskDrawn = false;
    /**
     * Brush style code last pushed to splashView; the brush handlers compare against it so tapping
     * the current style does nothing.
     */
    private int brushStyle = 0;
    /**
     * Label colours for unselected and selected tool buttons.
     */
    int defaultTextColor = 0xFF787686;
    int activeTextColor = 0xFFFFFFFF;
    /**
     * Height given to the drawing view; onCreate overwrites this initial value with the screen
     * height minus 190 dp before any view setup reads it.
     */
    int canvasHeight = 1680;
    /**
     * URI string of the image to decode; an empty or missing extra switches the screen to
     * cut-effect mode.
     */
    String imageUri = null;
    /**
     * Taken from the SelIndex extra, default -1, and forwarded unchanged to CutSpiralActivity on
     * save.
     */
    private int selectedIndex = -1;
    /**
     * When true the source must already be in sourceBitmap, and exits return a result code instead
     * of starting CutSpiralActivity.
     */
    boolean fromCutEffect = false;
    /**
     * Drives the help sample: shown by the help button, played and paused with the activity
     * lifecycle, and bound to its controls either at setup or after the tip dialog closes.
     */
    private final CutoutSampleVideo tipHelper = new CutoutSampleVideo();

    View topOkContainer, maskView;
    TextView moveLabel, addLabel, subLabel;
    ImageView moveIcon, addIcon, subIcon;
    SplashContainerView splashView;
    FrameLayout bottomBar;
    TextView maskText;

    /**
     * Pixel multiple that a decoded source's width and height are trimmed to, and the divisor used
     * to build scaledBitmap.
     */
    int alignment = 2;

    /**
     * Sets up a title-less full-screen window, reads the launch extras, sizes the canvas, builds
     * the views and starts loading. initViews must run before loadImage, because loadImage shows
     * and hides views found there and may trigger the back button's click listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_manual_adjust);
        if (getIntent() != null) {
            imageUri = getIntent().getStringExtra("loca_image_uri");
            // No URI means there is nothing to decode, so the source is expected to be waiting in
            // sourceBitmap.
            if (TextUtils.isEmpty(imageUri)) {
                fromCutEffect = true;
            }
        }
        // An explicit From extra forces the same mode even when a URI was given.
        if ("fromCutEffect".equals(getIntent().getStringExtra("From"))) {
            fromCutEffect = true;
        }
        selectedIndex = getIntent().getIntExtra("SelIndex", -1);
        // Example: if getScreenHeight returns 2000 and dpToPx returns 570 for 190 dp, canvasHeight
        // becomes 1430; this has to happen before initViews, which sizes the splash view with it.
        canvasHeight = DisplayUtils.getScreenHeight(this) - DisplayUtils.dpToPx(this, 190.0F);
        initViews();
        loadImage();
        // Cleared after loadImage so each editing session starts with no recorded drawing.
        userDrew = false;
        AnalyticsLogger.logEventWithVersion(this, "CutoutEnter");

        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipHelper.showSample(ManualAdjustMaskActivity.this);
            }
        });

    }

    /**
     * Resumes the help sample; onPause pauses it before the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tipHelper.play();
    }

    @Override
    protected void onPause() {
        tipHelper.pause();
        super.onPause();
    }

    /**
     * Releases the drawing view first, telling it whether it may free the shared bitmaps, then
     * recycles and nulls the static bitmaps only when this activity still owns them. scaledBitmap
     * belongs to this instance alone and is recycled whenever it is still valid.
     */
    @Override
    protected void onDestroy() {
        if (splashView != null) {
            splashView.release(ownsBitmaps);
        }
        if (ownsBitmaps) {
            recycleBitmap(sourceBitmap);
            recycleBitmap(maskBitmap);
            sourceBitmap = null;
            maskBitmap = null;
        }
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        scaledBitmap = null;
        super.onDestroy();
    }

    /**
     * Wires the controls in a fixed order: the splash view first, because the bottom bar and paint
     * controls call into it, and the mask overlay last. brushStyle is set to 4 after
     * initPaintControls, matching the style its simulated click selects.
     */
    private void initViews() {
        initSplashView();
        initBottomBar();
        initTopBarActions();
        initUndoRedoButtons();
        initPaintControls();
         // With a failed automatic result and a pending tip, the tip dialog is shown and the help
         // controls are bound only once it is dismissed; otherwise they are bound now. The else
         // covers just the bindControls call, so the listeners below are registered in both cases.
         if(aiFailed&&tipPending){
            findViewById(R.id.tipDialog).setVisibility(View.VISIBLE);
        }else
        tipHelper.bindControls(this);
        findViewById(R.id.tipDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tipDialog).setVisibility(View.GONE);
                tipHelper.bindControls(ManualAdjustMaskActivity.this);
            }
        });
        findViewById(R.id.backDialogCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.backDialog).setVisibility(View.GONE);
            }
        });
        // Confirms leaving from the back dialog: frees the view's result bitmap unless it is one
        // of the static bitmaps, hands those bitmaps over by clearing ownsBitmaps, and finishes
        // with result code 294.
        findViewById(R.id.backDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap= splashView.getResultBitmap();
                if(bitmap!=null&&!bitmap.isRecycled()){
                    if(bitmap!=sourceBitmap&&bitmap!=maskBitmap){
                        bitmap.recycle();
                    }
                }
                ownsBitmaps=false;
                setResult(294);
                finish();
            }
        });
        brushStyle = 4;
        initMaskView();
    }

    /**
     * The loading overlay gets an empty click listener and a touch listener that returns true, so
     * while it is visible it consumes every touch and nothing beneath it reacts.
     */
    private void initMaskView() {
        maskView = findViewById(R.id.maksView);
        maskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        maskView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        maskText = findViewById(R.id.maskTextView);
    }

    /**
     * Sizes the drawing view to screen width by canvasHeight and selects brush style 4; its state
     * callbacks enable or disable the undo, redo, reset and position-reset buttons, updating both
     * the container and the inner view of each.
     */
    private void initSplashView() {
        splashView = findViewById(R.id.color_splash_view);
        splashView.getLayoutParams().width = DisplayUtils.getScreenWidth(this);
        splashView.getLayoutParams().height = canvasHeight;
        splashView.setPaintBrushStyle(4);
        splashView.setControlEnableListener(new SplashView.ControlStateListener() {
            @Override
            public void onUndoStateChanged(boolean enabled) {
                findViewById(R.id.splash_undu_container).setEnabled(enabled);
                findViewById(R.id.splash_undo_view).setEnabled(enabled);
            }

            @Override
            public void onRedoStateChanged(boolean enabled) {
                findViewById(R.id.splash_redu_container).setEnabled(enabled);
                findViewById(R.id.splash_redu_view).setEnabled(enabled);
            }

            @Override
            public void onModifiedChanged(boolean enabled) {
                findViewById(R.id.splash_reset_container).setEnabled(enabled);
                findViewById(R.id.splash_reset_view).setEnabled(enabled);
            }

            @Override
            public void onTransformChanged(boolean enabled) {
                findViewById(R.id.splash_pos_reset_container).setEnabled(enabled);
                findViewById(R.id.splash_pos_reset_view).setEnabled(enabled);

            }

            @Override
            public void onRedrawn() {

            }
        });
    }

    /**
     * Caches the tool labels and icons and starts the view in add mode. Each tool handler clears
     * all highlights through resetToolSelection and then highlights its own icon and label.
     */
    private void initBottomBar() {
        bottomBar = findViewById(R.id.splash_bottom_bar);
        topOkContainer = findViewById(R.id.top_ok_container);
        moveLabel = findViewById(R.id.color_splash_moveControl_txtview);
        addLabel = findViewById(R.id.color_splash_add_txtview);
        subLabel = findViewById(R.id.color_splash_sub_txtview);
        moveIcon = findViewById(R.id.color_splash_moveControl);
        addIcon = findViewById(R.id.color_splash_add_imgview);
        subIcon = findViewById(R.id.color_splash_sub_imgview);

        findViewById(R.id.splash_add_linear).setSelected(true);
        if (splashView != null) {
            splashView.setAddMode(true);
        }
        findViewById(R.id.splash_add_linear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.setAddMode(true);
                }
                resetToolSelection();
                addIcon.setSelected(true);
                addLabel.setTextColor(activeTextColor);
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this
                        , "Cutout", "df", "paint");
            }
        });
        findViewById(R.id.splash_sub_Linear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (splashView != null) {
                    splashView.setAddMode(false);
                }
                resetToolSelection();
                subIcon.setSelected(true);
                subLabel.setTextColor(activeTextColor);
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "erase");
            }
        });
        // resetToolSelection turns move mode off, so it has to run before moveMode is set to true
        // here.
        findViewById(R.id.splash_move_linear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetToolSelection();
                if (splashView != null) {
                    moveMode = true;
                    splashView.setMoveMode(moveMode);
                }
                moveIcon.setSelected(true);
                moveLabel.setTextColor(activeTextColor);
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "move");
            }
        });
    }

    private void initTopBarActions() {
        // Save: refuses when the result has no content or when the drawing requirement below
        // applies; otherwise stores the view's result as maskBitmap and either returns result 293
        // in cut-effect mode or opens CutSpiralActivity.
        findViewById(R.id.top_ok_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiFailed) {
                    AnalyticsLogger.logEventWithVersion(ManualAdjustMaskActivity.this, "CutoutSaveAiFailure");
                }
                AnalyticsLogger.logEventWithVersion(ManualAdjustMaskActivity.this, "CutoutSaveEdit");
                // Refused only when all three hold: the automatic result failed, the tip is still
                // pending and the user has not drawn.
                if (aiFailed && !userDrew&&tipPending) {
                    Toast.makeText(ManualAdjustMaskActivity.this, "Please draw\u00A0the area you want", Toast.LENGTH_SHORT).show();

                    return;
                }
                if (splashView != null) {
                    Bitmap bitmap = splashView.getResultBitmap();
                    // A null rectangle or one with zero width or height counts as an empty mask;
                    // for example a rect from (10,10) to (10,50) gives w = 0 and is refused.
                    Rect rct = MaskHelper.getContentBounds(bitmap);
                    int w = rct == null ? 0 : rct.right - rct.left;
                    int h = rct == null ? 0 : rct.bottom - rct.top;
                    if (rct == null || w <= 0 || h <= 0) {
                        Toast.makeText(ManualAdjustMaskActivity.this, "Please draw\u00A0the area you want", Toast.LENGTH_SHORT).show();

                        return;
                    }
                    // Makes sure the view is out of the black-and-white compare mode before
                    // handing the result on.
                    splashView.setBlackAndWhiteMode(false);
                    maskDrawn = splashView.isDirty();
                    maskBitmap = bitmap;
                    tipPending = false;
                    // The bitmaps now go on to the next step, so onDestroy must not recycle them.
                    ownsBitmaps = false;
                    if (fromCutEffect) {
                        ManualAdjustMaskActivity.this.setResult(293);
                        finish();
                        return;
                    } else {
                        Intent intent = new Intent(ManualAdjustMaskActivity.this, CutSpiralActivity.class);
                        intent.putExtra("SelIndex", selectedIndex);
                        ManualAdjustMaskActivity.this.startActivity(intent);
                        finish();
                    }
                }
            }
        });
        // Back: in cut-effect mode it either shows the confirmation dialog, when the automatic
        // result failed with the tip pending, or frees the view's own result bitmap and returns
        // 293 without recycling the shared bitmaps.
        findViewById(R.id.top_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiFailed) {
                    AnalyticsLogger.logEventWithVersion(ManualAdjustMaskActivity.this, "CutoutBackAiFailure");
                }
                AnalyticsLogger.logEventWithVersion(ManualAdjustMaskActivity.this, "CutoutBackEdit");
                if (fromCutEffect) {
                    if (aiFailed&&tipPending) {
                        findViewById(R.id.backDialog).setVisibility(View.VISIBLE);
                    } else {
                        Bitmap bitmap = splashView.getResultBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // Recycling is skipped when the result is the same object as a shared
                            // bitmap, since those are kept alive by clearing ownsBitmaps.
                            if (bitmap != sourceBitmap && bitmap != maskBitmap) {
                                bitmap.recycle();
                            }
                        }
                        ownsBitmaps = false;
                        ManualAdjustMaskActivity.this.setResult(293);
                        finish();
                    }
                }
                else {
                    // Outside cut-effect mode ownership stays here, so onDestroy frees the shared
                    // bitmaps after this plain exit.
                    ownsBitmaps=true;
                    exitEditor();
                }
            }
        });
        // Compare shows black-and-white mode only while pressed; returning true on ACTION_DOWN is
        // what lets the button receive the matching UP or CANCEL.
        findViewById(R.id.btn_compare).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        splashView.setBlackAndWhiteMode(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        splashView.setBlackAndWhiteMode(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Routes the hardware back key through the on-screen back button so both follow the same exit
     * rules and dialogs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.top_back_container).performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Undo, redo, reset and position-reset forward to the view; all eight controls start disabled
     * and are re-enabled only by the view's state callbacks.
     */
    private void initUndoRedoButtons() {
        findViewById(R.id.splash_redu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashView != null) {
                    splashView.redo();
                }
            }
        });
        findViewById(R.id.splash_undu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashView != null) {
                    splashView.undo();
                }
            }
        });
        findViewById(R.id.splash_pos_reset_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashView != null) {
                    splashView.resetScale();
                }
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "full");
            }
        });
        findViewById(R.id.splash_reset_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splashView != null) {
                    splashView.clearAll();
                }
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "reset");
            }
        });
        findViewById(R.id.splash_undo_view).setEnabled(false);
        findViewById(R.id.splash_redu_view).setEnabled(false);
        findViewById(R.id.splash_reset_view).setEnabled(false);
        findViewById(R.id.splash_pos_reset_view).setEnabled(false);
        findViewById(R.id.splash_undu_container).setEnabled(false);
        findViewById(R.id.splash_redu_container).setEnabled(false);
        findViewById(R.id.splash_reset_container).setEnabled(false);
        findViewById(R.id.splash_pos_reset_container).setEnabled(false);
    }

    /**
     * Sets up the two brush styles and the width slider. brushStyle is zeroed first so the
     * simulated click on the dot-paint container passes its != 4 check and actually selects style
     * 4 and its highlight.
     */
    private void initPaintControls() {
        brushStyle = 0;
        findViewById(R.id.splash_sold_paint_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "blurred line");
                // Style 3 is logged as blurred line; choosing the style already active changes
                // nothing.
                if (splashView != null) {
                    if (brushStyle != 3) {
                        clearPaintSelection();
                        brushStyle = 3;
                        splashView.setPaintBrushStyle(brushStyle);
                        findViewById(R.id.splash_sold_paint_view).setSelected(true);
                    }
                }
            }
        });
        findViewById(R.id.splash_dot_paint_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "full line");
                // Style 4 is logged as full line; this handler also runs once at setup through the
                // simulated click.
                if (splashView != null) {
                    if (brushStyle != 4) {
                        brushStyle = 4;
                        splashView.setPaintBrushStyle(4);
                        clearPaintSelection();
                        findViewById(R.id.splash_dot_paint_view).setSelected(true);
                    }
                }
            }
        });
        findViewById(R.id.splash_dot_paint_container).performClick();
        // The slider runs from 0 to 80 dp in pixels, and the stroke width is progress plus 20, so
        // it never goes below 20.
        final int max = DisplayUtils.dpToPx(this, 80);
        SeekBar bar = findViewById(R.id.splash_brush_width_seekBar);
        Drawable drawable = new ColorDrawable(getResources().getColor(R.color.main_sel_color));
        bar.setIndeterminateDrawable(drawable);
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (splashView != null) {
                    splashView.hidePointer();
                }
                AnalyticsLogger.logParamIfContext(ManualAdjustMaskActivity.this,
                        "Cutout", "df", "size");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (splashView != null) {
                    splashView.setStrokeWidth(progress + 20);
                    splashView.showPointer();
                }
            }
        });
        // Example: with max 240 the start progress is 160 and the stroke is 180. Moving the
        // progress fires onProgressChanged, which shows the pointer, so it is hidden right after.
        bar.setProgress(max * 2 / 3);
        if (splashView != null) {
            splashView.hidePointer();
        }
    }

    /**
     * Skips null and already recycled bitmaps so repeated cleanup does nothing.
     */
    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()
        ) {
            bmp.recycle();
        }
    }

    /**
     * Deselects every tool and leaves move mode; callers then highlight the chosen tool.
     */
    void resetToolSelection() {
        moveMode = false;
        splashView.setMoveMode(moveMode);
        moveLabel.setTextColor(defaultTextColor);
        addLabel.setTextColor(defaultTextColor);
        subLabel.setTextColor(defaultTextColor);
        moveIcon.setSelected(false);
        addIcon.setSelected(false);
        subIcon.setSelected(false);
    }

    /**
     * Clears both brush highlights so only the one selected next stays marked.
     */
    void clearPaintSelection() {
        findViewById(R.id.splash_dot_paint_view).setSelected(false);
        findViewById(R.id.splash_sold_paint_view).setSelected(false);
    }

    /**
     * Plain exit used by the back button outside cut-effect mode; logs an extra event when
     * doubleCutBack is set.
     */
    private void exitEditor() {
        if (doubleCutBack) {
            AnalyticsLogger.logEventWithVersion("DoubleC_menucut_back");
        }
        finish();
    }

    /**
     * Gets a source and mask to the view by one of three paths: cut-effect mode uses the shared
     * bitmaps as they are; without a valid source the URI is decoded asynchronously; with a valid
     * shared source it is reused and only a missing mask is looked up.
     */
    void loadImage() {
        if (fromCutEffect) {
            // No shared source means nothing to edit, so it leaves through the back button's
            // handler.
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                Toast.makeText(ManualAdjustMaskActivity.this,
                        "Please select an image!", Toast.LENGTH_LONG).show();
                findViewById(R.id.top_back_container).performClick();
                return;
            } else {
                // A missing mask becomes a new ARGB_8888 bitmap of the source size, whose pixels
                // start fully transparent, so the view always has a mask to paint into.
                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (splashView != null) {
                            splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
                            splashView.invalidate();
                        }
                        maskView.setVisibility(View.GONE);
                        topOkContainer.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
        }
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            if (TextUtils.isEmpty(imageUri)) {
                Toast.makeText(ManualAdjustMaskActivity.this,
                        "Please select an image!", Toast.LENGTH_LONG).show();
                ManualAdjustMaskActivity.this.finish();
                return;
            }
            // The overlay covers the editor and hides the ok button while decoding, so saving
            // cannot start without a source.
            maskView.setVisibility(View.VISIBLE);
            topOkContainer.setVisibility(View.INVISIBLE);
            maskText.setText("Load image...");
            BitmapLoader.loadBitmap(ManualAdjustMaskActivity.this, Uri.parse(imageUri),
                    1440,
                    new BitmapLoader.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap decoded) {
                            if (decoded == null || decoded.isRecycled()) {
                                Toast.makeText(ManualAdjustMaskActivity.this,
                                        "Please select an image!", Toast.LENGTH_LONG).show();
                                ManualAdjustMaskActivity.this.finish();
                                return;
                            }
                            // Trim odd pixels so both dimensions are multiples of alignment
                            int w = decoded.getWidth();
                            int h = decoded.getHeight();
                            // Example with alignment 2: a 1081×1440 decode gives ow = 1 and oh =
                            // 0, so a 1080×1440 bitmap is drawn from the top-left 1080×1440 region
                            // (ow / 2 is 0) and the original is recycled.
                            int ow = w % alignment;
                            int oh = h % alignment;
                            int tw = w - ow;
                            int th = h - oh;
                            if (ow > 0 || oh > 0) {
                                Bitmap bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                canvas.drawBitmap(decoded, new Rect(ow / 2, oh / 2, tw, th),
                                        new Rect(0, 0, tw, th), null);
                                decoded.recycle();
                                decoded = bitmap;
                            }
                            sourceBitmap = decoded;
                            // A mask file found at MaskHelper's path for this URI replaces any
                            // current mask, recycling the old one; a failed decode or exception
                            // leaves maskBitmap as it was.
                            String maskPath = MaskHelper.getMaskPath(ManualAdjustMaskActivity.this, imageUri);
                            File maskFile = new File(maskPath);
                            if (maskFile.exists()) {
                                try {
                                    Bitmap maskFromFile = BitmapFactory.decodeFile(maskPath);
                                    if (maskFromFile != null && !maskFromFile.isRecycled()) {
                                        if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                            maskBitmap.recycle();
                                        }
                                        maskBitmap = maskFromFile;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Without a mask the overlay stays up with a new message and
                            // loadMaskOrProcess takes over; with one, the overlay is removed and
                            // saving is enabled. View work goes through runOnUiThread, which runs
                            // at once on the UI thread and posts from any other.
                            if (maskBitmap == null || maskBitmap.isRecycled()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        maskText.setText("Auto process ...");
                                        if (splashView != null) {
                                            splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
                                            splashView.invalidate();
                                        }
                                        loadMaskOrProcess();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (splashView != null) {
                                            splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
                                            splashView.invalidate();
                                        }
                                        maskView.setVisibility(View.GONE);
                                        topOkContainer.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    });
            return;
        }
        // Reached only outside cut-effect mode with a valid shared source; any existing mask is
        // reused as is.
        if (splashView != null) {
            splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
        }
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            loadMaskOrProcess();
        }
    }

    /**
     * With no mask it shows the overlay and, on a worker thread, first tries a mask file in the
     * cache directory; if that decodes, it replaces maskBitmap and the view is updated on the UI
     * thread. Otherwise it prepares scaledBitmap and passes it to onMaskReady.
     */
    private void loadMaskOrProcess() {
        if (maskBitmap == null || maskBitmap.isRecycled()) {
            maskView.setVisibility(View.VISIBLE);
            topOkContainer.setVisibility(View.INVISIBLE);
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String maskPath = MaskHelper.getCacheDirectory(ManualAdjustMaskActivity.this)
                                + MaskHelper.getMaskFileName(imageUri);
                        File maskFile = new File(maskPath);
                        if (maskFile.exists()) {
                            try {
                                Bitmap maskFromFile = BitmapFactory.decodeFile(maskPath);
                                if (maskFromFile != null && !maskFromFile.isRecycled()) {
                                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                        maskBitmap.recycle();
                                    }
                                    maskBitmap = maskFromFile;
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            maskView.setVisibility(View.GONE);
                                            topOkContainer.setVisibility(View.VISIBLE);
                                            if (splashView != null) {
                                                splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (scaledBitmap == null || scaledBitmap.isRecycled()) {
                            // Example with alignment 2: a 1080×1440 source gives a 540×720 copy,
                            // the whole image scaled into the smaller rectangle.
                            int sw = sourceBitmap.getWidth() / alignment;
                            int sh = sourceBitmap.getHeight() / alignment;
                            scaledBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                            new Canvas(scaledBitmap).drawBitmap(sourceBitmap,
                                    new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                                    new Rect(0, 0, sw, sh), null);
                        }
                        onMaskReady(scaledBitmap);
                    }
                }).start();
            }
        } else {
            // A mask already exists, so editing can start directly.
            maskView.setVisibility(View.GONE);
            findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
            if (splashView != null) {
                splashView.setSrcBitmap(sourceBitmap, maskBitmap, canvasHeight);
            }
        }
    }

    private void onMaskReady(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return;
        }
    }
}
