/*
 * Holds the shared ready, shown and failed flags and the listener for interstitial
 * implementations, and adds a timeout. startTimeout sleeps on a worker thread for
 * getTimeoutSeconds, then posts to a Handler that calls onFailed on whichever listener is set at
 * that moment.
 */
package com.velsania.blendeffect.ads;

import android.os.Handler;
import android.os.Message;

public abstract class BaseInterstitial {

    public interface AdListener {
        void onLoaded();
        void onFailed();
    }

    /**
     * Has no methods; showAd receives it only as a reference to the caller.
     */
    public interface ShowCallback {}

    private boolean ready;
    private boolean shown;
    private boolean failed;
    protected AdListener listener;

    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }
    public void setShown(boolean shown) { this.shown = shown; }
    public void setFailed(boolean failed) { this.failed = failed; }

    /**
     * Default wait of 35 seconds, which subclasses can override with a configured value.
     */
    protected int getTimeoutSeconds() { return 35; }

    private boolean started = false;

    // Reports a failure to the current listener once the timeout has passed.
    public void startTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With the default of 35 seconds this sleeps 35000 ms; an interrupt logs the
                    // stack trace and skips the failure report.
                    Thread.sleep(getTimeoutSeconds() * 1000);
                    timeoutHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Bound to the looper of the thread that builds this object, so onFailed runs there and not on
     * the sleeping worker thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                listener.onFailed();
            }
        }
    };

    public abstract void load();
    public abstract void setListener(AdListener listener);
    public abstract void showAd(ShowCallback cb);
    public abstract void destroy();
}
