/*
 * Shows a just-saved image or video with share buttons, a tap-to-zoom preview and up to two
 * suggested effect cards. onCreate reads the "uri" extra, or falls back to "uri_video" for a
 * video, decodes a preview bitmap, builds the views in setupViews, registers with EventBus and
 * starts the native ad chain. Tapping a card either opens the picture-picking flow at once or, for
 * an online effect not yet downloaded, starts a download whose progress comes back through
 * onDownloadMessage. expandPreview and collapsePreview share previewScale and previewOffset, which
 * computePreviewLayout fills on the first zoom. onDestroy recycles the bitmap and undoes the
 * EventBus registration made in onCreate.
 */
package com.velsania.blendeffect.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsania.blendeffect.ads.loader2.AdChain;
import com.velsania.blendeffect.ads.InterstitialRules;
import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.effect.cut.EffectGalleryActivity;
import com.velsania.blendeffect.effect.cut.ImageLoader;
import com.velsania.blendeffect.effect.manual.BitmapLoader;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectOnlineRes;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.gallery.view.GalleryActivity;
import com.velsania.blendeffect.utils.ClickGuard;
import com.velsania.blendeffect.utils.DisplayUtils;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.File;
import java.util.Random;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.aurona.lib.bitmap.output.share.ShareText;
import org.aurona.lib.bitmap.output.share.ShareToApp;
import org.aurona.lib.bitmap.output.share.ShareToInstagram;
import org.aurona.lib.packages.AppInstallChecker;
import org.aurona.lib.platform.SharePlatforms;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareActivity extends org.aurona.lib.activity.BaseActivity {

    /**
     * Full-screen overlay shown while the preview is zoomed. Its visibility is the zoom state that
     * onKeyDown checks, and a tap on it collapses the preview.
     */
    private View maskView;
    private ImageView previewView;
    private Bitmap previewBitmap;
    /**
     * True only when the media came from the "uri_video" extra. It picks the video branch in the
     * share listeners and in the preview tap handler.
     */
    private boolean isVideo;
    /**
     * Zoom factor used by both preview animations. Set together with previewOffset by
     * computePreviewLayout.
     */
    private float previewScale;
    /**
     * Scale pivot in the view's own pixel coordinates. Null means the zoom layout has not been
     * computed yet.
     */
    private float[] previewOffset;
    /**
     * Raw extra string. It is used as a file path for video sharing and parsed into mediaUri for
     * image sharing.
     */
    private String mediaPath;
    private Uri mediaUri;
    /**
     * Effect index last passed to startEffectSelection, forwarded to the next screen as
     * "SelIndex".
     */
    int selectedIndex = 0;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        // The image extra is checked first. An empty string counts as missing, the same as null.
        mediaPath = intent.getStringExtra("uri");
        if (mediaPath == null || mediaPath.equals("")) {
            mediaPath = intent.getStringExtra("uri_video");
            // Runs before the path is checked. extractVideoFrame catches IllegalArgumentException
            // and RuntimeException itself, so a missing or unreadable path leaves previewBitmap
            // null instead of throwing.
            previewBitmap = extractVideoFrame(mediaPath);
            if (mediaPath != null && !mediaPath.equals("")) {
                isVideo = true;
            }
        }

        if (mediaUri == null) {
            // With neither extra present the activity finishes before any view, subscriber or ad
            // setup runs.
            if (mediaPath == null || mediaPath.equals("")) {
                this.finish();
                return;
            }
        }
        mediaUri = Uri.parse(mediaPath);

        if (!isVideo) {
            int maxlen = 1000;
            // Images are decoded from the parsed Uri with 1000 passed as the size limit. Videos
            // keep the extracted frame instead.
            previewBitmap = BitmapLoader.decodeUri(this, mediaUri, maxlen);
        }
        setupViews();

        //1. 注册消息订阅者
        EventBus.getDefault().register(this);
        // Runs after register so download events can arrive while the ad loads. Registration is
        // what lets onDownloadMessage receive events.
        addNativeAd();

        // Every creation of this screen increments the save count kept by InterstitialRules.
        InterstitialRules.incrementSaveCount();
    }

    private void addNativeAd() {
        FrameLayout containerFrameLayout = findViewById(R.id.ly_nativead_container);
        // The chain is keyed "share_native" and loads into the container frame. loadNext starts
        // the first attempt.
        AdChain chain = new AdChain("share_native", this, containerFrameLayout);
        chain.loadNext();


    }

    /**
     * Returns the frame chosen by getFrameAtTime with no time argument, or null when the source
     * cannot be set or read. The retriever is released in finally on every path.
     */
    public Bitmap extractVideoFrame(String videopath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(videopath);
            bitmap = mmr.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    public void setupViews() {

        View mBackView = findViewById(R.id.share_back);
        mBackView.setOnClickListener(new BackClickListener());

        View mHomeView = findViewById(R.id.share_home);
        mHomeView.setOnClickListener(new HomeShareListener());

        View mTikTokView = findViewById(R.id.share_tiktok);
        mTikTokView.setOnClickListener(new TikTokShareListener());

        View mInstagramView = findViewById(R.id.share_instagram);
        mInstagramView.setOnClickListener(new InstagramShareListener());

        View mFacebookView = findViewById(R.id.share_facebook);
        mFacebookView.setOnClickListener(new FacebookShareListener());

        View mTwitterView = findViewById(R.id.share_twitter);
        mTwitterView.setOnClickListener(new TwitterShareListener());

        View mMoreView = findViewById(R.id.share_more);
        mMoreView.setOnClickListener(new ShareMoreListener());

        // The tiktok icon row appears only for videos, because its listener goes through
        // shareToApp, which always sends video/mp4.
        if (isVideo) {
            findViewById(R.id.ly_share_icon_tiktok).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ly_share_icon_tiktok).setVisibility(View.GONE);
        }
        if (isVideo) {
            // For videos the zoom badge becomes a play badge, because tapping the preview opens a
            // player instead of zooming.
            ImageView playButton = findViewById(R.id.share_top_preview_zoom);
            playButton.setImageResource(R.drawable.ic_share_zoom_play);
        }
        maskView = findViewById(R.id.touch_event_mask_view);
        maskView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                collapsePreview();
            }
        });

        previewView = findViewById(R.id.share_top_preview);
        previewView.setImageBitmap(previewBitmap);
        previewView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Videos open in an external player, and only if the file still exists. Images
                // zoom in place instead, when one was loaded.
                if (isVideo) {
                    File file = new File(mediaPath);
                    if (!file.exists()) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                    startActivity(intent);
                } else if (previewBitmap != null) {
                    expandPreview();
                }
            }
        });
        showLikeCards();
    }

    /**
     * Fills up to two suggestion cards. The first uses a random index in [0, count) and the second
     * uses the next index, wrapping to 0. For example, count 5 and random 4 give indexes 4 and 0.
     * With count 1 only the first card is shown, and with count 0 the method changes nothing.
     */
    private void showLikeCards() {
        int count = EffectManager.getInstance().getCount();
        if (count > 0) {
            findViewById(R.id.txt_like_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.img_like_card1).setVisibility(View.VISIBLE);
            Random rand = new Random();
            final int randomIndex = rand.nextInt(count);
            final EffectRes randomEffect = EffectManager.getInstance().getItem(randomIndex, true);
            ImageView imgLike1 = findViewById(R.id.img_like_1);
            ImageLoader.loadImage(randomEffect.getDisIconPath(), imgLike1, R.drawable.bg_placeholder);

            // The index and resource are captured as finals, so a tap reports exactly the card
            // that was drawn.
            imgLike1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEffectClicked(randomIndex, randomEffect);
                }
            });
            if (count > 1) {
                findViewById(R.id.img_like_card2).setVisibility(View.VISIBLE);
                int nextIndex = randomIndex + 1;
                if (nextIndex >= count) {
                    nextIndex = 0;
                }
                final int secondIndex = nextIndex;
                final EffectRes secondEffect = EffectManager.getInstance().getItem(secondIndex, true);
                ImageView imgLike2 = findViewById(R.id.img_like_2);
                ImageLoader.loadImage(secondEffect.getDisIconPath(), imgLike2, R.drawable.bg_placeholder);

                imgLike2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEffectClicked(secondIndex, secondEffect);
                    }
                });
            }
        }
    }

    /**
     * Last tapped effect. onDownloadMessage uses it to ignore messages for other resources, and
     * startEffectSelection reads its name.
     */
    EffectRes currentEffect;

    private void onEffectClicked(int index, EffectRes res) {
        // Proceeds only when isClickAllowed returns true for this id. Other taps are dropped.
        if (!ClickGuard.isClickAllowed(ClickGuard.clickIdFive)) {
            return;
        }
        currentEffect = res;
        // An online effect that is not yet downloaded starts a download tagged with type 3, which
        // is the only type onDownloadMessage accepts. The progress ring is shown at 0 and the
        // method returns; selection resumes when the finish message arrives.
        if (currentEffect != null && currentEffect.isOnlineRes()) {
            EffectOnlineRes onlineRes = (EffectOnlineRes) currentEffect;
            if (!onlineRes.isDownloaded()) {
                int type = 3;
                onlineRes.downloadRes(this, index, type);

                findViewById(R.id.download_progressBar).setVisibility(View.VISIBLE);
                RingProgressBar pbDownload = findViewById(R.id.progress_bar_dl);
                pbDownload.setProgress(0);
                return;
            }
        }

        startEffectSelection(index);
    }

    //2. 添加订阅消息处理方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message msg) {
        // arg2 carries the download type, obj the resource and arg1 either the progress value or,
        // on finish, the effect index. Messages of any other type or object class are ignored.
        int type = msg.arg2;
        if (type != 3)
            return;
        if (!(msg.obj instanceof EffectOnlineRes)) {
            return;
        }
        EffectOnlineRes onlineRes = (EffectOnlineRes) msg.obj;
        // A message is handled when it matches currentEffect or when no effect has been tapped
        // yet.
        if (currentEffect == null || currentEffect.equals(onlineRes)) { // then keep going

        } else {
            return;
        }

        // The state is matched by its exact string. Any state other than these three is ignored.
        if (onlineRes.getDownloadMessage().equals("DownloadError")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);
        } else if (onlineRes.getDownloadMessage().equals("DownloadFinish")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);
            // On finish, arg1 is used as the effect index, so the downloader must echo the index
            // it was given.
            startEffectSelection(msg.arg1);
        } else if (onlineRes.getDownloadMessage().equals("DownloadProgress")) {
            RingProgressBar pbDownload = findViewById(R.id.progress_bar_dl);
            pbDownload.setProgress(msg.arg1);
        }
    }

    /**
     * Opens GalleryActivity to pick one picture, with the CutSpiralActivity intent nested under
     * "next_activity_intent". That intent carries the effect index and name, and the name is empty
     * when currentEffect is null.
     */
    private void startEffectSelection(int index) {
        selectedIndex = index;

        AnalyticsLogger.logEventWithVersion(this, "EffectShareTemplateClick");

        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("max_select_pic_number_key", 1);
        intent.putExtra("show_people_tip_key", true);

        Intent nextIntent = new Intent(this, CutSpiralActivity.class);
        nextIntent.putExtra("type", "uri");
        nextIntent.putExtra("SelIndex", selectedIndex);
        nextIntent.putExtra("SelName", currentEffect != null ? currentEffect.getName() : "");
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("next_activity_intent", nextIntent);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view drops the bitmap before it is recycled, so it never draws a recycled bitmap.
        if (previewView != null) {
            previewView.setImageBitmap(null);
        }
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;

        EventBus.getDefault().unregister(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes, in order, the download overlay, then the zoomed preview, and only then
        // falls through to default handling. Hiding the overlay does not stop the download, so a
        // later finish message still starts selection.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean retval = true;
            if (findViewById(R.id.download_progressBar).getVisibility() == View.VISIBLE) {
                findViewById(R.id.download_progressBar).setVisibility(View.GONE);
            } else if (maskView.getVisibility() == View.VISIBLE) {
                collapsePreview();
            } else {
                retval = super.onKeyDown(keyCode, event);
            }
            return retval;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Sends the media file as a video/mp4 ACTION_SEND aimed at one package. It returns silently on
     * an empty package, a null path or a missing file, and shows a toast when the package is not
     * installed. Request code 10001 reaches onActivityResult, which only calls super.
     */
    public void shareToApp(final String packageName) {
        if (packageName == null || packageName.length() <= 0)
            return;
        if (mediaPath == null)
            return;

        File file = new File(mediaPath);
        if (!file.exists())
            return;

        if (!AppInstallChecker.isInstalled(this, packageName)) {
            Toast.makeText(this, getResources().getString(R.string.warning_no_installed),
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setPackage(packageName);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "sharevideo");
            intent.putExtra(Intent.EXTRA_TEXT, ShareText.getShareText(this));

            startActivityForResult(intent, 10001);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the mask and background, hides the zoom badge, and runs a 300 ms scale from 1 to
     * previewScale around previewOffset. fillAfter keeps the zoomed state once the animation ends,
     * and the view is made visible again at its end.
     */
    private void expandPreview() {
        maskView.setVisibility(View.VISIBLE);

        findViewById(R.id.share_top_preview_zoom).setVisibility(View.INVISIBLE);
        findViewById(R.id.maksview_bg).setVisibility(View.VISIBLE);
        previewView.setVisibility(View.INVISIBLE);

        // The layout is computed on the first zoom, after the view has been laid out, and reused
        // in both directions afterward.
        if (previewOffset == null) {
            computePreviewLayout();
        }

        ScaleAnimation expandAnimation = new ScaleAnimation(1f, previewScale, 1f,
                previewScale, previewOffset[0], previewOffset[1]);
        expandAnimation.setDuration(300);
        expandAnimation.setFillAfter(true);
        previewView.setAnimation(expandAnimation);

        expandAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewView.setVisibility(View.VISIBLE);
            }
        });
        expandAnimation.start();
    }

    /**
     * Reverse of expandPreview. Without fillAfter the view returns to its normal size, and the
     * badge and background are restored only when the animation ends.
     */
    private void collapsePreview() {
        maskView.setVisibility(View.GONE);
        previewView.setVisibility(View.INVISIBLE);

        if (previewOffset == null) {
            computePreviewLayout();
        }

        ScaleAnimation collapseAnimation = new ScaleAnimation(previewScale, 1f, previewScale,
                1f, previewOffset[0], previewOffset[1]);
        collapseAnimation.setDuration(300);
        previewView.setAnimation(collapseAnimation);

        collapseAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewView.setVisibility(View.VISIBLE);
                findViewById(R.id.share_top_preview_zoom).setVisibility(View.VISIBLE);
                findViewById(R.id.maksview_bg).setVisibility(View.INVISIBLE);
            }
        });
        collapseAnimation.start();
    }

    @SuppressWarnings("deprecation")
    private void computePreviewLayout() {
        // Without a bitmap nothing is set, so previewOffset stays null. expandPreview is only
        // called when a bitmap exists.
        if (previewBitmap == null) {
            return;
        }
        int width = previewView.getWidth();
        int height = (int) (previewView.getHeight() * 1.0f / previewView.getWidth() * width);
        ViewGroup.LayoutParams lp = previewView.getLayoutParams();
        lp.height = height;
        previewView.setLayoutParams(lp);
        previewView.setImageBitmap(previewBitmap);

        float parentWidth = DisplayUtils.getScreenWidth(this);
        float parentHeight = DisplayUtils.getScreenHeight(this);
        float widthScale = parentWidth / previewView.getWidth();
        float heightScale = parentHeight / height;

        // The smaller ratio keeps the whole zoomed preview on screen in both directions.
        previewScale = Math.min(widthScale, heightScale);
        float fx = Math.round((parentWidth - previewView.getWidth() * previewScale) * 0.5f);
        float fy = Math.round((parentHeight - height * previewScale) * 0.5f);

        int[] location = new int[2];
        previewView.getLocationOnScreen(location);

        fx = fx - location[0];
        fy = fy - location[1];
        previewOffset = computeScaleOrigin(new float[]{0, 0}, new float[]{fx, fy}, previewScale);
    }

    /**
     * Solves pEvent = origin + (pView - origin) * scale for origin, giving a pivot that maps pView
     * onto pEvent. At scale 1 no such pivot exists, so it returns (0, 0).
     */
    private float[] computeScaleOrigin(float[] pView, float[] pEvent, float scale) {
        float origin[] = new float[2];
        if (Float.compare(scale, 1.0f) == 0) {
            // Cant't use screenP[i] = eventP[i] / (1 - scale);
            // when "scale == 1". A divisor will be zero.
        } else {
            origin[0] = (pEvent[0] - (pView[0] * scale)) / (1 - scale);
            origin[1] = (pEvent[1] - (pView[1] * scale)) / (1 - scale);
        }
        return origin;
    }

    /**
     * Logs the event and shares through shareToApp with a fixed package name.
     */
    private class TikTokShareListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            AnalyticsLogger.logEvent("share_video_tiktok");

            String packageName = "com.zhiliaoapp.musically";
            ShareActivity.this.shareToApp(packageName);
        }

    }

    /**
     * Videos go through shareToApp. Images go to ShareToInstagram with mediaUri.
     */
    private class InstagramShareListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isVideo) {
                AnalyticsLogger.logEvent("share_video_ins");
                ShareActivity.this.shareToApp(SharePlatforms.INSTAGRAM);
            } else {
                AnalyticsLogger.logEvent("share_pic_ins");
                ShareToInstagram.share(ShareActivity.this, mediaUri, true);
            }
        }

    }

    /**
     * Videos go through shareToApp. Images go through ShareToApp.shareImage with mediaUri and a
     * fixed tag text.
     */
    private class TwitterShareListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isVideo) {
                AnalyticsLogger.logEvent("share_video_twitter");
                ShareActivity.this.shareToApp(SharePlatforms.TWITTER);
            } else {
                AnalyticsLogger.logEvent("share_pic_twitter");

                ShareToApp.shareImage(ShareActivity.this, SharePlatforms.TWITTER, "shareTwitter", "#Piclayer", mediaUri);
            }

        }

    }

    /**
     * Same split as the Twitter listener, aimed at the Facebook package constant.
     */
    private class FacebookShareListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isVideo) {
                AnalyticsLogger.logEvent("share_video_fb");
                ShareActivity.this.shareToApp(SharePlatforms.FACEBOOK);
            } else {
                AnalyticsLogger.logEvent("share_pic_fb");
                ShareToApp.shareImage(ShareActivity.this, SharePlatforms.FACEBOOK, "shareTwitter", "#Piclayer",
                        mediaUri);
            }

        }

    }

    /**
     * Videos are sent as an ACTION_SEND with no target package, after the same path and file
     * checks as shareToApp. Images use ShareToApp.shareImage with a null package.
     */
    private class ShareMoreListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isVideo) {
                AnalyticsLogger.logEvent("share_video_more");

                if (mediaPath == null)
                    return;

                File file = new File(mediaPath);
                if (!file.exists())
                    return;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                sendIntent.setType("video/mp4");
                sendIntent.putExtra(Intent.EXTRA_TITLE, "sharevideo");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "#Piclayer");
                startActivity(sendIntent);
            } else {
                AnalyticsLogger.logEvent("share_pic_more");
                ShareToApp.shareImage(ShareActivity.this, null, "share", "#Piclayer", mediaUri);
            }
        }

    }

    private class BackClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Guarded by clickIdSix. It returns to EffectGalleryActivity with CLEAR_TOP and the "backhome"
     * flag, so an existing instance in the task comes back with the activities above it cleared.
     */
    private class HomeShareListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (!ClickGuard.isClickAllowed(ClickGuard.clickIdSix)) {
                return;
            }
            Intent intent = new Intent(ShareActivity.this, EffectGalleryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("backhome", true);
            startActivity(intent);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
