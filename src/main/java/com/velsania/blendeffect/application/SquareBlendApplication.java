/*
 * Application class that prepares process-wide state before any screen runs. In onCreate it stores
 * the application context for static access and sorts the device into three memory flags. It also
 * records the first-install version, points OkGo downloads at internal storage and decides
 * newUserToday from a stored first-launch date. It then loads the GPUImage native library and
 * creates the shared interstitial manager. Other classes read these statics, so their values only
 * hold after onCreate has finished.
 */
package com.velsania.blendeffect.application;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.velsania.blendeffect.ads.InterstitialManager;
import com.lzy.okgo.OkGo;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import com.velsania.blendeffect.utils.PrefUtils;

public class SquareBlendApplication extends MultiDexApplication {

    public static boolean lowMemoryDevice;
    public static boolean highMemoryDevice;
    public static boolean midMemoryDevice;
    public static InterstitialManager adManager;

    int memoryClassMb = 0;

    public static boolean newUserToday = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set first so the context-less AnalyticsLogger overloads and the rest of startup
        // can use getAppContext().
        appContext = this.getApplicationContext();

        ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        memoryClassMb = am.getMemoryClass();
        // Thresholds in MB: a memory class of 32 or less counts as low, 33 to 63 as mid, and 64 or
        // more as high. For example, 48 sets only midMemoryDevice and 64 sets only
        // highMemoryDevice.
        lowMemoryDevice = am.getMemoryClass() <= 32;
        if(am.getMemoryClass() > 32 && am.getMemoryClass() < 64) {
            midMemoryDevice = true;
        }
        highMemoryDevice = am.getMemoryClass() >= 64;


        VersionHelper.recordFirstInstallVersion(this);

        try {
            OkGo.getInstance().init(this);
            // Downloads are written under the app's internal files directory. Any failure in this
            // block is printed and startup continues.
            com.lzy.okserver.OkDownload.getInstance().setFolder(getFilesDir().getAbsolutePath());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        // This runs before the ad manager is created, so events logged with a version suffix see
        // the final newUserToday value.
        checkFirstDate(this);


        try {
            // Any exception from the native library load is swallowed, and startup still reaches
            // the ad manager.
            GPUImageNativeLibrary.initGpuNativeLibrary(new NativeLibraryLoader());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }
        }catch (Exception ex){

        }

        adManager = new InterstitialManager("base_intad", this);
        adManager.showNext();
    }

    /**
     * Sets newUserToday on the very first launch, when it also stores today's date, and on any
     * later launch on that same calendar day. A launch on a later day leaves the flag false.
     */
    private static void checkFirstDate(Context context) {
        String today = formatDate(new Date(), "yyyy-MM-dd");
        String day = PrefUtils.getString(context, "temp", "firstdate");
        if (day == null) {
            newUserToday = true;
            PrefUtils.putString(context, "temp", "firstdate", today);
        } else if (today.equals(day)) {
            newUserToday = true;
        }
    }

    private static String formatDate(Date date, String pattern) {
        // A new formatter is made on each call with the default locale and time zone, so no
        // formatter state is shared.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * Null until onCreate assigns it.
     */
    static Context appContext = null;

    public static Context getAppContext(){
        return appContext;
    }
}
