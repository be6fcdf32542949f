/*
 * Shows a cut-out photo with a chosen effect drawn over it, then saves the result and opens a
 * share screen. The source bitmap and its mask arrive either through static fields of
 * ManualAdjustMaskActivity or by decoding the intent's data URI. When no mask exists, one is built
 * on a background HandlerThread. The source is downscaled by scaleFactor and passed through
 * MyKSImage and a GPU shader. buildMask then upscales, smooths and thresholds the result, and the
 * UI thread composites a preview, fades it and applies the effect. The Bitmap fields are read and
 * replaced from both threads, and the busy and saving flags reject clicks while a hand-off or save
 * is running. The cut button lends the bitmaps to ManualAdjustMaskActivity through its static
 * fields, and onActivityResult takes them back.
 */
package com.velsania.blendeffect.effect.cut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velsania.blendeffect.activity.ShareActivity;
import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.ads.InterstitialManager;
import com.velsania.blendeffect.ads.InterstitialRules;
import com.velsania.blendeffect.ads.loader.WaterfallAd;
import com.velsania.blendeffect.application.SquareBlendApplication;
import com.velsania.blendeffect.effect.manual.BitmapLoader;
import com.velsania.blendeffect.effect.manual.ManualAdjustMaskActivity;
import com.velsania.blendeffect.effect.manual.MaskHelper;
import com.velsania.blendeffect.effect.manual.NoRecycleImageView;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectOnlineRes;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.effect.view.BaseCutView;
import com.velsania.blendeffect.effect.view.DoubleExposureView;
import com.velsania.blendeffect.effect.view.DripCutView;
import com.velsania.blendeffect.effect.view.EffectView;
import com.velsania.blendeffect.effect.view.PhotoEffectView;
import com.velsania.blendeffect.effect.view.VideoEfTAView;
import com.velsania.blendeffect.effect.view.VideoEfView;
import com.velsania.blendeffect.gallery.view.GalleryActivity;
import com.velsania.blendeffect.utils.ClickGuard;
import com.velsania.blendeffect.utils.DisplayUtils;
import com.velsania.blendeffect.utils.FixExceptionLinearLayoutManager;
import com.velsania.blendeffect.utils.ImageSaver;
import com.velsania.blendeffect.utils.PrefUtils;
import com.lanlarix.faced.MyKSImage;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.aurona.lib.bitmap.output.save.OnSaveListener;
import org.aurona.lib.bitmap.output.save.SaveDIR;
import org.aurona.lib.filter.gpu.core.GPUImage;
import org.aurona.lib.filter.gpu.father.GPUImageFilter;
import org.aurona.lib.filter.gpu.smooth.SmoothFilter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CutSpiralActivity extends AppCompatActivity {

    /**
     * Card that holds the image views; resizeView and its variants set its layout size, and
     * showEditorViews hides it once an effect view is in place.
     */
    @BindView(R.id.viewContainer)
    CardView viewContainer;

    /**
     * Three stacked image views. The source view is shown while the compare button is held. The
     * output view shows the composite preview, and the background view shows an image from
     * loadBackground. Each is cleared before its bitmap is recycled.
     */
    @BindView(R.id.srcImgView)
    NoRecycleImageView srcImgView;
    @BindView(R.id.outputImgView)
    NoRecycleImageView outputImgView;
    @BindView(R.id.bgImgView)
    NoRecycleImageView bgImgView;

    @BindView(R.id.effectRecyclerView)
    RecyclerView effectRecyclerView;

    @BindView(R.id.bottomBar)
    FrameLayout bottomBar;

    /**
     * Overlay shown by showProgress and hidden by hideProgress; onBackDialogOkBtnClicked reads its
     * visibility to tell whether the auto-cut was still running.
     */
    @BindView(R.id.progressContainer)
    View progressContainer;
    @BindView(R.id.progressTextView)
    TextView progressTextView;

    /**
     * Set only by loadBackground to the background view.
     */
    ImageView lastImageView;

    /**
     * Bitmaps owned by this activity. srcBitmap is the full-size source, and after loadSourceImage
     * its width and height are multiples of scaleFactor. scaledSrcBitmap is its downscaled copy
     * used for mask generation. maskBitmap is an alpha mask at source size. outputBitmap is the
     * composite preview and bgBitmap the loaded background. All of them are recycled in onDestroy.
     */
    Bitmap srcBitmap;
    Bitmap bgBitmap;
    Bitmap tmpBitmap;
    Bitmap scaledSrcBitmap;
    Bitmap maskBitmap;
    Bitmap outputBitmap;
    /**
     * String form of the intent's data URI when no bitmap was handed over; it is also the key for
     * the cached mask file.
     */
    String dataUri;
    /**
     * True when the intent carries a non-empty "fromReselect" extra; it only switches on the extra
     * DoubleC analytics events.
     */
    boolean fromReselect = false;
    /**
     * Makes the edit-fallback event log at most once per instance.
     */
    boolean autoCutFailReported = false;
    /**
     * Set by processImage just before mask work starts; reportCutTime measures from it.
     */
    long cutStartTime;
    private EffectView effectView;

    /**
     * Background thread for source caching and mask generation. Work reaches it through post and
     * postDelayed; its handleMessage acts on no message code. It is quit and joined in onDestroy.
     */
    HandlerThread workThread;
    Handler workHandler;

    SpiralAdapter effectListAdapter;
    private TopTabAdapter topBarAdapter;

    /**
     * Effect currently applied. pendingDownloadEffect filters download events so that only the
     * resource whose download was started here is selected when it finishes.
     */
    EffectRes currentEffect;
    EffectRes pendingDownloadEffect;

    /**
     * Bounds of the mask content passed to effect views. It is recomputed under rectLock in
     * checkScoreRect and reset to null whenever a new mask comes back from the editor.
     */
    Rect maskRect = null;
    boolean outputAnimating = false;
    Object rectLock = new Object();

    /**
     * Rejects a second cut, share or effect selection while one is in flight. Timers, save
     * callbacks and load callbacks clear it.
     */
    private boolean busy = false;
    /**
     * Chooses which view the compare button restores on release: the background view when true,
     * the output preview otherwise.
     */
    private boolean hasBgImage = false;

    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    Handler uiHandler = new Handler();

    /**
     * Item index and tab index taken from the "SelName" extra; setupEffectLists scrolls both lists
     * to them.
     */
    private int selectedItemIndex = 0;
    private int groupIndex = 0;
    private final StyleButtonsHelper styleButtonsHelper = new StyleButtonsHelper();

    /**
     * The maxView bounds are recomputed from the screen in onCreate. The lastView values are the
     * start size of a container animation, and the view values are the target size. bgDecodeSize
     * caps the decode size of source and background images.
     */
    int maxViewWidth = 1080;
    int maxViewHeight = 1080;
    int lastViewWidth = 1080;
    int lastViewHeight = 1080;
    int viewWidth = 1080;
    int viewHeight = 1080;
    int bgDecodeSize = 1440;

    private String lastTag = null;
    /**
     * Downscale factor for mask generation. buildMask accepts only 1, 2 or 3; any other value
     * makes it return null, which leads to the blank-mask fallback.
     */
    int scaleFactor = 2;
    /**
     * Background URI for a Gallery effect, passed in by reselect intents. galleryPicked makes
     * applyEffect use it once only; later Gallery selections open the gallery instead.
     */
    private String photoBgData;
    private boolean galleryPicked = false;

    @BindView(R.id.tipDialog)
    View tipDialog;
    @BindView(R.id.backDialog)
    View backDialog;

    /**
     * backAllowed debounces the top back button for 500 ms. saving makes the hardware back key do
     * nothing while a save is running.
     */
    boolean backAllowed = true;
    private boolean saving = false;


    private void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutspiral);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // Takes ownership of the bitmaps left in the editor's static fields and nulls those
        // fields, so the editor no longer refers to them.
        srcBitmap = ManualAdjustMaskActivity.sourceBitmap;
        maskBitmap = ManualAdjustMaskActivity.maskBitmap;
        ManualAdjustMaskActivity.sourceBitmap = null;
        ManualAdjustMaskActivity.maskBitmap = null;
        // Must run before the postDelayed below, which needs workHandler.
        initWorkThread();

        // A valid handed-over bitmap is shown at once and copied into the cache 100 ms later on
        // the work thread. Otherwise only the URI string is kept, and loadSourceImage decodes it
        // further down.
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcImgView.setImageBitmap(srcBitmap);
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cacheSourceBitmap();
                }
            }, 100);
        } else {
            srcImgView.setImageBitmap(null);
            dataUri = getIntent().getData().toString();
        }

        AnalyticsLogger.logEventWithVersion(this, "EnterEffect");
        initViews();
        srcImgView.setFromName("CutEffectSrcImgView");
        outputImgView.setFromName("CutEffectOutImgView");
        bgImgView.setFromName("CutEffectBgImgView");
        maxViewWidth = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 20.0F);
        maxViewHeight = DisplayUtils.getScreenHeight(this) - DisplayUtils.dpToPx(this, 210.0F) - DisplayUtils.dpToPx(this, 20.0F);
        viewWidth = maxViewWidth;
        viewHeight = maxViewHeight;
        outputImgView.setVisibility(View.INVISIBLE);
        // Resets shared editor flags for this session. aiFailed stays false until startCutFromMenu
        // sets it when the automatic cut gives no usable mask.
        ManualAdjustMaskActivity.tipPending = true;
        ManualAdjustMaskActivity.aiFailed = false;
        String intentReselect = getIntent().getStringExtra("fromReselect");
        if (intentReselect != null && intentReselect.length() > 0) {
            fromReselect = true;
            AnalyticsLogger.logEventWithVersion("DoubleC_autocut_enter");
        }
        // Compare button. On press, only the source image is shown, restored from cache if the
        // field was recycled. On release or cancel, the effect view returns together with either
        // the background or the output view. Move events change nothing. Returning true consumes
        // the gesture so that the up event still arrives here.
        findViewById(R.id.cmpBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int act = ev.getAction();
                if (act == MotionEvent.ACTION_DOWN) {
                    bgImgView.setVisibility(View.INVISIBLE);
                    if (srcBitmap == null || srcBitmap.isRecycled()) {
                        srcBitmap = restoreSourceBitmap();
                    }
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                        srcImgView.setImageBitmap(srcBitmap);
                        srcImgView.setVisibility(View.VISIBLE);
                    } else {
                        srcImgView.setImageBitmap(null);
                    }

                    effectView.setVisibility(View.INVISIBLE);
                    outputImgView.setVisibility(View.INVISIBLE);
                } else if (act == MotionEvent.ACTION_CANCEL) {
                    srcImgView.setVisibility(View.INVISIBLE);
                    effectView.setVisibility(View.VISIBLE);
                    if (hasBgImage) {
                        // A recycled or missing bitmap is dropped from the view before the view is
                        // shown, so it shows nothing rather than drawing a recycled bitmap.
                        if (bgBitmap == null || bgBitmap.isRecycled()) {
                            bgBitmap = null;
                            bgImgView.setImageBitmap(null);
                        }
                        bgImgView.setVisibility(View.VISIBLE);
                    } else {
                        bgImgView.setVisibility(View.INVISIBLE);
                        if (outputBitmap == null || outputBitmap.isRecycled()) {
                            outputBitmap = null;
                            outputImgView.setImageBitmap(null);
                        }
                        outputImgView.setVisibility(View.VISIBLE);
                    }
                } else if (act == MotionEvent.ACTION_UP) {
                    srcImgView.setVisibility(View.INVISIBLE);
                    effectView.setVisibility(View.VISIBLE);
                    if (hasBgImage) {
                        if (bgBitmap == null || bgBitmap.isRecycled()) {
                            bgBitmap = null;
                            bgImgView.setImageBitmap(null);
                        }
                        bgImgView.setVisibility(View.VISIBLE);
                    } else {
                        bgImgView.setVisibility(View.INVISIBLE);
                        if (outputBitmap == null || outputBitmap.isRecycled()) {
                            outputBitmap = null;
                            outputImgView.setImageBitmap(null);
                        }
                        outputImgView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });

        // The "SelName" extra picks the group tab, list item and current effect from
        // EffectManager. Without it both indices stay 0 and currentEffect stays null, so
        // applyEffect does nothing until the user picks an effect.
        String selName = getIntent().getStringExtra("SelName");
        if (selName != null && selName.length() > 0) {
            EffectManager em = EffectManager.getInstance();
            groupIndex = em.getGroupIndexByName(selName);
            selectedItemIndex = em.getSimpleItemIndexByName(selName);
            currentEffect = em.getGroupItemByName(selName);
        }
        photoBgData = getIntent().getStringExtra("photobgdata");

        // Runs after the indices above are set, because it scrolls both lists to them.
        setupEffectLists();

        // Only the URI path needs decoding. A handed-over bitmap already comes with its mask from
        // the editor.
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            loadSourceImage();
        }

        // Checks the network twice, now and 3.5 s later, and shows the toast only if the second
        // check also fails, so a connection that comes up meanwhile shows no message.
        if (!isNetworkAvailable(this)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNetworkAvailable(CutSpiralActivity.this)) {
                        Toast.makeText(CutSpiralActivity.this, "Need access to the network toworkproperly!", Toast.LENGTH_LONG).show();
                    }
                }
            }, 3500);
        }

        styleButtonsHelper.setupStyleButtons(this);
        loadAdBanner();
    }

    private void loadAdBanner() {
        // Loads the editor banner into its container; the tracking tag is then set with the entry
        // rate check.
        FrameLayout adContainer = findViewById(R.id.ad_banner);
        WaterfallAd adLoader = new WaterfallAd("editor_banner", this, adContainer);
        adLoader.showNext();
        updateTrackingTag(InterstitialRules.isEnterRateHit(), "enter");
    }

    /**
     * The tag is set whatever the flag. The ad manager's resume runs only when the rate check
     * hit and the manager exists.
     */
    private static void updateTrackingTag(boolean showInterstitial, String source) {
        InterstitialManager.placement = source;
        InterstitialManager manager = SquareBlendApplication.adManager;
        if (manager != null && showInterstitial) {
            manager.resume();
        }
    }

    @Override
    protected void onResume() {
        // onResume and onPause call onCutEnd and onCutReset on the current effect view, if any, so
        // it can resume or reset with the activity.
        super.onResume();
        if (effectView != null) {
            effectView.onCutEnd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (effectView != null) {
            effectView.onCutReset();
        }
    }

    private void showTipsIfNeeded() {
        // Once the tip is tapped, the stored value becomes "true" and later calls keep the tip
        // hidden.
        String pref = PrefUtils.getString(this, "tipsview", "click");
        if (pref != null && pref.equals("true")) {
            findViewById(R.id.ly_tip_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ly_tip_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_tip_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtils.putString(CutSpiralActivity.this, "tipsview", "click", "true");
                    findViewById(R.id.ly_tip_view).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finishes this instance and starts a new one with the new intent, so onCreate reads the
        // new extras from scratch instead of merging them into the current state.
        finish();
        startActivity(intent);
    }

    private void initWorkThread() {
        workThread = new HandlerThread("handlerThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Two entry paths. With a source bitmap already present, only the mask is built if it is
     * missing. Otherwise the URI is decoded, the mask is taken from the disk cache when it exists,
     * and the automatic cut runs only when it does not.
     */
    void loadSourceImage() {
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            if (maskBitmap == null || maskBitmap.isRecycled()) {
                prepareMask();
                processImage();
            }
            return;
        }

        // No image to work on: the user is told and the activity closes.
        if (TextUtils.isEmpty(dataUri)) {
            Toast.makeText(this, "Please select an image!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        showProgress("Load image...");
        Uri imgUri = Uri.parse(dataUri);


        // Picks the decode limit from MemoryInfo.getTotalMemory: below 2560 it is 1080, below 3584
        // it is 1280, otherwise 1440. loadBackground uses the same value.
        bgDecodeSize = 1440;
        double totalMem = MemoryInfo.getTotalMemory(getApplicationContext());
        if (totalMem < 2560) {
            bgDecodeSize = 1080;
        } else if (totalMem < 3584) {
            bgDecodeSize = 1280;
        }

        BitmapLoader.loadBitmap(this, imgUri, bgDecodeSize, new BitmapLoader.LoadCallback() {
            @Override
            public void onLoaded(final Bitmap loaded) {
                // Crops the decoded image so that both sides divide evenly by scaleFactor, which
                // buildMask later requires. With scaleFactor 2, a 1441×1081 image gives remW =
                // remH = 1, so the source rect is (0, 0, 1440, 1080) and the copy is 1440×1080.
                if (loaded != null && !loaded.isRecycled()) {
                    int srcWidth = loaded.getWidth();
                    int srcHeight = loaded.getHeight();
                    int remW = srcWidth % scaleFactor;
                    int remH = srcHeight % scaleFactor;
                    int newW = srcWidth - remW;
                    int newH = srcHeight - remH;
                    Bitmap finalBmp = loaded;
                    if (remW > 0 || remH > 0) {
                        // An image narrower or shorter than scaleFactor would crop to nothing, so
                        // the activity closes.
                        if (newW <= 0 || newH <= 0) {
                            finish();
                            return;
                        }

                        Bitmap cropped = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(cropped);
                        canvas.drawBitmap(finalBmp, new Rect(remW / 2, remH / 2, newW, newH), new Rect(0, 0, newW, newH), null);
                        // The uncropped decode is freed as soon as the cropped copy exists; only
                        // the copy is kept.
                        finalBmp.recycle();
                        finalBmp = cropped;
                    }
                    srcBitmap = finalBmp;

                    // Load cached mask if exists
                    String cachePath = MaskHelper.getMaskPath(CutSpiralActivity.this, dataUri);
                    // A decode error is printed and ignored, which leaves maskBitmap as it was. A
                    // valid cached mask replaces the old one after the old one is recycled.
                    if (new File(cachePath).exists()) {
                        try {
                            Bitmap saved = BitmapFactory.decodeFile(cachePath);
                            if (saved != null && !saved.isRecycled()) {
                                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                    maskBitmap.recycle();
                                }
                                maskBitmap = saved;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Copies the final source into the cache so that restoreSourceBitmap can
                    // recover it if the field is later recycled.
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            cacheSourceBitmap();
                        }
                    });

                    // Cached-mask path. The source is shown and sized, and after 3 s the composite
                    // preview is faded in. If compositing gives nothing, the effect is applied
                    // directly and the preview stays hidden.
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AnalyticsLogger.logEvent(CutSpiralActivity.this, "cutout_usecache");
                                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                    srcImgView.setImageBitmap(srcBitmap);
                                    resizeView(srcBitmap.getWidth(), srcBitmap.getHeight(), false);
                                } else {
                                    srcImgView.setImageBitmap(null);
                                }
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        refreshOutput();
                                        outputBitmap = compositeBitmaps(srcBitmap, maskBitmap);
                                        if (outputBitmap != null && !outputBitmap.isRecycled()) {
                                            outputImgView.setImageBitmap(outputBitmap);
                                            outputImgView.setVisibility(View.VISIBLE);
                                            animateOutputIn();
                                        } else {
                                            applyEffect();
                                            outputBitmap = null;
                                            outputImgView.setImageBitmap(null);
                                            outputImgView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 3000);
                            }
                        });
                    } else {
                        // No mask: show the source and start the automatic cut; processImage posts
                        // the heavy work to the work thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                    srcImgView.setImageBitmap(srcBitmap);
                                    resizeView(srcBitmap.getWidth(), srcBitmap.getHeight(), false);
                                } else {
                                    srcImgView.setImageBitmap(null);
                                }
                                outputImgView.setVisibility(View.INVISIBLE);
                                showProgress("Auto process ...");
                                prepareMask();
                                processImage();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Does nothing until an effect, a source and a mask all exist. Gallery effects never build a
     * view here: they either load the passed background once or open the gallery with request 56,
     * whose result goes to loadGalleryImage. For other types the effect view is rebuilt only when
     * there is none or its type differs, and setupRes is called on whichever view is current.
     */
    public void applyEffect() {
        if (currentEffect == null || srcBitmap == null || srcBitmap.isRecycled() ||
                maskBitmap == null || maskBitmap.isRecycled()) {
            return;
        }
        showTipsIfNeeded();
        showEditorViews();

        // Reselecting the effect already shown only brings back the editor views; the view keeps
        // its state.
        if (isSameEffect()) {
            return;
        }

        // Compared against the view's previous resource before any view is replaced;
        // isSameEffectType forces false for DripVideo and Gallery views, so those are always
        // rebuilt.
        boolean sameType = isSameEffectType();
        if (currentEffect.getType().equals(EffectRes.Type.Gallery)) {
            if (photoBgData != null && photoBgData.length() > 0 && !galleryPicked) {
                galleryPicked = true;
                loadGalleryImage(Uri.parse(photoBgData));
            } else {
                // This proceeds only when ClickGuard.isClickAllowed returns true for this id.
                if (!ClickGuard.isClickAllowed(ClickGuard.clickIdFour)) {
                    return;
                }

                AnalyticsLogger.logEventWithVersion("EditAlbumClick");
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("max_select_pic_number_key", 1);
                intent.putExtra("show_people_tip_key", true);
                intent.putExtra("use_close_btn", "true");
                startActivityForResult(intent, 56);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
            return;
        }

        // The outgoing view gets onCutStart before it is removed from the container.
        if (effectView == null || !sameType) {
            if (effectView != null) {
                effectView.onCutStart();
            }

            // Side of the square effect view: screen height minus 182 dp, capped at the screen
            // width.
            int w = DisplayUtils.getScreenHeight(this) - DisplayUtils.dpToPx(this, 182.0F);
            int screenW = DisplayUtils.getScreenWidth(this);
            if (w > screenW) {
                w = screenW;
            }

            if (currentEffect.getType().equals(EffectRes.Type.DoubleExposure)) {
                // These anonymous subclasses route the view's cut button to onCutBtnClicked and
                // its double tap to reselectImage; the two video views are built without these
                // overrides.
                effectView = new DoubleExposureView(this, w, w) {
                    @Override
                    public void onCutButtonClicked() {
                        super.onCutButtonClicked();
                        onCutBtnClicked();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectImage();
                    }
                };
            } else if (currentEffect.getType().equals(EffectRes.Type.None)) {
                effectView = new BaseCutView(this, w, w) {
                    @Override
                    public void onCutButtonClicked() {
                        super.onCutButtonClicked();
                        onCutBtnClicked();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectImage();
                    }
                };
            } else if (currentEffect.getType().equals(EffectRes.Type.DripVideo)) {
                effectView = new VideoEfView(this, w, w);
            } else if (currentEffect.getType().equals(EffectRes.Type.DripVideoTA)) {
                effectView = new VideoEfTAView(this, w, w);
            } else {
                effectView = new DripCutView(this, w, w) {
                    @Override
                    public void onCutButtonClicked() {
                        super.onCutButtonClicked();
                        onCutBtnClicked();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectImage();
                    }
                };
            }

            // Animates the card to a square of side w, then replaces whatever was in the effect
            // container with the new view, centred.
            resizeView(w, w, true);
            ViewGroup container = findViewById(R.id.ly_spiral_container);
            container.removeAllViews();
            container.addView(effectView, new FrameLayout.LayoutParams(w, w, Gravity.CENTER));
            srcImgView.setVisibility(View.INVISIBLE);
        }

        effectView.setupRes(currentEffect, srcBitmap, maskBitmap, maskRect);
    }

    /**
     * Compares name plus group name of the shown and selected effects. A Gallery view never counts
     * as the same, so picking Gallery again reruns the gallery flow.
     */
    private boolean isSameEffect() {
        if (effectView != null && effectView.effectRes != null) {
            String current = effectView.effectRes.getName() + effectView.effectRes.getGroupname();
            String selected = currentEffect.getName() + currentEffect.getGroupname();
            boolean same = current.equals(selected);
            if (effectView.effectRes.getType().equals(EffectRes.Type.Gallery)) {
                same = false;
            }
            return same;
        }
        return false;
    }

    /**
     * A DripVideo or Gallery view always reports a different type, so applyEffect builds a new
     * view for them instead of calling setupRes on the old one.
     */
    private boolean isSameEffectType() {
        if (effectView != null && effectView.effectRes != null) {
            boolean sameType = effectView.effectRes.getType().equals(currentEffect.getType());
            if (effectView.effectRes.getType().equals(EffectRes.Type.DripVideo)) {
                sameType = false;
            }
            if (effectView.effectRes.getType().equals(EffectRes.Type.Gallery)) {
                sameType = false;
            }
            return sameType;
        }
        return false;
    }

    private void showEditorViews() {
        // Swaps the source card for the effect UI and shows the cut and save buttons.
        viewContainer.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
    }

    private void startCutFromMenu() {
        if (isFinishing()) {
            return;
        }
        // Marks the automatic cut as failed before opening the editor, so onCutBtnClicked skips
        // the old-cut-button event for this entry.
        ManualAdjustMaskActivity.aiFailed = true;
        onCutBtnClicked();
        ManualAdjustMaskActivity.doubleCutBack = fromReselect;
        if (fromReselect) {
            AnalyticsLogger.logEventWithVersion("DoubleC_menucut_enter");
        }
    }

    @OnClick(R.id.backDialog)
    public void onBackDialogClicked() {
    }

    @BindView(R.id.cmpBtn)
    View cmpBtn;

    @OnClick(R.id.cutBtn)
    public void onCutBtnClicked() {
        // busy blocks a second launch until 800 ms after this one; onShareClicked also sets busy,
        // so a cut cannot start during a save.
        if (busy) {
            return;
        }
        busy = true;
        if (!ManualAdjustMaskActivity.aiFailed && fromReselect) {
            AnalyticsLogger.logEventWithVersion("DoubleC_oldcutbutton_click");
        }

        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            // Sizes the card to the source aspect within the normal width and the screen height
            // minus 145 dp; with no source it keeps the last computed view size.
            int maxH = DisplayUtils.getScreenHeight(this) - DisplayUtils.dpToPx(this, 145.0F);
            resizeViewWithLimits(srcBitmap.getWidth(), srcBitmap.getHeight(), maxViewWidth, maxH, false);
        } else {
            resizeView(viewWidth, viewHeight, false);
        }

        if (srcBitmap == null || srcBitmap.isRecycled()) {
            srcBitmap = restoreSourceBitmap();
        }

        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcImgView.setImageBitmap(srcBitmap);
            srcImgView.setVisibility(View.VISIBLE);
        } else {
            srcImgView.setImageBitmap(null);
        }

        outputImgView.setImageBitmap(null);
        outputImgView.setVisibility(View.INVISIBLE);
        // The identity checks keep the source from being recycled when a preview or background
        // field points to the same bitmap, because the source is about to be handed to the editor.
        if (outputBitmap != null && !outputBitmap.isRecycled() && outputBitmap != srcBitmap) {
            outputBitmap.recycle();
        }
        outputBitmap = null;
        bgImgView.setImageBitmap(null);
        bgImgView.setVisibility(View.INVISIBLE);
        if (bgBitmap != null && !bgBitmap.isRecycled() && bgBitmap != srcBitmap) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
        // Lends the bitmaps to the editor through its static fields; onActivityResult with result
        // 293 takes them back from the same fields.
        ManualAdjustMaskActivity.sourceBitmap = srcBitmap;
        ManualAdjustMaskActivity.maskBitmap = maskBitmap;

        Intent intent = new Intent(this, ManualAdjustMaskActivity.class);
        intent.putExtra("From", "fromCutEffect");
        startActivityForResult(intent, 292);
        AnalyticsLogger.logEventWithVersion(this, "CutoutClick");

        // Clears busy after 800 ms whether or not the editor has opened.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 800);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key handling, checked in order: a running save swallows the key, a visible download
        // overlay is hidden, a visible back dialog is hidden, and otherwise the back dialog is
        // shown. Every path returns true, so this key never finishes the activity directly.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        if (saving) {
            return true;
        }

        if (findViewById(R.id.download_progressBar).getVisibility() == View.VISIBLE) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);
            return true;
        }

        if (backDialog.getVisibility() == View.VISIBLE) {
            backDialog.setVisibility(View.GONE);
            return true;
        }

        onBackImpl();
        return true;
    }

    /**
     * Horizontal scroll offset of the effect list in pixels, summed from onScrolled; tab taps
     * scroll by the difference between it and the target offset.
     */
    int scrolledX = 0;

    @OnClick(R.id.top_back_container)
    public void onBackImpl() {
        // 500 ms debounce, then the confirm dialog opens; the activity itself is left only through
        // onBackDialogOkBtnClicked.
        if (!backAllowed) {
            return;
        }
        backAllowed = false;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backAllowed = true;
            }
        }, 500);
        backDialog.setVisibility(View.VISIBLE);
        AnalyticsLogger.logEventWithVersion(this, "EffectTemplateBack");
        AnalyticsLogger.logEventWithVersion(this, "Editback_click");
    }

    @OnClick(R.id.top_ok_container)
    public void onShareClicked() {
        // Needs a source and an effect view, and rejects repeated taps. busy and saving are both
        // set here; the save paths clear them when they finish.
        if (busy || saving) {
            return;
        }
        if (srcBitmap == null || srcBitmap.isRecycled() || effectView == null) {
            return;
        }
        if (!ClickGuard.isClickAllowed(R.id.top_ok_container)) {
            return;
        }

        busy = true;
        saving = true;
        AnalyticsLogger.logEventWithVersion(this, "EffectTemplateSave");
        if (currentEffect != null) {
            String effectName = currentEffect.getName();
            AnalyticsLogger.logParamEventWithFlag(null, "Effect_save_click_" + currentEffect.getGroupname(), "df", effectName, true);
            AnalyticsLogger.logParamEventWithFlag(null, "EffectTemplateClick_" + currentEffect.getGroupname(), "df", effectName, true);
        }

        if (effectView != null) {
            if (effectView instanceof PhotoEffectView) {
                AnalyticsLogger.logEventWithVersion("SaveAlbumBg");
            }
        }

        // Kept as the fallback image. Without an effect the source is saved as is; recycleAfter is
        // false, so the activity still owns the source afterwards.
        final Bitmap saveBitmap = srcBitmap;
        if (currentEffect == null) {
            saveBitmap(saveBitmap, false);
            saving = false;
            return;
        }

        findViewById(R.id.save_progressBar).setVisibility(View.VISIBLE);
        ((RingProgressBar) findViewById(R.id.progress_bar_1)).setProgress(0);
        findViewById(R.id.txt_save_progressbar).setVisibility(View.GONE);

        if (currentEffect.getType().equals(EffectRes.Type.DripVideo)) {
            AnalyticsLogger.logEventWithVersion("VideoClickSave");
        }

        // For video, each call updates the ring with progress, and only a successful call hides it
        // and opens the share screen. For a picture, a successful render is saved and then
        // recycled, while a failed render falls back to saving the source, which is not recycled.
        effectView.renderToBitmap(new EffectView.ExportCallback() {
            @Override
            public void onRendered(boolean success, boolean isVideo, Bitmap resultBitmap, int progress) {
                Log.d("xlbtest", "videosave listener:progress " + progress);
                if (isVideo) {
                    ((RingProgressBar) findViewById(R.id.progress_bar_1)).setProgress(progress);
                    findViewById(R.id.txt_save_progressbar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txt_save_progressbar)).setText("Save as video");
                    if (success) {
                        findViewById(R.id.save_progressBar).setVisibility(View.GONE);
                        startShareActivity();
                        saving = false;
                        AnalyticsLogger.logParamIfContext(CutSpiralActivity.this, "EffectSave", currentEffect.getGroupname(), currentEffect.getName());
                        AnalyticsLogger.logParamIfContext(CutSpiralActivity.this, "EffectSave_Nogroup", "df", currentEffect.getName());
                        AnalyticsLogger.logEventWithVersion("VideoSave");
                    }
                    return;
                }

                ((TextView) findViewById(R.id.txt_save_progressbar)).setText("Save as picture");
                findViewById(R.id.save_progressBar).setVisibility(View.GONE);
                if (success) {
                    saveBitmap(resultBitmap, true);
                } else {
                    saveBitmap(saveBitmap, false);
                }
                saving = false;
            }
        });
    }

    private void startShareActivity() {
        // Skipped while finishing. Passes the effect view's video path as "uri_video" and clears
        // busy first, so the editor can be used again after returning.
        if (isFinishing()) {
            return;
        }
        busy = false;
        Intent intent = new Intent(this, ShareActivity.class);
        String videoPath = effectView.getVideoSavePath();
        intent.putExtra("uri_video", videoPath);
        startActivity(intent);
        resetState();
    }

    private static void resetState() {
    }

    private void saveBitmap(final Bitmap bitmap, final boolean recycleAfter) {
        // A missing or recycled bitmap ends the save at once and only clears busy. Otherwise the
        // image is written as PNG through the application context, with the callback below
        // reporting the result.
        if (bitmap == null || bitmap.isRecycled()) {
            busy = false;
            return;
        }

        if (currentEffect != null) {
            AnalyticsLogger.logParamIfContext(this, "EffectSave", currentEffect.getGroupname(), currentEffect.getName());
            AnalyticsLogger.logParamIfContext(this, "EffectSave_Nogroup", "df", currentEffect.getName());
        }
        AnalyticsLogger.logEventWithVersion("PictureSave");

        ImageSaver.save(SquareBlendApplication.getAppContext(), bitmap,
                SaveDIR.PICTURESAPPDIR, Bitmap.CompressFormat.PNG,
                new ShareSaveCallback(this, recycleAfter, bitmap));
    }

    /**
     * Holds the activity weakly, so a pending save does not keep a destroyed activity in memory.
     * On success it opens ShareActivity with the saved uri and, when asked, recycles the saved
     * bitmap; both happen only if the activity is still alive and not finishing. On error it only
     * clears busy.
     */
    static class ShareSaveCallback implements OnSaveListener {
        private WeakReference<CutSpiralActivity> activityRef;
        private boolean recycleAfterSave;
        private Bitmap savedBitmap;

        public ShareSaveCallback(CutSpiralActivity activity, boolean recycle, Bitmap bitmap) {
            activityRef = new WeakReference<>(activity);
            recycleAfterSave = recycle;
            savedBitmap = bitmap;
        }

        @Override
        public void onSaveSuccess(String path, Uri uri) {
            CutSpiralActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.busy = false;
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra("uri", uri.toString());
                activity.startActivity(intent);
                CutSpiralActivity.resetState();
                if (recycleAfterSave) {
                    savedBitmap.recycle();
                }
            }
        }

        @Override
        public void onSaveError(Exception e) {
            if (activityRef.get() != null) {
                activityRef.get().busy = false;
            }
        }
    }

    /**
     * Builds the group tab strip and the horizontal effect list and keeps them in step. A tab tap
     * scrolls the list, scrolling the list selects the matching tab, and the initial scroll uses
     * the indices from onCreate.
     */
    private void setupEffectLists() {
        RecyclerView topRecyclerView = findViewById(R.id.effectTopbarRecyclerView);
        topBarAdapter = new TopTabAdapter(this, false);
        topRecyclerView.setAdapter(topBarAdapter);
        topRecyclerView.setLayoutManager(new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        topBarAdapter.setListener(new TopTabAdapter.OnTabClickListener() {
            @Override
            public void onTabClick(EffectRes effectRes, int groupIndex) {
                // Clears the list highlight when the tapped tab is not the group that holds the
                // current item.
                if (effectListAdapter.getCurrentIndex() != groupIndex) {
                    effectListAdapter.selectPosition(-1);
                }

                try {
                    List<List<EffectRes>> list = EffectManager.getInstance().getEffectGroupRes();
                    // Target offset is the number of items in earlier groups times the 100 dp item
                    // width. With group sizes 4 and 6, tapping group 2 gives startIndex 10; at 300
                    // px per item that is 3000 px, so with scrolledX at 900 the list scrolls by
                    // 2100.
                    int startIndex = 0;
                    for (int i = 0; i < groupIndex; i++) {
                        startIndex += list.get(i).size();
                    }

                    int itemW = DisplayUtils.dpToPx(CutSpiralActivity.this, 100.0F);
                    int targetX = itemW * startIndex;
                    effectRecyclerView.scrollBy(targetX - scrolledX, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        topBarAdapter.selectTab(groupIndex);
        topRecyclerView.smoothScrollToPosition(groupIndex);

        final LinearLayoutManager layoutManager = new FixExceptionLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectRecyclerView.setLayoutManager(layoutManager);
        effectListAdapter = new SpiralAdapter(this);
        effectListAdapter.setListener(new SpiralAdapter.OnSpiralClickListener() {
            @Override
            public void onSpiralClick(EffectRes effectRes, int index) {
                // An online effect not yet downloaded is remembered and its download started with
                // the overlay shown; onDownloadMessage selects it when the download finishes.
                if (effectRes != null && effectRes.isOnlineRes()) {
                    EffectOnlineRes online = (EffectOnlineRes) effectRes;
                    if (!online.isDownloaded()) {
                        pendingDownloadEffect = online;
                        online.downloadRes(CutSpiralActivity.this, 0, 1);
                        findViewById(R.id.download_progressBar).setVisibility(View.VISIBLE);
                        ((RingProgressBar) findViewById(R.id.progress_bar_dl)).setProgress(0);
                        findViewById(R.id.txt_dl_progressbar).setVisibility(View.VISIBLE);
                        return;
                    }
                }
                selectEffect(effectRes);
            }
        });
        effectRecyclerView.setAdapter(effectListAdapter);
        effectRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the running offset used by tab taps, then selects the tab whose group
                // holds the first visible item. Groups are matched by the group name of their
                // first entry, and if none matches, tab 0 is selected.
                scrolledX += dx;
                int firstVisible = layoutManager.findFirstVisibleItemPosition();

                try {
                    EffectManager em = EffectManager.getInstance();
                    EffectRes res = em.getEffectGroupResForSimple().get(firstVisible);
                    List<List<EffectRes>> groups = em.getEffectGroupRes();
                    int groupIdx = 0;
                    for (int i = 0; i < groups.size(); i++) {
                        if (groups.get(i).get(0).getGroupname().equals(res.getGroupname())) {
                            groupIdx = i;
                            break;
                        }
                    }
                    topBarAdapter.selectTab(groupIdx);
                    topRecyclerView.smoothScrollToPosition(groupIdx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            effectRecyclerView.smoothScrollToPosition(selectedItemIndex);
            effectListAdapter.selectPosition(selectedItemIndex);
            // Sets the offset to match the scroll target, on the assumption that every item is 100
            // dp wide, so the first tab tap scrolls by the right difference.
            int itemW = DisplayUtils.dpToPx(this, 100.0F);
            scrolledX = itemW * selectedItemIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread. Only messages whose arg2 is 1 and whose object is an online
     * effect are handled, and while a download is pending only that resource. On error the overlay
     * closes. On finish the effect is selected only if the overlay is still visible, so a download
     * dismissed with back completes without changing the effect. Progress messages carry the
     * percentage in arg1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message msg) {
        if (msg.arg2 != 1) {
            return;
        }

        if (!(msg.obj instanceof EffectOnlineRes)) {
            return;
        }

        EffectOnlineRes res = (EffectOnlineRes) msg.obj;
        if (pendingDownloadEffect != null && !pendingDownloadEffect.equals(res)) {
            return;
        }

        if (res.getDownloadMessage().equals("DownloadError")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);
        } else if (res.getDownloadMessage().equals("DownloadFinish")) {
            View view = findViewById(R.id.download_progressBar);
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
                selectEffect(res);
            }
        } else if (res.getDownloadMessage().equals("DownloadProgress")) {
            ((RingProgressBar) findViewById(R.id.progress_bar_dl)).setProgress(msg.arg1);
        }
    }

    private void selectEffect(EffectRes res) {
        // A null pick clears the effect without touching the current view.
        if (res == null) {
            currentEffect = null;
            return;
        }

        AnalyticsLogger.logParamIfContext(this, "EffectClick", res.getGroupname(), res.getName());
        AnalyticsLogger.logParamIfContext(this, "EffectClick_Nogroup", "df", res.getName());
        AnalyticsLogger.logEventWithVersion(res.getType().equals(EffectRes.Type.DripVideo) ? "VideoClick" : "PictureClick");

        // The click events above are logged even when busy then rejects the selection.
        if (busy) {
            return;
        }

        currentEffect = res;
        AnalyticsLogger.logParamEvent(this, "EffectClick", "df", res.getName());
        String effectName = res.getName();
        AnalyticsLogger.logParamEventWithFlag(null, "Effect_edit_click_" + res.getGroupname(), "df", effectName, true);
        AnalyticsLogger.logParamEventWithFlag(null, "EffectTemplateClick_" + res.getGroupname(), "df", effectName, true);
        applyEffect();
    }

    private void refreshOutput() {
    }

    private void animateOutputIn() {
        animateOutputFade(true);
    }

    /**
     * Fades the preview from 0 to 1 over 500 ms, and repeat count 3 with REVERSE gives four passes
     * (0→1, 1→0, 0→1, 1→0), about 2 s ending transparent. At the end the preview is hidden and the
     * effect applied. Alpha is reset to 1 after 20 ms, so later displays of the preview are
     * opaque; when showBottomBar is set, the bottom bar also grows in at that point.
     */
    private void animateOutputFade(final boolean showBottomBar) {
        if (outputBitmap == null || outputBitmap.isRecycled()) {
            outputImgView.setImageBitmap(null);
            outputBitmap = null;
        }
        outputAnimating = false;
        outputImgView.setVisibility(View.VISIBLE);
        outputImgView.setAlpha(0.0f);

        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(500);
        animator.setRepeatCount(3);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                outputImgView.setAlpha(val);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                outputImgView.setVisibility(View.INVISIBLE);
                applyEffect();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        outputImgView.setAlpha(1.0f);
                        if (showBottomBar) {
                            animateBottomBarIn();
                        }
                    }
                }, 20);
            }
        });
        animator.start();
    }

    /**
     * This fits the image aspect into maxViewWidth × maxViewHeight: width first, height by ratio,
     * then width shrinks if height overflows. With a 1060×1500 limit and a 1000×2000 image, h =
     * 1060·2000/1000 = 2120 > 1500, so h = 1500 and w = 1000·1500/2000 = 750. Integer division
     * truncates, and an imgW or imgH of zero throws ArithmeticException. With animate the
     * container animates from its current size instead of jumping.
     */
    private void resizeView(int imgW, int imgH, boolean animate) {
        int w = maxViewWidth;
        int h = w * imgH / imgW;
        if (h > maxViewHeight) {
            h = maxViewHeight;
            w = imgW * h / imgH;
        }
        viewWidth = w;
        viewHeight = h;

        if (animate) {
            animateViewContainer();
        } else {
            viewContainer.getLayoutParams().width = viewWidth;
            viewContainer.getLayoutParams().height = viewHeight;
            viewContainer.requestLayout();
        }
    }

    /**
     * Same fit as resizeView but against the given limits; the maxView fields are left unchanged.
     */
    private void resizeViewWithLimits(int imgW, int imgH, int maxW, int maxH, boolean animate) {
        int w = maxW;
        int h = w * imgH / imgW;
        if (h > maxH) {
            h = maxH;
            w = imgW * h / imgH;
        }
        viewWidth = w;
        viewHeight = h;

        if (animate) {
            animateViewContainer();
        } else {
            viewContainer.getLayoutParams().width = viewWidth;
            viewContainer.getLayoutParams().height = viewHeight;
            viewContainer.requestLayout();
        }
    }

    /**
     * Grows or shrinks the card from its current layout size to viewWidth × viewHeight over 300
     * ms, using linear interpolation between the two sizes. From 1000 to 750 wide, t = 0.5 gives
     * 1000 + (−250 × 0.5) = 875.
     */
    private void animateViewContainer() {
        if (viewContainer != null) {
            lastViewWidth = viewContainer.getLayoutParams().width;
            lastViewHeight = viewContainer.getLayoutParams().height;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 100.0f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue() / 100.0f;
                if (viewContainer != null) {
                    viewContainer.getLayoutParams().width = (int) (lastViewWidth + (viewWidth - lastViewWidth) * t);
                    viewContainer.getLayoutParams().height = (int) (lastViewHeight + (viewHeight - lastViewHeight) * t);
                    viewContainer.requestLayout();
                }
            }
        });
        animator.start();
    }

    private void animateBottomBarIn() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            // Grows the bar from 0 to its current layout height, which is read once before the
            // animation starts and overwritten frame by frame.
            ValueAnimator animator = ValueAnimator.ofInt(0, bottomBar.getLayoutParams().height);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int h = (Integer) animation.getAnimatedValue();
                    if (bottomBar != null) {
                        bottomBar.getLayoutParams().height = h;
                        bottomBar.requestLayout();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 4 on request 291 carries a background URI, which is loaded after 50 ms;
        // loadBackground then clears busy. Without a URI, busy and the overlay are cleared here.
        if (requestCode == 291 && resultCode == 4) {
            showProgress("");
            if (data != null) {
                final String bgUri = data.getStringExtra("loca_bg_uri");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(bgUri)) {
                            loadBackground(bgUri, true);
                        } else {
                            busy = false;
                            hideProgress();
                        }
                    }
                }, 50L);
            } else {
                busy = false;
                hideProgress();
            }
        }

        if (requestCode == 292 && resultCode == 293) {
            showProgress("");
            // Logged at most once per instance thanks to the flag.
            if (fromReselect && !autoCutFailReported) {
                autoCutFailReported = true;
                AnalyticsLogger.logEventWithVersion("DoubleC_autocutfail_toedit");
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Takes the edited bitmaps back. The old source and mask are recycled only
                    // when the editor returned a different object. If the returned source is
                    // unusable, the cached copy is used. The static fields are then nulled, so
                    // this activity again owns both bitmaps.
                    if (srcBitmap != null && !srcBitmap.isRecycled() && srcBitmap != ManualAdjustMaskActivity.sourceBitmap) {
                        srcImgView.setImageBitmap(null);
                        srcBitmap.recycle();
                    }
                    srcBitmap = ManualAdjustMaskActivity.sourceBitmap;
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                        srcImgView.setImageBitmap(srcBitmap);
                    } else {
                        srcBitmap = restoreSourceBitmap();
                        if (srcBitmap != null && !srcBitmap.isRecycled()) {
                            srcImgView.setImageBitmap(srcBitmap);
                        } else {
                            srcBitmap = null;
                            srcImgView.setImageBitmap(null);
                        }
                    }

                    if (maskBitmap != null && !maskBitmap.isRecycled() && maskBitmap != ManualAdjustMaskActivity.maskBitmap) {
                        maskBitmap.recycle();
                    }
                    // The new mask may cover a different area, so its bounds must be recomputed.
                    maskRect = null;
                    maskBitmap = ManualAdjustMaskActivity.maskBitmap;
                    ManualAdjustMaskActivity.sourceBitmap = null;
                    ManualAdjustMaskActivity.maskBitmap = null;

                    // With both bitmaps valid, the new preview fades in without the bottom bar. A
                    // video effect view is torn down and rebuilt through applyEffect; any other
                    // view just takes the new bitmaps. The video view is rebuilt even when the
                    // preview cannot be made.
                    if (srcBitmap != null && !srcBitmap.isRecycled() && maskBitmap != null && !maskBitmap.isRecycled()) {
                        outputBitmap = compositeBitmaps(srcBitmap, maskBitmap);
                        refreshOutput();
                        if (outputBitmap != null && !outputBitmap.isRecycled()) {
                            outputImgView.setImageBitmap(outputBitmap);
                            outputImgView.setVisibility(View.VISIBLE);
                            animateOutputFade(false);
                            if (effectView != null) {
                                if (effectView instanceof VideoEfView) {
                                    effectView.onCutStart();
                                    effectView = null;
                                    applyEffect();
                                } else {
                                    effectView.setupRes(currentEffect, srcBitmap, maskBitmap, maskRect);
                                }
                            }
                        } else {
                            outputBitmap = null;
                            outputImgView.setImageBitmap(null);
                            outputImgView.setVisibility(View.INVISIBLE);
                            if (effectView != null && effectView instanceof VideoEfView) {
                                effectView.onCutStart();
                                effectView = null;
                                applyEffect();
                            }
                        }
                    }
                    hideProgress();
                }
            }, 100L);
        }

        // Result 294 from the editor closes this screen too.
        if (requestCode == 292 && resultCode == 294) {
            finish();
        }

        if (requestCode == 56 && resultCode == RESULT_OK) {
            loadGalleryImage(data.getData());
        }
    }

    private void loadGalleryImage(Uri uri) {
        // Decodes the chosen background with a 1920 limit and acts only if Gallery is still the
        // current effect. The image is fitted into screen width × (screen height − 250 dp) while
        // keeping its aspect. For a 1080×1800 area (ratio 0.6) and a 1200×1600 image (ratio 0.75),
        // the area is relatively taller, so height = 1080 / 0.75 = 1440 and width stays 1080.
        BitmapLoader.loadBitmap(this, uri, 1920, new BitmapLoader.LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap != null && currentEffect != null && currentEffect.getType().equals(EffectRes.Type.Gallery)) {
                    if (effectView != null) {
                        effectView.onCutStart();
                    }

                    if (effectListAdapter != null) {
                        effectListAdapter.selectPosition(1);
                    }

                    viewHeight = DisplayUtils.getScreenHeight(CutSpiralActivity.this) - DisplayUtils.dpToPx(CutSpiralActivity.this, 250.0F);
                    viewWidth = DisplayUtils.getScreenWidth(CutSpiralActivity.this);
                    int width = viewWidth;
                    int height = viewHeight;
                    float screenRatio = viewWidth * 1.0f / viewHeight;
                    float bitmapRatio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
                    if (screenRatio > bitmapRatio) {
                        width = (int) (viewHeight * bitmapRatio);
                    } else {
                        height = (int) (viewWidth / bitmapRatio);
                    }
                    viewHeight = height;
                    viewWidth = width;

                    // A double tap on this view reopens the gallery and passes this background URI
                    // along, so the new instance can restore it.
                    effectView = new PhotoEffectView(CutSpiralActivity.this, viewHeight, viewWidth) {
                        @Override
                        public void onCutButtonClicked() {
                            super.onCutButtonClicked();
                            onCutBtnClicked();
                        }

                        @Override
                        public void onDoubleClicked() {
                            super.onDoubleClicked();
                            openReselect(uri.toString());
                        }
                    };

                    ViewGroup container = findViewById(R.id.ly_spiral_container);
                    container.removeAllViews();
                    container.addView(effectView, new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));

                    resizeView(viewWidth, viewHeight, false);
                    effectView.setupRes(currentEffect, srcBitmap, maskBitmap, maskRect);
                    ((PhotoEffectView) effectView).setupBackBmp(bitmap);
                }
            }
        });
    }

    private void reselectImage() {
        openReselect(null);
    }

    private void openReselect(String bgUri) {
        // Opens the gallery to pick a new source and gives it an intent for a fresh instance of
        // this activity that keeps the current effect name. An optional background goes along as
        // "photobgdata". The launch is delayed 100 ms through the compare button's post.
        // currentEffect must be non-null here because its name is read.
        if (!ClickGuard.isClickAllowed(ClickGuard.clickIdTwo)) {
            return;
        }

        final Intent galleryIntent = new Intent(this, GalleryActivity.class);
        galleryIntent.putExtra("max_select_pic_number_key", 1);
        galleryIntent.putExtra("show_people_tip_key", true);
        galleryIntent.putExtra("use_close_btn", "true");

        final Intent innerIntent = new Intent(this, CutSpiralActivity.class);
        innerIntent.putExtra("type", "uri");
        innerIntent.putExtra("SelName", currentEffect.getName());
        innerIntent.putExtra("fromReselect", "true");
        if (bgUri != null) {
            innerIntent.putExtra("photobgdata", bgUri);
        }

        findViewById(R.id.cmpBtn).postDelayed(new Runnable() {
            @Override
            public void run() {
                galleryIntent.putExtra("next_activity_intent", innerIntent);
                startActivity(galleryIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
        }, 100L);
    }

    public void loadBackground(String uri, boolean showProgress) {
        // On the UI thread, replaces the background. The previous one is recycled, and an
        // immutable decode is copied to a mutable ARGB_8888 bitmap, after which the decode is
        // recycled. The list highlight is cleared and the card animates to the new image's size.
        // busy and the overlay are cleared only when the decode returned a usable bitmap.
        BitmapLoader.loadBitmap(this, Uri.parse(uri), bgDecodeSize, new BitmapLoader.LoadCallback() {
            @Override
            public void onLoaded(final Bitmap loaded) {
                if (loaded != null && !loaded.isRecycled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loaded != null && !loaded.isRecycled()) {
                                hasBgImage = true;
                                bgImgView.setImageBitmap(null);
                                if (bgBitmap != null && !bgBitmap.isRecycled()) {
                                    bgBitmap.recycle();
                                }
                                bgBitmap = null;
                                if (loaded.isMutable()) {
                                    bgBitmap = loaded;
                                } else {
                                    bgBitmap = loaded.copy(Bitmap.Config.ARGB_8888, true);
                                    loaded.recycle();
                                }
                                bgImgView.setImageBitmap(bgBitmap);
                                bgImgView.setVisibility(View.VISIBLE);
                                lastImageView = bgImgView;
                                effectListAdapter.selectPosition(-1);
                                hasBgImage = true;
                                resizeView(bgBitmap.getWidth(), bgBitmap.getHeight(), true);
                            }
                            busy = false;
                            hideProgress();
                        }
                    });
                }
            }
        });
    }

    private void checkScoreRect() {
        // Recomputes the content bounds when they are missing or empty, for example a rect of (10,
        // 10, 10, 50) with zero width. If the new bounds are still empty, the mask is recycled and
        // dropped, which sends onMaskReady to its blank-mask fallback. rectLock guards the rect
        // because this runs on the work thread.
        synchronized (rectLock) {
            if (maskRect == null || maskRect.right - maskRect.left <= 0 || maskRect.bottom - maskRect.top <= 0) {
                maskRect = MaskHelper.getContentBounds(maskBitmap);
                if (maskRect.right - maskRect.left <= 0 || maskRect.bottom - maskRect.top <= 0) {
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        maskBitmap.recycle();
                    }
                    maskBitmap = null;
                    Log.d("xlbtest", "onResponse: scoremap rect is <0: true");
                }
                Log.d("xlbtest", "onResponse: scoremap rect is <0: false");
            }
        }
    }


    private void prepareMask() {
    }

    /**
     * Both helpers check the bound views for null, since they can run from posted callbacks.
     */
    private void hideProgress() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    private void showProgress(String text) {
        if (progressContainer != null) {
            if (progressTextView != null) {
                progressTextView.setText(text);
            }
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image views are cleared before recycling so none of them draws a recycled bitmap. The
     * work thread is ended first, after the task it is running, so no task reads a recycled bitmap.
     * Unregistering from EventBus balances the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        workThread.quit();
        try {
            workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        srcImgView.setImageBitmap(null);
        outputImgView.setImageBitmap(null);
        bgImgView.setImageBitmap(null);
        if (scaledSrcBitmap != null && !scaledSrcBitmap.isRecycled()) {
            scaledSrcBitmap.recycle();
        }
        scaledSrcBitmap = null;
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        srcBitmap = null;
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
        if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
            tmpBitmap.recycle();
        }
        tmpBitmap = null;
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        maskBitmap = null;
        if (outputBitmap != null && !outputBitmap.isRecycled()) {
            outputBitmap.recycle();
        }
        outputBitmap = null;
        if (effectView != null) {
            effectView.onCutStart();
        }
        effectView = null;

        if (topBarAdapter != null) {
            topBarAdapter.release();
            topBarAdapter = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs only when there is a valid source and no mask; otherwise it just refreshes and hides
     * the overlay. On the work thread it builds the downscaled copy once, with filtering, for
     * example 1440×1080 at scale 2 gives 720×540, then runs the GPU step on the same thread. Since
     * the source was cropped to multiples, buildMask's size check passes.
     */
    private void processImage() {
        if ((maskBitmap == null || maskBitmap.isRecycled()) && srcBitmap != null && !srcBitmap.isRecycled()) {
            cutStartTime = System.currentTimeMillis();
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    MaskHelper.getCacheDirectory(CutSpiralActivity.this);
                    if (srcBitmap != null && !srcBitmap.isRecycled() &&
                            (scaledSrcBitmap == null || scaledSrcBitmap.isRecycled())) {
                        int w = srcBitmap.getWidth() / scaleFactor;
                        int h = srcBitmap.getHeight() / scaleFactor;
                        scaledSrcBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(scaledSrcBitmap);
                        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                        Rect dstRect = new Rect(0, 0, w, h);
                        canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
                    }

                    runGpuFilter();
                }
            });
        } else {
            refreshOutput();
            hideProgress();
        }
    }

    /**
     * Runs the MyKSImage pass on the downscaled source and then the white-outline shader. A
     * non-null result goes to onMaskReady; a null result, or a missing downscaled source, ends
     * without a mask.
     */
    void runGpuFilter() {
        if (scaledSrcBitmap != null && !scaledSrcBitmap.isRecycled()) {
            MyKSImage ksImage = new MyKSImage();
            Bitmap processed = ksImage.process(scaledSrcBitmap);

            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new WhiteOutlineFilter());

            Bitmap result = gpuImage.getBitmapWithFilterApplied(processed);
            if (result != null) {
                onMaskReady(result);
            } else {
                showFallbackResult();
            }
        } else {
            refreshOutput();
            hideProgress();
        }
    }

    /**
     * Frees the downscaled copy, then on the UI thread gives the source a blank mask of the same
     * size so that applyEffect's checks pass, and opens the manual cut editor.
     */
    void showFallbackResult() {
        if (scaledSrcBitmap != null && !scaledSrcBitmap.isRecycled() && scaledSrcBitmap != srcBitmap) {
            scaledSrcBitmap.recycle();
        }
        scaledSrcBitmap = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((maskBitmap == null || maskBitmap.isRecycled()) && srcBitmap != null && !srcBitmap.isRecycled()) {
                    maskBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }
                refreshOutput();
                hideProgress();
                startCutFromMenu();
                findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the work thread. Frees the downscaled copy and logs the timing, then expands the raw
     * mask. A usable mask replaces the old one and goes through checkScoreRect. If a mask
     * survives, the preview is composited and faded on the UI thread. Otherwise, including when an
     * exception is caught, control falls to the final block, which creates a blank mask and opens
     * the manual editor.
     */
    void onMaskReady(Bitmap bitmap) {
        if (scaledSrcBitmap != null && !scaledSrcBitmap.isRecycled() && scaledSrcBitmap != srcBitmap) {
            scaledSrcBitmap.recycle();
        }
        scaledSrcBitmap = null;
        reportCutTime(cutStartTime);
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                Bitmap maskResult = buildMask(srcBitmap, bitmap, scaleFactor);
                if (maskResult != null && !maskResult.isRecycled()) {
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        maskBitmap.recycle();
                    }
                    maskBitmap = maskResult;
                    checkScoreRect();
                }

                // Frees the raw GPU output unless buildMask returned that same bitmap, as it does
                // at scale 1.
                if (bitmap != null && !bitmap.isRecycled() && bitmap != maskResult) {
                    bitmap.recycle();
                }
                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsLogger.logEventWithVersion("Effect_edit");
                            if (fromReselect) {
                                AnalyticsLogger.logEventWithVersion("DoubleC_autocutok_toedit");
                            }

                            AnalyticsLogger.logEvent(CutSpiralActivity.this, "cutout_response_ok_havepic");
                            refreshOutput();
                            outputBitmap = compositeBitmaps(srcBitmap, maskBitmap);
                            if (outputBitmap != null && !outputBitmap.isRecycled()) {
                                outputImgView.setImageBitmap(outputBitmap);
                                outputImgView.setVisibility(View.VISIBLE);
                                animateOutputIn();
                            } else {
                                applyEffect();
                                outputBitmap = null;
                                outputImgView.setImageBitmap(null);
                                outputImgView.setVisibility(View.INVISIBLE);
                            }
                            hideProgress();
                            if (srcBitmap != null) {
                                srcBitmap.isRecycled();
                            }
                            if (maskBitmap != null) {
                                maskBitmap.isRecycled();
                            }
                        }
                    });
                    return;
                }
                AnalyticsLogger.logEvent(this, "cutout_response_ok_nopic");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                    if (maskBitmap == null || maskBitmap.isRecycled()) {
                        maskBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    refreshOutput();
                    hideProgress();
                }
                startCutFromMenu();
                findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
            }
        });
    }

    private void reportCutTime(long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        // Buckets the elapsed milliseconds in 2 s steps up to 10 s; for example, 4500 ms falls in
        // "4-6" and 12000 ms in "10+".
        String bucket = elapsed < 2000 ? "0-2" : elapsed < 4000 ? "2-4" : elapsed < 6000 ? "4-6" : elapsed < 8000 ? "6-8" : elapsed < 10000 ? "8-10" : "10+";
        AnalyticsLogger.logParam(this, "AICutoutTime", "df", bucket);
    }

    // Upscales the low-resolution mask to the source size, smooths it and turns it into an alpha mask.
    private Bitmap buildMask(Bitmap source, Bitmap mask, int scale) {
        Bitmap resultBitmap = null;
        try {
            int w = mask.getWidth();
            int h = mask.getHeight();

            // The mask must be exactly the source size divided by scale. Anything else is recycled
            // and gives null, which sends onMaskReady to its fallback.
            if (w * scale != source.getWidth() || h * scale != source.getHeight()) {
                mask.recycle();
                return null;
            }

            int[] maskPixels = new int[w * h];
            mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
            int srcW = source.getWidth();
            int srcH = source.getHeight();
            int[] fullPixels = new int[srcW * srcH];
            int maskSize = maskPixels.length;

            // At scale 1 no upscaling or smoothing is done: the low byte (blue channel) becomes
            // alpha over white, and the same mask bitmap is returned.
            if (scale == 1) {
                for (int i = 0; i < maskSize; i++) {
                    int alpha = maskPixels[i] & 0x000000ff;
                    maskPixels[i] = 0xffffffff & (alpha << 24 | 0x00ffffff);
                }
                mask.setPixels(maskPixels, 0, w, 0, 0, w, h);
                return mask;
            }

            // Each low-res pixel becomes an opaque grey 2×2 block whose grey level is its blue
            // byte; the low-res pixel (3, 1) fills full-size (6, 2), (7, 2), (6, 3) and (7, 3).
            if (scale == 2) {
                for (int i = 0; i < maskSize; i++) {
                    int y = i / w;
                    int x = i % w;
                    int alpha = maskPixels[i] & 0xff;
                    int pixel = 0xff000000 | (alpha << 16) | (alpha << 8) | alpha;
                    int baseY = y * 2;
                    int baseX = x * 2;
                    fullPixels[baseY * srcW + baseX] = pixel;
                    fullPixels[(baseY + 1) * srcW + baseX] = pixel;
                    fullPixels[baseY * srcW + baseX + 1] = pixel;
                    fullPixels[(baseY + 1) * srcW + baseX + 1] = pixel;
                }
            } else {
                // Scale 3 fills 3×3 blocks the same way; any other scale throws, the catch below
                // prints it, and null is returned.
                if (scale != 3) {
                    throw new Exception("Not Support");
                }
                for (int i = 0; i < maskSize; i++) {
                    int alpha = maskPixels[i] & 0xff;
                    int y = i / w;
                    int x = i % w;
                    int pixel = 0xff000000 | (alpha << 16) | (alpha << 8) | alpha;
                    int baseY = y * 3;
                    int baseX = x * 3;
                    fullPixels[baseY * srcW + baseX] = pixel;
                    fullPixels[(baseY + 1) * srcW + baseX] = pixel;
                    fullPixels[(baseY + 2) * srcW + baseX] = pixel;
                    fullPixels[baseY * srcW + baseX + 1] = pixel;
                    fullPixels[baseY * srcW + baseX + 2] = pixel;
                    fullPixels[(baseY + 1) * srcW + baseX + 1] = pixel;
                    fullPixels[(baseY + 1) * srcW + baseX + 2] = pixel;
                    fullPixels[(baseY + 2) * srcW + baseX + 1] = pixel;
                    fullPixels[(baseY + 2) * srcW + baseX + 2] = pixel;
                }
            }

            resultBitmap = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(fullPixels, 0, srcW, 0, 0, srcW, srcH);
            // The smoothing pass softens the blocky edges left by the upscaling before the
            // thresholds are applied.
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new SmoothFilter(2.0f));
            Bitmap filtered = gpuImage.getBitmapWithFilterApplied(resultBitmap);
            filtered.getPixels(fullPixels, 0, srcW, 0, 0, srcW, srcH);

            // Turns grey into alpha over white. Above 150 the pixel is opaque, below 90 it is
            // transparent, and between them alpha rises linearly over 60 steps. Channel 120 gives
            // 30 / 60 = 0.5, so alpha 128; channel 150 gives 256, which is capped at 255.
            for (int i = 0; i < fullPixels.length; i++) {
                int channel = fullPixels[i] & 0xff;
                int alpha;
                if (channel > 150) {
                    alpha = 255;
                } else if (channel < 90) {
                    alpha = 0;
                } else {
                    int normalized = channel - 90;
                    float factor = normalized / 60.0f;
                    alpha = Math.min(255, (int) (256 * factor));
                }
                fullPixels[i] = 0xffffffff & (alpha << 24 | 0x00ffffff);
            }

            // The smoothed copy is freed after its pixels are read; the upscaled bitmap is reused
            // to hold the final alpha mask.
            filtered.recycle();
            if (resultBitmap == null || resultBitmap.isRecycled()) {
                resultBitmap = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
            }

            resultBitmap.setPixels(fullPixels, 0, srcW, 0, 0, srcW, srcH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBitmap;
    }

    private Bitmap compositeBitmaps(Bitmap src, Bitmap mask) {
        // Returns null when either input is missing, so callers fall back to applying the effect.
        // Otherwise it draws the source unchanged and the mask over it through the colour matrix.
        // Every non-zero entry sits in the alpha column, so the overlay's colour and opacity
        // depend only on mask alpha, and a fully opaque mask pixel is drawn at half opacity.
        if (src == null || src.isRecycled() || mask == null || mask.isRecycled()) {
            return null;
        }

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix(new float[]{
                0.0f, 0.0f, 0.0f, 0.957f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.69f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.5f, 0.0f
        });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        paint.setAntiAlias(true);
        canvas.drawBitmap(src, 0.0f, 0.0f, null);
        canvas.drawBitmap(mask, 0.0f, 0.0f, paint);
        return result;
    }

    private void cacheSourceBitmap() {
        // Stores the source under "src_tmp"; restoreSourceBitmap reads the same key, and its
        // callers check the result for null or recycled.
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            BitmapCache.cacheBitmap("src_tmp", srcBitmap);
        }
    }

    private Bitmap restoreSourceBitmap() {
        return BitmapCache.getCachedBitmap("src_tmp");
    }

    @OnClick(R.id.tipDialogOkBtn)
    public void onTipDialogOkBtnClicked() {
        tipDialog.setVisibility(View.GONE);
        startCutFromMenu();
    }

    @OnClick(R.id.tipDialogCancelBtn)
    public void onTipDialogCancelBtnClicked() {
        tipDialog.setVisibility(View.GONE);
    }

    @OnClick(R.id.backDialogOkBtn)
    public void onBackDialogOkBtnClicked() {
        // If the loading overlay is still up, the back is logged as leaving during the automatic
        // cut.
        if (progressContainer.getVisibility() == View.VISIBLE) {
            AnalyticsLogger.logEventWithVersion(this, "EffectAtuoLoadingBack");
            if (fromReselect) {
                AnalyticsLogger.logEventWithVersion("DoubleC_autocut_back");
            }
        }

        // Leaves by reopening the gallery with an intent for a fresh instance that keeps the
        // effect name, or "D13" when none is set. The background URI is passed along only for a
        // Gallery effect. The activity then finishes, and the tracking tag is set with the back
        // rate check.
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        galleryIntent.putExtra("max_select_pic_number_key", 1);
        galleryIntent.putExtra("show_people_tip_key", true);
        galleryIntent.putExtra("use_close_btn", "true");

        Intent innerIntent = new Intent(this, CutSpiralActivity.class);
        innerIntent.putExtra("type", "uri");
        innerIntent.putExtra("SelName", currentEffect != null ? currentEffect.getName() : "D13");
        innerIntent.putExtra("fromReselect", "true");
        if (photoBgData != null && currentEffect != null && currentEffect.getType().equals(EffectRes.Type.Gallery)) {
            innerIntent.putExtra("photobgdata", photoBgData);
        }

        galleryIntent.putExtra("next_activity_intent", innerIntent);
        startActivity(galleryIntent);
        finish();
        updateTrackingTag(InterstitialRules.isBackRateHit(), "back");
    }

    @OnClick(R.id.backDialogCancelBtn)
    public void onBackDialogCancelBtnClicked() {
        backDialog.setVisibility(View.GONE);
    }

    public boolean isNetworkAvailable(Context context) {
        // False for a null context or when there is no active network; otherwise it returns
        // whether the active network is available.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
            return false;
        }
        return false;
    }

    /**
     * GPU filter whose vertex shader applies transformMatrix and passes the texture coordinate
     * through. Its fragment shader sets red, green and blue to 1 wherever alpha is above 0 and
     * keeps alpha, so every non-transparent pixel becomes white. Fully transparent pixels keep
     * their colour.
     */
    static class WhiteOutlineFilter extends GPUImageFilter {
        public WhiteOutlineFilter() {
            super("attribute vec4 position;\n" +
                            "attribute vec4 inputTextureCoordinate;\n" +
                            " \n" +
                            "uniform mat4 transformMatrix;\n" +
                            "\n" +
                            "varying vec2 textureCoordinate;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                            "}",
                    "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     vec4 c = texture2D(inputImageTexture, textureCoordinate); if(c.a > 0.){c.r = 1.; c.g = 1.; c.b = 1.; }gl_FragColor = c;\n}");
        }
    }
}
