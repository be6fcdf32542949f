package com.velsania.blendeffect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.effect.cut.EffectGalleryActivity;

import permissions.dispatcher.PermissionUtils;

import kada.cutcut.cutpaste.cutout.photo.R;

public class HomeActivity extends Activity {
    private Runnable openGalleryTask;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
        // After the helper handles the result, the activity closes whenever verifyPermissions returns
        // false for the grant results.
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            finish();
        }
    }

    public void initViews() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);
        initViews();
        // Works as a splash: after 1800 ms it opens the gallery and finishes, so Back does not
        // return here. Leaving the splash before then (onDestroy) cancels it.
        findViewById(R.id.ly_root).postDelayed(openGalleryTask = new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, EffectGalleryActivity.class));
                HomeActivity.this.finish();
            }
        }, 1800L);
        AnalyticsLogger.logEventWithVersion(this, "Inapp");
    }

    @Override
    protected void onDestroy() {
        findViewById(R.id.ly_root).removeCallbacks(openGalleryTask);
        super.onDestroy();
    }

    void openGallery() {
        startActivity(new Intent(this, EffectGalleryActivity.class));
        finish();
    }
}
