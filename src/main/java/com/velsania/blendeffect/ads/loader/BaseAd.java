package com.velsania.blendeffect.ads.loader;

import android.os.Handler;
import android.os.Message;

/**
 * Base for one banner source in a waterfall. Each subclass loads into a container and reports to
 * whichever listener is set at that moment.
 */
public abstract class BaseAd {

    public interface AdListener {
        void onLoaded();
        void onFailed();
    }

    public interface ShowCallback {
        void onDelayElapsed();
    }

    private boolean ready;
    private boolean shown;
    private boolean failed;
    protected AdListener listener;
    protected ShowCallback showCallback;

    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }
    public void setShown(boolean shown) { this.shown = shown; }
    public void setFailed(boolean failed) { this.failed = failed; }

    protected int getTimeoutSeconds() { return 35; }
    protected boolean clearViewOnShow() { return false; }
    protected boolean callbackOnShow() { return false; }

    private boolean started = false;
    private int timeoutRun;

    // Reports a failure to the current listener once the timeout has passed.
    public void startTimeout() {
        // The timeout always fires after the delay, even if the ad already loaded. Callers clear
        // the listener on success or failure, so a late timeout then does nothing, and one of an
        // earlier load of this ad is ignored. For example, 35 seconds becomes a 35000 ms sleep.
        final int run = ++timeoutRun;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(getTimeoutSeconds() * 1000);
                    timeoutHandler.sendEmptyMessage(run);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * With no explicit Looper this Handler binds to the constructing thread. Instances must
     * therefore be created on a thread with a Looper, and the failure is delivered there.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null && msg.what == timeoutRun) {
                listener.onFailed();
            }
        }
    };

    public abstract void load();
    public abstract void setListener(AdListener listener);
    public abstract void setShowCallback(ShowCallback cb);
    public abstract void destroy();
}
