/*
 * Base for one ad source. Subclasses implement load, listener setup and destroy, while the base
 * keeps the ready, loaded and failed flags and runs a timeout. startTimeout sleeps on a background
 * thread and then posts to a Handler, which reports onFailed to whatever load listener is still
 * set. Callers therefore detach the listener on success or failure so the timeout has no effect.
 */
package com.velsania.blendeffect.ads.loader2;

import android.os.Handler;
import android.os.Message;

public abstract class AdLoader {

    private boolean ready;
    private boolean loaded;
    private boolean failed;
    protected ClickListener clickListener;
    private boolean running = false;
    protected LoadListener listener;
    // Reports a timed-out load as a failure to whoever is still listening
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null)
                listener.onFailed();
        }
    };

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void startTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With the default of 35 seconds this sleeps 35000 ms, and subclasses override
                    // getTimeoutSeconds to change it.
                    Thread.sleep(getTimeoutSeconds() * 1000);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public abstract void load();

    public abstract void setLoadListener(LoadListener listener);

    public abstract void setClickListener(ClickListener listener);

    public abstract void destroy();

    protected boolean shouldRemoveOnClick() {
        return false;
    }

    protected boolean shouldNotifyClick() {
        return false;
    }

    protected int getTimeoutSeconds() {
        return 35;
    }


    public interface LoadListener {
        void onLoaded();

        void onFailed();
    }

    public interface ClickListener {
        void onClick();
    }
}
