/*
 * Home screen listing effect templates: a horizontal tab strip above a ViewPager with one vertical
 * list per effect group from EffectManager. The activity observes EffectManager, and each update
 * rebuilds the tabs and pages on the main thread, releasing the old adapters first. Tapping an
 * effect that is online and not yet downloaded starts a download and shows a ring progress
 * overlay, driven by EventBus Message events. Once the effect is ready, selectResource goes
 * through PermissionHelper to open GalleryActivity, which carries an intent for CutSpiralActivity.
 * Observer and EventBus registration happen in onCreate and are undone in onDestroy.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectOnlineRes;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.gallery.view.GalleryActivity;
import com.velsania.blendeffect.utils.ClickGuard;
import com.velsania.blendeffect.utils.FixExceptionLinearLayoutManager;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EffectGalleryActivity extends AppCompatActivity implements Observer
{
    private TopTabAdapter templateAdapter;
    private ViewPager viewPager;
    private ListPagerAdapter pagerAdapter;
    /**
     * The effect tapped most recently. Its name goes into the intents and analytics ("unknow" when
     * it is null), and it filters download messages.
     */
    private EffectRes selectedRes;
    private int selectedPosition = -1;
    /**
     * The adapters of the current pages; each rebuild and onDestroy unregisters them.
     */
    private List<EffectGalleryAdapter> groupAdapters = new ArrayList<> ();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets a granted permission go on to open the gallery.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Continues only when ClickGuard.isClickAllowed(clickIdThree) returns true.
     */
    void openGalleryWithSelection() {
        if(!ClickGuard.isClickAllowed(ClickGuard.clickIdThree)) {
            return;
        }

        Intent intent = new Intent(this, GalleryActivity.class);
        // The gallery is limited to one picture. The CutSpiralActivity intent travels inside the
        // gallery intent as an extra and is not started here.
        int maxSelect = 1;
        intent.putExtra("max_select_pic_number_key", maxSelect);
        intent.putExtra("show_people_tip_key", true);

        Intent editIntent = new Intent(this, CutSpiralActivity.class);
        editIntent.putExtra("type", "uri");
        editIntent.putExtra("SelName", selectedRes != null ? selectedRes.getName() : "unknow");
        intent.putExtra("next_activity_intent", editIntent);

        startActivity(intent);

        String templateName = selectedRes != null ? selectedRes.getName() : "unknow";
        String groupName = selectedRes != null ? selectedRes.getGroupname() : "unknow";
        // The null context makes logMap use the application context. For example, group "Neon"
        // with template "A" logs "Effect_page_click_Neon_new" or "Effect_page_click_Neon_old" with
        // df=A.
        AnalyticsLogger.logParamEventWithFlag(null, "Effect_page_click_" + groupName, "df", templateName, true);
        AnalyticsLogger.logParamEventWithFlag(null, "EffectTemplateClick_" + groupName, "df", templateName, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effectgallery);

        // The observer is registered before the online request, so any notification that the
        // request triggers reaches update.
        EffectManager.getInstance().addObserver(this);

        EffectManager.getInstance().getOnlineRes();

        findViewById(R.id.ly_network_error).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.recyclerview_top).setVisibility(View.VISIBLE);
        findViewById(R.id.view_pager).setVisibility(View.VISIBLE);

        // If EffectManager already holds resources, the spinner is hidden now rather than waiting
        // for an update.
        hideLoadingIfReady();

        EventBus.getDefault().register(this);

        AnalyticsLogger.logEventWithVersion("Homepage");

        Log.d("xlbtest", "android.os.Build.MODEL: " + android.os.Build.MODEL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first hides a visible download overlay and consumes the key; the next Back goes
            // through normally.
            View downloadView = findViewById(R.id.download_progressBar);
            if(downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void selectResource(int position) {
        selectedPosition = position;
        // The permission check opens the gallery straight away, or does so later through
        // onRequestPermissionsResult once the user grants access.
        PermissionHelper.requestPermissionsAndRun(this);
    }

    @Override
    protected void onDestroy() {
        if(templateAdapter != null) {
            templateAdapter.release();
        }
        // Removing the observer stops EffectManager from calling update on this destroyed
        // activity.
        EffectManager.getInstance().deleteObserver(this);

        for(EffectGalleryAdapter adapter : groupAdapters) {
            adapter.release();
        }

        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Updates that arrive while the activity is finishing are ignored.
        if (isFinishing()) {
            return;
        }
        hideLoadingIfReady();

        final RecyclerView rv = findViewById(R.id.recyclerview_top);
        // Posting to the tab strip runs the whole rebuild through the main thread's queue, after
        // the view is attached.
        rv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The "date_error_click" notification only shows a toast and keeps the
                    // existing tabs and pages.
                    if (data != null && data.equals("date_error_click")) {
                        Toast.makeText(EffectGalleryActivity.this, "Bad Network,Please Try Again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // The old tab and page adapters are unregistered before they are replaced.
                if(templateAdapter != null){
                    templateAdapter.release();
                }
                for(EffectGalleryAdapter adapter : groupAdapters) {
                    adapter.release();
                }
                groupAdapters.clear();
                templateAdapter = new TopTabAdapter(EffectGalleryActivity.this, true);
                rv.setAdapter(templateAdapter);
                rv.setLayoutManager(new FixExceptionLinearLayoutManager(EffectGalleryActivity.this, LinearLayoutManager.HORIZONTAL, false));

                templateAdapter.setListener(new TopTabAdapter.OnTabClickListener() {
                    @Override
                    public void onTabClick(EffectRes res, int position) {
                        // Tab taps are ignored until pages exist and while the position lies past
                        // the last page. For example, with 5 pages a tap on tab 5 does nothing.
                        if(pagerAdapter == null) {
                            return;
                        }

                        int count = pagerAdapter.getCount();
                        if(count <= 0) {
                            return;
                        }

                        if(position >= count) {
                            return;
                        }

                        viewPager.setCurrentItem(position);
                    }
                });

                viewPager = findViewById(R.id.view_pager);
                List<View> viewPagerItem = new ArrayList<>();
                // Builds one page per gallery group. The group list size is read again on each
                // pass through the loop.
                for(int i = 0; i <EffectManager.getInstance().getEffectGroupResForGallery().size(); ++ i) {
                    View list = View.inflate(EffectGalleryActivity.this, R.layout.view_gallery_viewpager_item, null);
                    RecyclerView recyclerView = list.findViewById(R.id.recyclerview);
                    recyclerView.setLayoutManager(new LinearLayoutManager(EffectGalleryActivity.this, LinearLayoutManager.VERTICAL, false));
                    recyclerView.addItemDecoration(new ItemSpacingDecoration(EffectGalleryActivity.this));
                    // Each page's adapter is given its group index and added to groupAdapters so
                    // the next rebuild or onDestroy can release it.
                    EffectGalleryAdapter adapter = new EffectGalleryAdapter(EffectGalleryActivity.this, i);
                    adapter.setListener(new EffectGalleryAdapter.OnEffectClickListener() {
                        @Override
                        public void onEffectClick(EffectRes effect, int position) {
                            AnalyticsLogger.logEventWithVersion(EffectGalleryActivity.this, "HomeClickTemplate");

                            // An online effect that is not yet downloaded starts a download tagged
                            // 2, is remembered as the selection, and shows the overlay reset to 0.
                            // onDownloadMessage then takes over. Local or already downloaded
                            // effects go straight to selectResource.
                            if(effect != null && effect.isOnlineRes()) {
                                EffectOnlineRes onlineRes = (EffectOnlineRes) effect;
                                if(!onlineRes.isDownloaded()) {
                                    onlineRes.downloadRes(EffectGalleryActivity.this, position, 2);
                                    selectedRes = effect;
                                    findViewById(R.id.download_progressBar).setVisibility(View.VISIBLE);
                                    ((RingProgressBar) findViewById(R.id.progress_bar_dl)).setProgress(0);
                                    return;
                                }
                            }

                            selectedRes = effect;
                            selectResource(position);
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    groupAdapters.add(adapter);

                    viewPagerItem.add(list);
                }
                pagerAdapter = new ListPagerAdapter(viewPagerItem);
                viewPager.setAdapter(pagerAdapter);
                // Swiping a page highlights the matching tab and scrolls the strip to it.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        templateAdapter.selectTab(position);
                        rv.smoothScrollToPosition(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message message) {
        // arg2 == 2 marks downloads started from this gallery
        if(message.arg2 != 2) {
            return;
        }

        // Only messages whose payload is an online effect are handled.
        if(!(message.obj instanceof EffectOnlineRes)) {
            return;
        }

        EffectOnlineRes onlineRes = (EffectOnlineRes) message.obj;
        // Messages for another resource are dropped; while nothing is selected, any gallery
        // download is accepted.
        if(selectedRes != null && !selectedRes.equals(onlineRes)) {
            return;
        }

        // An error just hides the overlay. On finish, arg1 is the tapped position and the flow
        // continues into selectResource. On progress, arg1 carries the progress value.
        if (onlineRes.getDownloadMessage().equals("DownloadError")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);
        } else if (onlineRes.getDownloadMessage().equals("DownloadFinish")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);

            selectedRes = (EffectRes)message.obj;
            selectResource(message.arg1);
        } else if (onlineRes.getDownloadMessage().equals("DownloadProgress")) {
            int progress = message.arg1;
            RingProgressBar downloadProgressBar = findViewById(R.id.progress_bar_dl);
            downloadProgressBar.setProgress(progress);
        }
    }

    private void hideLoadingIfReady() {
        // The spinner is hidden only when EffectManager holds at least one resource; otherwise it
        // stays visible.
        if (EffectManager.getInstance().getCount() > 0) {
            final View view = findViewById(R.id.progressBar);
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }
}
